/*
 * Drives MainActivity under Robolectric through its Chats and Paired devices pages, its options
 * menu and the device search dialog, and checks what the screen shows and which intents leave the
 * activity. Each test builds a fresh activity with start() or a kept ActivityController. When
 * creation must see them, the test first sets the shadow adapter's bonded devices or its enabled
 * flag. Actions go through view clicks, menu items and system broadcasts, and the main looper is
 * idled after broadcasts, menu rebuilds and posted messages so their effects land before the
 * asserts. Connection results are awaited with idleUntil because they arrive after the tap
 * returns.
 */
package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.view.ViewPager;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.activities.MainActivity;
import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.fragments.PairedDevicesListFragment;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;
import com.mitanex.bluetoothchat.utils.SearchDevicesDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;

public class MainActivityTest extends AppTestSupport {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views, pager
     * pages and options menu exist before any assert reads them.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Replaces the whole bonded set with this single device. Calling it before start() lets the
     * Paired page list the device when it is created; calling it later needs the refresh item, as
     * the first test does.
     */
    private void pair(BluetoothDevice device) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** Taps the Chats page's search button and lets discovery end with the given devices found. */
    private SearchDevicesDialog search(MainActivity activity, BluetoothDevice... found) {
        // The assert stops the test early if the button did not start discovery, since the
        // broadcasts below would then check nothing.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(adapter.isDiscovering());
        for (BluetoothDevice device : found) {
            // Broadcasts are sent through the activity so the receivers it registered for
            // discovery get them.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // The finished broadcast ends the search; idling the main looper delivers every queued
        // broadcast before the dialog is read.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on the search dialog being the most recently shown dialog.
        return (SearchDevicesDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsBothPagesAndMenuAndListens() {
        MainActivity activity = start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 0 is Chats and page 1 is Paired devices; the later setCurrentItem(1) relies on this
        // order.
        assertEquals("Chats", pager.getAdapter().getPageTitle(0));
        assertEquals("Paired devices", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.chats_list));
        assertNotNull(activity.findViewById(R.id.paired_devices_list));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.discovery_mode));
        // No device is bonded yet, so the Paired page shows its empty text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_paired_devices).getVisibility());
        // State 1 is what the test names call listening; the Bluetooth-off and app-closed tests
        // expect 0 instead.
        assertEquals(1, service().getState());

        // The paired page adds its refresh item while it is the page in front.
        pager.setCurrentItem(1);
        // Rebuilding the menu and idling lets the page now in front add its items before the menu
        // is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // The device is bonded only after start, so the list becomes visible only once the refresh
        // item reloads the bonded devices.
        pair(device(PEER_ADDRESS, "Peer"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paired_devices_list).getVisibility());

        // A pager can mark a page visible before that page has built its view.
        new PairedDevicesListFragment().setUserVisibleHint(true);
    }

    @Test
    public void bluetoothOffAsksToEnableAndGrantedResultListens() {
        // Bluetooth is disabled before start() so the activity's creation sees it off and asks for
        // it to be turned on.
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start();

        // The request was started for a result; its intent is reused below to hand back the
        // answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, service().getState());
        // The not-enabled view shows while the request is still open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blutooth_not_enabled).getVisibility());

        // The shadow adapter is switched on before the result is delivered, since RESULT_OK alone
        // does not change the shadow's enabled flag; after the result the state becomes 1.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, service().getState());
    }

