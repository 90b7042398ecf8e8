/*
 * Single shared manager that wraps the default Bluetooth adapter and one BluetoothMsgService, and
 * turns adapter and service events into callbacks on the screen interfaces that have registered.
 * The handler given to the service at construction decodes received bytes, tracks the connected
 * peer's name and address, and passes events to the connection interface and to both chat
 * interfaces. A broadcast receiver, registered on the first search, collects unbonded devices
 * found during discovery and hands the list to the search interface when discovery ends. Screens
 * report whether the individual chat is visible, so incoming messages raise notifications only
 * while it is hidden. Helpers also store the peer in shared preferences and chat metadata in a
 * database.
 */
package com.mitanex.bluetoothchat.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.interfaces.BluetoothChatInterface;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesConnectionInterface;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesSearchInterface;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.services.BluetoothMsgService;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.DateTime;

public class BluetoothManager {
    /**
     * Lazily created single instance; all screens share its callbacks, handler and receiver
     * through it.
     */
    private static BluetoothManager mManager;
    private BluetoothMsgService mChatService = null;
    /**
     * Refreshed by every isBluetoothAvailable call; methods that use it directly, such as
     * isBluetoothDiscovering, getBluetoothDeviceFrom and onActivityResult, need that call to have
     * run first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced with a new empty list at the start of each search, so results never carry over from
     * an earlier scan.
     */
    private ArrayList<BluetoothDevice> mSearchedDevices;
    private BluetoothDevicesSearchInterface mSearchInterface;
    private BluetoothDevicesConnectionInterface mConnectionInterface;
    private BluetoothChatInterface mChatInterface;
    /**
     * Second chat listener kept apart from mChatInterface, so a chat-list screen and an individual
     * chat screen can both receive the same events.
     */
    private BluetoothChatInterface mChatInterfaceForMainChats;
    /**
     * Set when the service reports a connected peer and cleared on failure or loss;
     * isDeviceConnectedFor reads the address.
     */
    private String mConnectedDeviceName = null;
    private String mConnectedDeviceAddress = null;
    /**
     * True from the individual chat's create or resume until its pause or destroy; the
     * MESSAGE_READ branch reads it to decide whether to notify.
     */
    private boolean mIndvidualChatActivityVisible;
    /**
     * Guards the receiver registration, so repeated searches register it once and destroy
     * unregisters it only when it was registered.
     */
    private boolean isIntentFilterRegisteredForSearch;

    /**
     * Synchronized so that two threads calling at the same moment cannot each build a separate
     * manager with its own service.
     */
    public static synchronized BluetoothManager getInstance() {
        if (mManager == null) {
            mManager = new BluetoothManager();
        }
        return mManager;
    }

    private BluetoothManager() {
        // Field initializers run before the constructor body, so mHandler already exists when it
        // is handed to the service here.
        mChatService = new BluetoothMsgService(mHandler);
        isIntentFilterRegisteredForSearch = false;
    }

