package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.pojo.ChatEntry;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class IndividualChatActivityTest extends AppTestSupport {

    private ChatEntriesMetadataDataBaseHandler db;
    private BluetoothDevice peer;
    private ShadowBluetoothSocket socket;

    @Before
    public void storedChat() {
        peer = device(PEER_ADDRESS, "Peer");
        db = new ChatEntriesMetadataDataBaseHandler(RuntimeEnvironment.getApplication());
        db.addChatMetadata(new ChatMetadata(PEER_ADDRESS, "Peer", "Available", 1000L, false));
    }

    private IndividualChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualChatActivity.class);
        intent.putExtra("to_device_name", "Peer");
        intent.putExtra("to_device_address", PEER_ADDRESS);
        return Robolectric.buildActivity(IndividualChatActivity.class, intent).setup().get();
    }

    /** Opens the chat screen while the peer is connected. */
    private IndividualChatActivity openConnected() throws Exception {
        socket = outgoingSocket(peer);
        connectTo(peer);
        return open();
    }

    private View row(IndividualChatActivity activity, int position) {
        // Lets the list lay out the rows that were just added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((RecyclerView) activity.findViewById(R.id.in)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row) {
        return ((TextView) row.findViewById(R.id.message)).getText().toString();
    }

    private void type(IndividualChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_text_out)).setText(text);
    }

    @Test
    public void historyIsShownOldestFirstWithMineAndTheirsApart() {
        db.addChatEntry(new ChatEntry(PEER_ADDRESS, "Peer", "me", "Me", 2000L, "reply", false));
        db.addChatEntry(new ChatEntry(PEER_ADDRESS, "Peer", "me", "Me", 1000L, "hello", true));
        db.addChatEntry(new ChatEntry("AA:AA:AA:AA:AA:09", "Other", "me", "Me", 1500L, "elsewhere", true));
        IndividualChatActivity activity = open();

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.in)).getAdapter().getItemCount());
        assertEquals("hello", text(row(activity, 0)));
        assertEquals("reply", text(row(activity, 1)));
        assertEquals(Gravity.END, ((LinearLayout) row(activity, 0)).getGravity() & Gravity.END);
        assertEquals(Gravity.START, ((LinearLayout) row(activity, 1)).getGravity() & Gravity.START);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendWhileConnectedReachesPeerAndIsStoredAndShown() throws Exception {
        IndividualChatActivity activity = openConnected();

        type(activity, "hi there");
        activity.findViewById(R.id.button_send).performClick();
        type(activity, "by keyboard");
        ((EditText) activity.findViewById(R.id.edit_text_out)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("hi thereby keyboard", peerReceived(socket));
        List<ChatEntry> stored = db.getAllChatEntries(PEER_ADDRESS);
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).isMine());
        assertEquals("by keyboard", db.getChatMetadataFor(PEER_ADDRESS).getLastChatMessage());
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_text_out)).getText().toString());
        assertEquals("hi there", text(row(activity, 0)));
    }

    @Test
    public void sendWhileNotConnectedShowsToastAndKeepsTextAndEmptyTextIsIgnored() {
        IndividualChatActivity activity = open();

        activity.findViewById(R.id.button_send).performClick();
        assertNull(ShadowToast.getLatestToast());

        type(activity, "later");
        activity.findViewById(R.id.button_send).performClick();
        assertEquals("Can't send this message, device is not connected.", ShadowToast.getTextOfLatestToast());
        assertEquals("later", ((EditText) activity.findViewById(R.id.edit_text_out)).getText().toString());
        assertTrue(db.getAllChatEntries(PEER_ADDRESS).isEmpty());
    }

    @Test
    public void incomingMessageIsShownAndStored() throws Exception {
        IndividualChatActivity activity = openConnected();

        peerSends(socket, "hello you");
        idleUntil(() -> db.getAllChatEntries(PEER_ADDRESS).size() == 1);

        assertFalse(db.getAllChatEntries(PEER_ADDRESS).get(0).isMine());
        assertEquals("hello you", text(row(activity, 0)));
    }

    @Test
    public void statusIconShowsLinkAndOffersDisconnect() throws Exception {
        IndividualChatActivity activity = openConnected();
        assertEquals("Bluetooth connected", shadowOf(activity).getOptionsMenu().findItem(R.id.bt_connected).getTitle());

        shadowOf(activity).clickMenuItem(R.id.bt_connected);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idleUntil(() -> !BluetoothManager.getInstance().isDeviceConnectedFor(PEER_ADDRESS));

        assertEquals("Bluetooth not connected", shadowOf(activity).getOptionsMenu().findItem(R.id.bt_connected).getTitle());
        assertFalse(db.getChatMetadataFor(PEER_ADDRESS).isChatStatusEnabled());
        assertEquals(1, service().getState());
    }
}