    /**
     * Native graphics mode makes avatar.draw paint real pixels, which the colour check below
     * reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatsListShowsStoredChatsNewestFirstAndTapOpensChat() {
        // With an empty database the list is hidden.
        ListView list = (ListView) start().findViewById(R.id.chats_list);
        assertEquals(View.GONE, list.getVisibility());

        ChatEntriesMetadataDataBaseHandler db = new ChatEntriesMetadataDataBaseHandler(RuntimeEnvironment.getApplication());
        db.addChatMetadata(new ChatMetadata("AA:AA:AA:AA:AA:01", "Older", "old", 1000L, false));
        db.addChatMetadata(new ChatMetadata("AA:AA:AA:AA:AA:02", "Newer", "new", 2000L, true));
        db.addChatMetadata(new ChatMetadata("AA:AA:AA:AA:AA:03", "", "blank", 500L, false));
        // A second activity is built after the inserts so its Chats page loads the three stored
        // rows.
        MainActivity activity = start();
        list = (ListView) activity.findViewById(R.id.chats_list);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_chats).getVisibility());
        // Rows are ordered newest first by time: 2000 (Newer), 1000 (Older), 500 (blank name), so
        // child 0 is Newer.
        View row = list.getChildAt(0);
        assertEquals("Newer", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("new", ((TextView) row.findViewById(R.id.sub_title)).getText().toString());
        // The letter avatar draws a solid circle behind its letter.
        ImageView avatar = (ImageView) row.findViewById(R.id.profile_pic);
        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        // The pixel at the horizontal centre, 4 pixels below the top edge, is expected to carry
        // the circle's fill, so it must equal the ShapeDrawable's paint colour.
        assertEquals(((ShapeDrawable) avatar.getDrawable()).getPaint().getColor(), drawn.getPixel(avatar.getWidth() / 2, 4));
        // The status icon shows because Newer was stored with its last flag true.
        assertEquals(View.VISIBLE, row.findViewById(R.id.bluetooth_connected_status).getVisibility());
        // Position 2 is the 500 entry, whose empty name is shown as No Title; getView builds that
        // row directly instead of reading a laid-out child.
        assertEquals("No Title", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title)).getText().toString());

        // Tapping row 0 opens the chat, passing that row's address and name as extras.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AA:AA:AA:AA:AA:02", opened.getStringExtra("to_device_address"));
        assertEquals("Newer", opened.getStringExtra("to_device_name"));
    }

    @Test
    public void pairedDeviceTapConnectsStoresChatAndOpensIt() throws Exception {
        // An empty device name, like the null name in the search test, is shown as No Title.
        BluetoothDevice peer = device(PEER_ADDRESS, "");
        pair(peer);
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.paired_devices_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No Title", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The tap passes no view, only position 0.
        list.performItemClick(null, 0, 0);
        // The chat opens only after the connect finishes, so the test idles until a started
        // activity is queued.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PEER_ADDRESS, opened.getStringExtra("to_device_address"));
        // A successful connect also stores the chat's metadata with its status enabled.
        assertTrue(new ChatEntriesMetadataDataBaseHandler(activity).getChatMetadataFor(PEER_ADDRESS).isChatStatusEnabled());
    }

    @Test
    public void pairedDeviceTapThatFailsShowsToastAndWithBluetoothOffShowsAlert() throws Exception {
        BluetoothDevice peer = device(PEER_ADDRESS, "Peer");
        pair(peer);
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.paired_devices_list);

        // The peer is made to refuse before the tap, so the connect fails; the toast then appears
        // and the progress overlay is hidden again.
        peerRefuses(peer);
        list.performItemClick(null, 0, 0);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_view_layout).getVisibility());

        // With Bluetooth off, the same tap shows a dialog.
        shadowOf(adapter).setEnabled(false);
        list.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchListsFoundDevicesAndTapConnects() throws Exception {
        MainActivity activity = start();
        // One found device has a null name and the other an empty one, and both rows must read No
        // Title.
        SearchDevicesDialog dialog = search(activity, device(PEER_ADDRESS, null), device("AA:AA:AA:AA:AA:04", ""));

        ListView list = (ListView) dialog.findViewById(R.id.searched_devices_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("No Title", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("No Title", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
        // Tapping the first row connects to PEER_ADDRESS, opens its chat and dismisses the dialog.
        list.performItemClick(row, 0, 0);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(PEER_ADDRESS, shadowOf(activity).getNextStartedActivity().getStringExtra("to_device_address"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchWithNothingFoundSaysSoAndButtonClosesDialogAndClosingTheAppStopsAll() {
        // The controller is kept so the activity can be destroyed at the end of the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No device is found, so the dialog shows its empty text.
        SearchDevicesDialog dialog = search(controller.get());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_searched_devices).getVisibility());

        // Cancel both dismisses the dialog and stops discovery.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(adapter.isDiscovering());

        // A message the link posted just before the app closed is handled after the Chats page is gone.
        Handler handler = ReflectionHelpers.getField(BluetoothManager.getInstance(), "mHandler");
        handler.obtainMessage(BluetoothChatConstants.MESSAGE_READ, 3, -1, "bye".getBytes()).sendToTarget();
        // The message is queued before destroy and handled by the idle after it, so handling must
        // cope with the Chats page being gone. Afterwards the service reports 0 and no receiver
        // for ACTION_FOUND remains registered.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service().getState());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void discoverableItemAsksFor180SecondsThenOneSecond() {
        MainActivity activity = start();
        // Each selection of this item starts a discoverable request and flips the item's checked
        // state.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.discovery_mode);

        activity.onOptionsItemSelected(item);
        Intent on = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, on.getAction());
        // The first selection asks for 180 seconds and checks the item.
        assertEquals(180, on.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(item.isChecked());

        activity.onOptionsItemSelected(item);
        // The second selection asks for 1 second and unchecks the item.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertFalse(item.isChecked());
    }
}