    /**
     * Registered for ACTION_FOUND and ACTION_DISCOVERY_FINISHED by searchBluetoothDevices.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that are already bonded are skipped here, because getPairedDevices
                // supplies them separately.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mSearchedDevices.add(device);
                }
            }
            else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ) {
                if ( mSearchInterface != null ) {
                    // Hands over the same list that ACTION_FOUND filled. A search that finds
                    // nothing gives an empty list, while searchBluetoothDevices passes null when
                    // Bluetooth is off.
                    mSearchInterface.discoveryFinished(mSearchedDevices);
                }
            }
        }
    };

    /**
     * The no-argument Handler is bound to the looper of the thread that first builds the manager,
     * so every callback below runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothChatConstants.MESSAGE_STATE_CHANGE:
                    // Only the four known service states are forwarded; any other arg1 value is
                    // dropped without a callback.
                    switch (msg.arg1) {
                        case BluetoothMsgService.STATE_CONNECTED:
                            if ( mConnectionInterface != null ) {
                                mConnectionInterface.connectionStateChanged(BluetoothMsgService.STATE_CONNECTED);
                            }
                            break;
                        case BluetoothMsgService.STATE_CONNECTING:
                            if ( mConnectionInterface != null ) {
                                mConnectionInterface.connectionStateChanged(BluetoothMsgService.STATE_CONNECTING);
                            }
                            break;
                        case BluetoothMsgService.STATE_LISTEN:
                            if ( mConnectionInterface != null ) {
                                mConnectionInterface.connectionStateChanged(BluetoothMsgService.STATE_LISTEN);
                            }
                            break;
                        case BluetoothMsgService.STATE_NONE:
                            if ( mConnectionInterface != null ) {
                                mConnectionInterface.connectionStateChanged(BluetoothMsgService.STATE_NONE);
                            }
                            break;
                    }
                    break;
                // Outgoing writes need no callback, so this message is ignored.
                case BluetoothChatConstants.MESSAGE_WRITE:
                    break;
                case BluetoothChatConstants.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;

                    // arg1 holds the number of valid bytes, so a buffer with arg1 = 5 decodes only
                    // its first five bytes. This uses the platform default charset, the same one
                    // that write uses to encode.
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    // Notification comes before delivery, and only while the individual chat is
                    // hidden; chatReceived below fires in every case.
                    if ( ! isIndividualChatActivityVisible() ) { //Only if IndividualChatActivity is not VISIBLE, then send notification
                        if ( mChatInterface != null ) {
                            mChatInterface.sendNotification(readMessage);
                        }
                        if ( mChatInterfaceForMainChats != null ) {
                            mChatInterfaceForMainChats.sendNotification(readMessage);
                        }
                    }

                    if ( mChatInterface != null ) {
                        mChatInterface.chatReceived(readMessage);
                    }
                    if ( mChatInterfaceForMainChats != null ) {
                        mChatInterfaceForMainChats.chatReceived(readMessage);
                    }
                    break;
                case BluetoothChatConstants.MESSAGE_DEVICE_CONNECTED_INFO:
                    mConnectedDeviceName = msg.getData().getString(BluetoothChatConstants.EXTRA_DEVICE_NAME);
                    mConnectedDeviceAddress = msg.getData().getString(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS);
                    // connectedTo needs a real device, so it is skipped when the service sent no
                    // address; the chat interfaces are still told that a device connected.
                    if ( mConnectionInterface != null && mConnectedDeviceAddress != null ) {
                        BluetoothDevice device = getBluetoothDeviceFrom(mConnectedDeviceAddress);
                        mConnectionInterface.connectedTo(device);
                        mConnectionInterface.showToast("Connected to " + mConnectedDeviceName);
                    }
                    if ( mChatInterfaceForMainChats != null ) {
                        mChatInterfaceForMainChats.deviceConnected();
                    }
                    if ( mChatInterface != null ) {
                        mChatInterface.deviceConnected();
                    }
                    break;
                // Failure and loss are handled the same way: show the service's toast text, tell
                // both chat listeners, then clear the stored peer so isDeviceConnectedFor returns
                // false.
                case BluetoothChatConstants.MESSAGE_CONNECTION_FAILED:
                    if ( mConnectionInterface != null ) {
                        mConnectionInterface.showToast(msg.getData().getString(BluetoothChatConstants.TOAST));
                    }
                    if ( mChatInterface != null ) {
                        mChatInterface.deviceDisconnected();
                    }
                    if ( mChatInterfaceForMainChats != null ) {
                        mChatInterfaceForMainChats.deviceDisconnected();
                    }
                    mConnectedDeviceName = null;
                    mConnectedDeviceAddress = null;
                    break;
                case BluetoothChatConstants.MESSAGE_CONNECTION_LOST:
                    if ( mConnectionInterface != null ) {
                        mConnectionInterface.showToast(msg.getData().getString(BluetoothChatConstants.TOAST));
                    }
                    if ( mChatInterface != null ) {
                        mChatInterface.deviceDisconnected();
                    }
                    if ( mChatInterfaceForMainChats != null ) {
                        mChatInterfaceForMainChats.deviceDisconnected();
                    }
                    mConnectedDeviceName = null;
                    mConnectedDeviceAddress = null;
                    break;
            }
        }
    };

    /**
     * Each register method fills one slot and replaces any earlier listener; passing null stops
     * those callbacks.
     */
    public void registerSearchInterface(BluetoothDevicesSearchInterface searchInterface) {
        mSearchInterface = searchInterface;
    }

