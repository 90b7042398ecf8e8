/*
 * Shows one Bluetooth chat with a single remote device, named and addressed by the launching
 * intent's extras. Stored messages are loaded from the database into a list that the RecyclerView
 * adapter shares. Each sent or received message is appended to that list, saved as a chat entry,
 * and copied into the device's metadata as its last message and time. The activity registers
 * itself with the BluetoothManager singleton, so incoming text and connect or disconnect events
 * arrive through the interface methods, and it reports its create, resume, pause and destroy steps
 * to the same manager.
 */
package com.mitanex.bluetoothchat.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.adapters.ChatMessageAdapter;
import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.interfaces.BluetoothChatInterface;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.notification.NotificationIntentReceiver;
import com.mitanex.bluetoothchat.pojo.ChatEntry;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

public class IndividualChatActivity extends AppCompatActivity implements BluetoothChatInterface {

    private static String TAG = IndividualChatActivity.class.getSimpleName();

    /**
     * Connection state for this chat. It is read from the manager in onCreate and afterwards
     * changed only by deviceConnected and deviceDisconnected. It drives the menu icon, the menu
     * tap and whether sendMessage sends.
     */
    private boolean mIsConnected = false;

    private ChatMessageAdapter mChatAdapter;
    /**
     * This list object is handed to the adapter in setupChat, so entries added in addNewMessage
     * appear after notifyDataSetChanged; assigning a new list afterwards would leave the adapter
     * showing the old one.
     */
    private ArrayList<ChatEntry> messages;

    private String mDeviceAddress;
    private String mDeviceName;

    private ChatEntriesMetadataDataBaseHandler mDBHelper;

    /**
     * Request code for the PendingIntent in sendNotification. Because it is fixed and
     * FLAG_UPDATE_CURRENT is used, a new notification broadcast replaces the extras of a
     * still-pending earlier one instead of adding a second.
     */
    private int NOTIFICATION_NEW_CHAT_MESSAGE = 999;

    /**
     * Passed as is for entries this side sends and negated for received entries, so the flag
     * records which side wrote each message.
     */
    private boolean isMine = true;

    private EditText mOutEditText;
    private ImageButton mSendButton;

    private RecyclerView mConversationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(BluetoothChatConstants.TO_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(BluetoothChatConstants.TO_DEVICE_ADDRESS);

        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setTextColor(Color.BLACK);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        if(mDeviceName != null)
            getSupportActionBar().setTitle(mDeviceName);

        // The state is read before the menu is drawn; invalidateOptionsMenu then makes
        // onPrepareOptionsMenu pick the matching icon.
        mIsConnected = BluetoothManager.getInstance().isDeviceConnectedFor(mDeviceAddress);
        invalidateOptionsMenu();
        BluetoothManager.getInstance().registerChatInterface(this);

        // The helper has to exist before setupChat, which reads the stored messages through it;
        // onDestroy closes it.
        mDBHelper = new ChatEntriesMetadataDataBaseHandler(this);
        BluetoothManager.getInstance().indvidualChatActivityCreated();

        setupChat();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.indv_chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The bt_connected item is both a status indicator and a toggle; its icon and title are
        // reset from mIsConnected each time the menu is invalidated.
        MenuItem item = menu.findItem(R.id.bt_connected);
        if (mIsConnected) {
            item.setIcon(R.drawable.bluetooth_connected_icon);
            item.setTitle("Bluetooth connected");
        } else {
            item.setIcon(R.drawable.bluetooth_unconnected_icon);
            item.setTitle("Bluetooth not connected");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.bt_connected) {

            // When connected, a tap asks to confirm a disconnect. Otherwise it connects to the
            // device at mDeviceAddress, but only if Bluetooth is on, and the new state arrives
            // later through deviceConnected.
            if (mIsConnected) {
                showAlertDialog(this);
            } else {
                if(BluetoothManager.getInstance().isBluetoothEnabled())
                    BluetoothManager.getInstance().connectToDevice(BluetoothManager.getInstance().getBluetoothDeviceFrom(mDeviceAddress));
                else
                    Toast.makeText(this, "Can't connect, Bluetooth is not enabled.", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Set up the UI for chat session
     */
    private void setupChat() {

        mConversationView = (RecyclerView) findViewById(R.id.in);

        // Initialize the array to hold and manage all messages
        if (messages == null)
            messages = new ArrayList<ChatEntry>();

        //Fetch all the messages from the database
        updateMessagesListFromDB();

        // The adapter is built after the database load because updateMessagesListFromDB replaces
        // the messages reference; built earlier, it would be bound to the discarded list.
        mChatAdapter = new ChatMessageAdapter(this, messages);

        mConversationView.setAdapter(mChatAdapter);
        mConversationView.setLayoutManager(new LinearLayoutManager(this));
        // Opens scrolled to the last entry of the loaded list.
        mConversationView.scrollToPosition(mChatAdapter.getItemCount() - 1);

        mSendButton = (ImageButton) findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                String message = mOutEditText.getText().toString();
                // Empty input is ignored here, and sendMessage also checks the length.
                if (!message.isEmpty())
                    sendMessage(message);
            }
        });

    }

    /**
     * When not connected, the message is neither sent nor stored and the text stays in the field.
     * Otherwise it is written through the manager, the field is cleared, and an entry marked as
     * this side's, with the current time, goes to addNewMessage.
     */
    private void sendMessage(String message) {

        if(!mIsConnected){
            Toast.makeText(this, "Can't send this message, device is not connected.", Toast.LENGTH_SHORT).show();
        }else {
            // Check that there's actually something to send
            if (message.length() > 0) {
                // Tell the BluetoothManager to write the message
                BluetoothManager.getInstance().write(message);
                // Clear the edit text field
                mOutEditText.setText("");
                // save the chat entry to database
                ChatEntry ce = new ChatEntry(mDeviceAddress, mDeviceName,
                        BluetoothManager.getInstance().getMyDeviceAddress(),
                        BluetoothManager.getInstance().getMyDeviceName(),
                        getCurrentMillis(),
                        message,
                        isMine);

                addNewMessage(ce);
            }
        }

    }

    /**
     * Add a new chat message to list and database
     */
    private void addNewMessage(ChatEntry ce) {
        // The entry goes into the shown list and then into the database.
        messages.add(ce);
        mDBHelper.addChatEntry(ce);

        //update metadata
        ChatMetadata metadata = mDBHelper.getChatMetadataFor(mDeviceAddress);
        // The metadata row for this address is read back and overwritten with this entry's text
        // and timestamp, so it now holds the latest message of the chat.
        metadata.setLastChatMessage(ce.getChatMessage());
        metadata.setLastTimestamp(ce.getChatTimestamp());
        mDBHelper.updateChatMetadata(metadata);

        // Redraws the whole list and scrolls to the entry just appended.
        mChatAdapter.notifyDataSetChanged();
        mConversationView.scrollToPosition(mChatAdapter.getItemCount() - 1);
    }

    /**
     * retrieve all the messages from DB
     */
    private void updateMessagesListFromDB() {
        //Get all the chat messages for this address from DB
        messages = mDBHelper.getAllChatEntries(mDeviceAddress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDBHelper.close();
        // Tells the manager the chat screen is gone, after the database helper is closed.
        BluetoothManager.getInstance().indvidualChatActivityDestroyed();
    }

    /*
    * This methods is for sending a message
     */
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if ((actionId == EditorInfo.IME_NULL && event != null) && (event.getAction() == KeyEvent.ACTION_UP) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
                String message = mOutEditText.getText().toString();
                if (!message.isEmpty())
                    sendMessage(message);

                // The action is consumed even when the field is empty and nothing is sent.
                return true;
            }

            return false;
        }
    };

