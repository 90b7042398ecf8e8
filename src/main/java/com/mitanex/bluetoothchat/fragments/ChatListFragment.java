/*
 * Shows the saved chats as a list built from the chat metadata table, newest last message first,
 * or shows the empty-state texts when there are none. Tapping a row opens the individual chat for
 * that device, the floating button opens the device search dialog, and the options menu switches
 * discoverability on or off. The fragment registers with the Bluetooth manager in onCreateView and
 * unregisters in onDestroyView; in between, chat, connect and disconnect callbacks reload the list
 * from the database. sendNotification hands a new message to the notification receiver through an
 * alarm set for the current time.
 */
package com.mitanex.bluetoothchat.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.adapters.ChatsListAdapter;
import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.interfaces.BluetoothChatInterface;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.notification.NotificationIntentReceiver;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;
import com.mitanex.bluetoothchat.utils.SearchDevicesDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatListFragment extends Fragment implements BluetoothChatInterface {

    private TextView mNoChatsTV;

    private TextView mScanPairChatTV;

    private ListView mChatList;

    private ArrayList<ChatMetadata> mList;

    private ChatsListAdapter mChatsListAdapter;

    private ChatEntriesMetadataDataBaseHandler mDBHandler;

    /**
     * Request code for the notification PendingIntent; because it is fixed, every notification
     * reuses the same PendingIntent.
     */
    private int NOTIFICATION_NEW_CHAT_MESSAGE = 999;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chats, container, false);

        mChatList = (ListView) view.findViewById(R.id.chats_list);

        mNoChatsTV = (TextView) view.findViewById(R.id.no_chats);

        mScanPairChatTV = (TextView) view.findViewById(R.id.scan_pair_chat);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new SearchDevicesDialog(getActivity(), SearchDevicesDialog.TextDialogType.SEARCH_DEVICES).show();
            }
        });

        // Must be created before updateList runs, since updateList reloads only when both this
        // handler and mList are non-null.
        mDBHandler = new ChatEntriesMetadataDataBaseHandler(getContext());

        mList = new ArrayList<>();

        updateList();

        // From here on the manager can call chatReceived, deviceConnected and deviceDisconnected,
        // so the views and handler above must already be set.
        BluetoothManager.getInstance().registerChatInterfaceForMainChats(this);

        updateModelAndList();

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void updateSomeDevices() {

        // Inserts seven fixed sample rows. A second run adds nothing, because the device address
        // is the metadata table's primary key and insert reports the conflict by returning -1
        // instead of throwing.
        ChatMetadata chatMetadata = new ChatMetadata("AA:BB:CC:DD:FF:GG","Moto G","Come down sometime..", 1499137220000L,false);

        ChatMetadata chatMetadata1 = new ChatMetadata("AA:BB:CC:DD:FF:HH","Lenovo","Cool dude", 1499061620000L,false);

        ChatMetadata chatMetadata2 = new ChatMetadata("AA:BB:CC:DD:FF:II","Samsung-J7","Hope you are good.", 1499024480000L,false);

        ChatMetadata chatMetadata3 = new ChatMetadata("AA:BB:CC:DD:FF:JJ","Woopi-2TT","This one's good", 1499039120000L,false);

        ChatMetadata chatMetadata4 = new ChatMetadata("AA:BB:CC:DD:FF:KK","Vivo","Will try man", 1498959920000L,false);

        ChatMetadata chatMetadata5 = new ChatMetadata("AA:BB:CC:DD:FF:LL","Oppo S2","See yaaaa", 1498881560000L,false);

        ChatMetadata chatMetadata6 = new ChatMetadata("AA:BB:CC:DD:FF:MM","Moto G3","congo bro...", 1498876979000L,false);

        mDBHandler.addChatMetadata(chatMetadata);
        mDBHandler.addChatMetadata(chatMetadata1);
        mDBHandler.addChatMetadata(chatMetadata2);
        mDBHandler.addChatMetadata(chatMetadata3);
        mDBHandler.addChatMetadata(chatMetadata4);
        mDBHandler.addChatMetadata(chatMetadata5);
        mDBHandler.addChatMetadata(chatMetadata6);

    }

    @Override
    public void onResume() {
        // Reloads on every resume so that metadata changed while another screen was in front, such
        // as a new last message, is shown.
        updateList();
        super.onResume();
    }

    private void updateList() {

        // Both fields are first set in onCreateView, so a call before that skips the database read
        // and only refreshes the views.
        if (mList != null && mDBHandler != null) {
            mList = mDBHandler.getAllChatMetadata();
        }
        updateModelAndList();
    }

    private void updateModelAndList() {
        if (mList != null && mList.size() > 0) {
            mChatList.setVisibility(View.VISIBLE);
            mNoChatsTV.setVisibility(View.GONE);
            mScanPairChatTV.setVisibility(View.GONE);
            // A new adapter is built on each refresh around the list just loaded, so adapter
            // positions always match mList.
            mChatsListAdapter = new ChatsListAdapter(getContext(), mList);
            mChatList.setAdapter(mChatsListAdapter);

            mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    // mList is read when the row is tapped, and it is the same list the current
                    // adapter shows, so position selects the right device; position 0 is the chat
                    // with the latest timestamp.
                    ChatMetadata metadata = mList.get(position);
                    Intent individualChatIntent = new Intent(getActivity(), IndividualChatActivity.class);
                    individualChatIntent.putExtra(BluetoothChatConstants.TO_DEVICE_ADDRESS, metadata.getToDeviceAddress());
                    individualChatIntent.putExtra(BluetoothChatConstants.TO_DEVICE_NAME, metadata.getToDeviceName());
                    startActivity(individualChatIntent);
                }
            });

        } else {
            mChatList.setVisibility(View.GONE);
            mNoChatsTV.setVisibility(View.VISIBLE);
            mScanPairChatTV.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The checked state records the last request: unchecked means discoverability is switched
        // on and the item checked, checked means it is switched off and the item unchecked.
        if (item.getItemId() == R.id.discovery_mode) {
            if (!item.isChecked()) {

                BluetoothManager.getInstance().enableDiscoverable(getContext());

                item.setChecked(true);
            } else {
                BluetoothManager.getInstance().disableDiscoverable(getContext());

                item.setChecked(false);
            }
        }

        // The superclass result is returned even when the discovery item was handled above.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the manager from calling back into this fragment once its views are gone.
        BluetoothManager.getInstance().unregisterChatInterfaceForMainChats(this);
        mDBHandler.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDBHandler.close();
    }

    @Override
    public void chatReceived(String message) {
        // The message text is not needed here; the list reloads from the metadata table, which
        // holds each chat's last message.
        updateList();
    }

    @Override
    public void deviceDisconnected() {
        updateList();
    }

    @Override
    public void deviceConnected() {
        updateList();
    }

    @Override
    public void sendNotification(String message) {


        Intent notifyIntent = new Intent(getContext(), NotificationIntentReceiver.class);
        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_NAME, BluetoothManager.getInstance().getConnectedDeviceName());
        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS, BluetoothManager.getInstance().getConnectedDeviceAddress());
        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_MESSAGE, message);

        // With FLAG_UPDATE_CURRENT and the fixed request code, a pending notification intent is
        // reused and its extras are replaced by the latest device and message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), NOTIFICATION_NEW_CHAT_MESSAGE, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The trigger time is now, so the alarm fires at once and RTC_WAKEUP wakes the device to
        // deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                pendingIntent);

    }


}