    public void registerConnectionInterface(BluetoothDevicesConnectionInterface connectionInterface) {
        mConnectionInterface = connectionInterface;
    }

    public void registerChatInterface(BluetoothChatInterface chatInterface) {
        mChatInterface = chatInterface;
    }

    public void registerChatInterfaceForMainChats(BluetoothChatInterface chatInterfaceForMainChats) {
        mChatInterfaceForMainChats = chatInterfaceForMainChats;
    }

    /**
     * Clears the slot only if it still holds this exact listener, so a late unregister from an old
     * screen cannot remove a newer screen's registration.
     */
    public void unregisterChatInterfaceForMainChats(BluetoothChatInterface chatInterfaceForMainChats) {
        if (mChatInterfaceForMainChats == chatInterfaceForMainChats) {
            mChatInterfaceForMainChats = null;
        }
    }

    /**
     * Looks up the default adapter again on each call and caches it; a null adapter means the
     * device has no Bluetooth.
     */
    public boolean isBluetoothAvailable() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null);
    }

    public boolean isBluetoothEnabled() {
        return (isBluetoothAvailable() == false) ? false : mBluetoothAdapter.isEnabled();
    }

    /**
     * The context must be an Activity because of the cast; the user's answer comes back with
     * REQUEST_ENABLE_BT, and onActivityResult below starts the chat service when it is RESULT_OK.
     */
    public void enableBluetooth(Context context) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) context).startActivityForResult(enableIntent, BluetoothChatConstants.REQUEST_ENABLE_BT);
    }

    public boolean isBluetoothDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }

    public void cancelSearchingBluetoothDevices() {
        if (isBluetoothEnabled() && isBluetoothDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Returns null rather than an empty set when Bluetooth is off, so callers must check for null.
     * An active scan is cancelled before the bonded devices are read.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        Set<BluetoothDevice> pairedDevices = null;
        if (isBluetoothEnabled()) {
            cancelSearchingBluetoothDevices();
            pairedDevices = mBluetoothAdapter.getBondedDevices();
        }
        return pairedDevices;
    }

    public void enableDiscoverable(Context context) {
        if (isBluetoothEnabled()) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The duration is given in seconds, so 180 requests three minutes of visibility.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180); //3 mins
            ((Activity) context).startActivityForResult(discoverableIntent, BluetoothChatConstants.REQUEST_DISCOVERABLE);
        }
    }

    public void disableDiscoverable(Context context) {
        if (isBluetoothEnabled()) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // A one-second duration makes visibility end almost at once; startActivity is used
            // because no result is expected.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 1);
            context.startActivity(discoverableIntent);
        }
    }

    public BluetoothMsgService getChatService() {
        return mChatService;
    }

    /**
     * The message is encoded with the platform default charset, which matches how MESSAGE_READ
     * decodes it.
     */
    public void write(String message) {
        if ( getChatService() != null ) {
            mChatService.write(message.getBytes());
        }
    }

    public void startChatService() {
        if ( getChatService() != null ) {
            // STATE_NONE is the only state in which the service is started, so a repeated call
            // does not restart a running service.
            if (mChatService.getState() == BluetoothMsgService.STATE_NONE) {
                mChatService.start();
            }
        }
    }

    public void stopChatService() {
        if ( getChatService() != null ) {
            mChatService.stop();
        }
    }

    public void connectToDevice(BluetoothDevice bluetoothDevice) {
        if ( getChatService() != null ) {
            mChatService.connect(bluetoothDevice);
        }
    }

    /**
     * When Bluetooth is off, no scan starts and the search interface gets discoveryFinished(null)
     * at once.
     */
    public void searchBluetoothDevices(Context context) {
        if (isBluetoothEnabled()) {
            Activity activity = (Activity) context;
            if (! isBluetoothDiscovering()) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // checkSelfPermission returns 0 when granted and -1 when denied, so the sum is
                    // 0 only when both are granted; for example, granted plus denied gives -1 and
                    // triggers the request.
                    int permissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissionCheck += context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck != 0) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
                    }
                }
            }
            // The receiver is registered on the activity passed here, so destroy must later get
            // that same activity to unregister it.
            if ( isIntentFilterRegisteredForSearch == false ) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // Register for broadcasts when a device is discovered
                activity.registerReceiver(mReceiver, filter);

                filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                activity.registerReceiver(mReceiver, filter);
                isIntentFilterRegisteredForSearch = true;
            }
            // The list is created before startDiscovery, so found devices always have a list to go
            // into.
            mSearchedDevices = new ArrayList<BluetoothDevice>();
            mBluetoothAdapter.startDiscovery();
            if ( mSearchInterface != null ) {
                mSearchInterface.discoveryStarted();
            }
        }
        else {
            if ( mSearchInterface != null ) {
                mSearchInterface.discoveryFinished(null);
            }
        }
    }

    /**
     * Expected to receive the activity's results passed through; any request code other than the
     * two below is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BluetoothChatConstants.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    startChatService();
                }
                break;
            case BluetoothChatConstants.REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // REQUEST_CONNECT_DEVICE must return an Intent whose extras hold device_address,
                    // or this dereference fails.
                    String address = data.getExtras()
                            .getString(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mChatService.connect(device);
                }
                break;
        }
    }

    /**
     * Unregisters only if a search registered the receiver, then stops the service; the flag is
     * reset so that a later search registers the receiver again.
     */
    public void destroy(Context context) {
        if (isIntentFilterRegisteredForSearch) {
            context.unregisterReceiver(mReceiver);
            isIntentFilterRegisteredForSearch = false;
        }
        stopChatService();
    }

    public String getMyDeviceName() {
        // Falls back to "No Name" when there is no adapter; the adapter name itself may still be
        // null.
        return isBluetoothAvailable() ? mBluetoothAdapter.getName() : "No Name";
    }

    public String getMyDeviceAddress() {
        return isBluetoothAvailable() ? mBluetoothAdapter.getAddress() : null;
    }

    public String getConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    public String getConnectedDeviceAddress() {
        return mConnectedDeviceAddress;
    }

    /**
     * A null device removes both stored keys. Otherwise the address is always written, and the
     * name only when the device reports one.
     */
    public void storeConnectedDeviceInSharedPref(BluetoothDevice bluetoothDevice, Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("BCAppPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            if (bluetoothDevice == null) {
                editor.remove(BluetoothChatConstants.TO_DEVICE_NAME);
                editor.remove(BluetoothChatConstants.TO_DEVICE_ADDRESS);
                // commit writes synchronously, so the values are on disk before this method
                // returns.
                editor.commit(); // commit changes
            } else {
                if (bluetoothDevice.getName() != null) {
                    editor.putString(BluetoothChatConstants.TO_DEVICE_NAME, bluetoothDevice.getName());
                }
                editor.putString(BluetoothChatConstants.TO_DEVICE_ADDRESS, bluetoothDevice.getAddress());
                editor.commit(); // commit changes
            }
        }
    }

    public void launchIndividualActivity(BluetoothDevice bluetoothDevice, Context context) {
        if (context != null) {
            // Without a device the activity still starts, but with no name or address extras.
            Intent intent = new Intent(context, IndividualChatActivity.class);

            if (bluetoothDevice != null) {
                String deviceName = bluetoothDevice.getName();
                if (deviceName == null) {
                    deviceName = "No Name";
                }
                intent.putExtra(BluetoothChatConstants.TO_DEVICE_NAME, deviceName);
                intent.putExtra(BluetoothChatConstants.TO_DEVICE_ADDRESS, bluetoothDevice.getAddress());
            }
            context.startActivity(intent);
        }
    }

    /**
     * The device must be non-null, since its address is the lookup key. A missing record is
     * inserted with status "Available" and the current time; an existing record changes only its
     * chat-enabled flag.
     */
    public void makeOrUpdateDBChatMetadata(BluetoothDevice bluetoothDevice, Context context, boolean chatStatusEnabled) {
        if (context != null) {
            ChatEntriesMetadataDataBaseHandler dbHelper = new ChatEntriesMetadataDataBaseHandler(context);

            // Get existing record
            ChatMetadata metadata = dbHelper.getChatMetadataFor(bluetoothDevice.getAddress());
            // If I receive empty record then insert a new record
            if (metadata == null) {
                // Get current time
                DateTime now = new DateTime();
                // Milliseconds since the Unix epoch, read from Joda's current DateTime.
                long millisSinceUnixEpoch = now.getMillis();

                // Insert a record.
                metadata = new ChatMetadata(
                        bluetoothDevice.getAddress(),
                        bluetoothDevice.getName(),
                        "Available",
                        millisSinceUnixEpoch,
                        chatStatusEnabled);
                dbHelper.addChatMetadata(metadata);
            } else { // Else which means its record is found then update existing record
                metadata.setChatStatusEnabled(chatStatusEnabled);
                dbHelper.updateChatMetadata(metadata);
            }
        }
    }

    /**
     * Unlike makeOrUpdateDBChatMetadata, this never inserts: an address with no record leaves the
     * database unchanged.
     */
    public void updateDBChatMetadata(String deviceAddress, Context context, boolean chatStatusEnabled) {
        if (context != null) {
            ChatEntriesMetadataDataBaseHandler dbHelper = new ChatEntriesMetadataDataBaseHandler(context);

            // Get existing record
            ChatMetadata metadata = dbHelper.getChatMetadataFor(deviceAddress);
            if (metadata != null) {
                // Update a record.
                metadata.setChatStatusEnabled(chatStatusEnabled);
                dbHelper.updateChatMetadata(metadata);
            }
        }
    }

    /**
     * The context must be an Activity, because enableBluetooth casts it.
     */
    public void showAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Bluetooth is not Enabled?")
                .setMessage("Enable bluetooth and try again.")
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Bluetooth is checked again at click time, since the user may
                                // have turned it on while the dialog was open.
                                if (BluetoothManager.getInstance().isBluetoothEnabled() == false) {
                                    BluetoothManager.getInstance().enableBluetooth(context);
                                }
                            }
                        }).create().show();
    }

    /**
     * Uses the cached adapter and gives null for a null address instead of calling
     * getRemoteDevice.
     */
    public BluetoothDevice getBluetoothDeviceFrom(String deviceAddress) {
        return (deviceAddress == null) ? null : mBluetoothAdapter.getRemoteDevice(deviceAddress);
    }

    public void disconnectFromDevice(BluetoothDevice bluetoothDevice) {
        if ( getChatService() != null ) {
            mChatService.disconnect(bluetoothDevice);
        }
    }

    /**
     * Compares against the stored peer; with no peer, or a null argument, the result is false.
     */
    public boolean isDeviceConnectedFor(String deviceAddress) {
        return (mConnectedDeviceAddress == null) ? false : mConnectedDeviceAddress.equals(deviceAddress);
    }

    public boolean isIndividualChatActivityVisible() {
        return mIndvidualChatActivityVisible;
    }

    /**
     * The four lifecycle hooks below pair up: create and resume mark the individual chat visible,
     * and pause and destroy mark it hidden.
     */
    public void indvidualChatActivityResumed() {
        mIndvidualChatActivityVisible = true;
    }

    public void indvidualChatActivityPaused() {
        mIndvidualChatActivityVisible = false;
    }

    public void indvidualChatActivityCreated() {
        mIndvidualChatActivityVisible = true;
    }

    public void indvidualChatActivityDestroyed() {
        mIndvidualChatActivityVisible = false;
    }
}