    /**
     * It is used by bluetooth chat service when any message is received
     */
    @Override
    public void chatReceived(String message) {
        // Received text is stored with the negated flag, marking it as the remote device's. Its
        // timestamp is the local receive time, and the address fields are in the same order as for
        // sent entries.
        ChatEntry ce = new ChatEntry(mDeviceAddress, mDeviceName,
                BluetoothManager.getInstance().getMyDeviceAddress(),
                BluetoothManager.getInstance().getMyDeviceName(),
                getCurrentMillis(),
                message,
                !isMine);

        addNewMessage(ce);
    }

    @Override
    public void deviceDisconnected() {
        // The flag is cleared first so that both the menu and the metadata written below show the
        // disconnected state.
        mIsConnected = false;
        invalidateOptionsMenu();

        // The address is the manager's connected device address, not mDeviceAddress. If looking up
        // the device or writing its metadata throws, only the address-based update is made.
        String deviceAddress = BluetoothManager.getInstance().getConnectedDeviceAddress();
        try {
            BluetoothDevice device = BluetoothManager.getInstance().getBluetoothDeviceFrom(deviceAddress);
            BluetoothManager.getInstance().makeOrUpdateDBChatMetadata(device, this, mIsConnected);
        }catch (Exception e){
            //fall back to updating the metadata by address only
            BluetoothManager.getInstance().updateDBChatMetadata(deviceAddress,this, mIsConnected);
        }
    }

    @Override
    public void deviceConnected() {
        mIsConnected = true;
        invalidateOptionsMenu();
    }

    /**
     * It is used to send notifications
     */
    @Override
    public void sendNotification(String message) {

        // Builds a broadcast to NotificationIntentReceiver with the connected device's name and
        // address and the message text. AlarmManager fires it at the current time with RTC_WAKEUP,
        // so it goes out at once and can wake the device.
        Intent notifyIntent = new Intent(this, NotificationIntentReceiver.class);

        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_NAME, BluetoothManager.getInstance().getConnectedDeviceName());
        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS, BluetoothManager.getInstance().getConnectedDeviceAddress());
        notifyIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_MESSAGE, message);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, NOTIFICATION_NEW_CHAT_MESSAGE, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
                .getTimeInMillis(),
                pendingIntent);
    }

    /**
     * It is used to get current timestamps in millis
     */
    private long getCurrentMillis(){
        // Current time as epoch milliseconds, via Joda-Time.
        return new DateTime().getMillis();
    }

    /**
     * Method to show dialog to disconnect from device
     */
    public void showAlertDialog(Context context){
        // The positive button carries the system "No" label and only closes the dialog. The
        // negative button carries "Yes" and disconnects the device at mDeviceAddress, and the
        // result comes back through deviceDisconnected.
        new AlertDialog.Builder(context)
                .setTitle("Do you want to disconnect?")
                .setMessage("You chat session will be disconnected.")
                .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothManager.getInstance().disconnectFromDevice(BluetoothManager.getInstance().getBluetoothDeviceFrom(mDeviceAddress));
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports to the manager that the chat screen is in the foreground; onPause reports the
        // reverse.
        BluetoothManager.getInstance().indvidualChatActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothManager.getInstance().indvidualChatActivityPaused();
    }
}
