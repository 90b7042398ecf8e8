/*
 * Runs a non-cancelable dialog for finding and connecting to nearby Bluetooth devices. With
 * SEARCH_DEVICES, onCreate registers the dialog with the BluetoothManager singleton for search and
 * connection callbacks and starts discovery if Bluetooth is on. It shows a "not enabled" message
 * if Bluetooth is off. The callbacks switch between the progress, result list and empty views.
 * Tapping a result asks the manager to connect, and connectedTo then records the device, dismisses
 * the dialog and opens the chat screen. With INFO, onCreate only removes the title and blocks
 * cancelling.
 */
package com.mitanex.bluetoothchat.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.adapters.SearchedDevicesListAdapter;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesConnectionInterface;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesSearchInterface;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.services.BluetoothMsgService;

import java.util.ArrayList;

/**
 * Custom Search Devices Dialog for retrieving searched Bluetooth Devices
 * nearby and connect to the selected device
 */

public class SearchDevicesDialog extends Dialog implements BluetoothDevicesSearchInterface,
        BluetoothDevicesConnectionInterface {
    private Context mContext;
    private ListView mSearchedDevicesList;
    private LinearLayout mProgressView;
    private ProgressBar mProgressBar;
    private TextView mNoDeviceFoundTV;
    private TextView mTitleTV;
    private TextView mBluetoothNotEnabledTV;
    private Button mCancelButton;
    /**
     * Fixed at construction and only checked in onCreate to decide whether the search layout is
     * set up.
     */
    private TextDialogType textDialogType;
    private SearchedDevicesListAdapter mSearchedDevicesListAdapter;
    private BluetoothDevice bluetoothDeviceToBeConnected;

    public enum TextDialogType{
        INFO,
        SEARCH_DEVICES
    }

    public SearchDevicesDialog(Context context, TextDialogType textDialogType) {
        super(context);
        mContext = context;
        this.textDialogType = textDialogType;
    }

    /**
     * Dismisses the dialog and cancels the on-going search
     */
    @Override
    public void dismiss() {
        // Every dismissal goes through here, including the one in connectedTo, so discovery is
        // cancelled once a device connects.
        super.dismiss();
        // Cancel on-going Bluetooth discovery
        BluetoothManager.getInstance().cancelSearchingBluetoothDevices();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close the dialog, so only the button or
        // connectedTo dismiss it.
        setCancelable(false);

        // INFO type sets up nothing
        if (textDialogType == TextDialogType.SEARCH_DEVICES) {
                setContentView(R.layout.dialog_search_devices);

                mSearchedDevicesList = (ListView) findViewById(R.id.searched_devices_list);
                mProgressView = (LinearLayout) findViewById(R.id.progress_view_layout);
                mProgressBar = (ProgressBar) findViewById(R.id.progress_view);
                mNoDeviceFoundTV = (TextView) findViewById(R.id.no_searched_devices);
                mCancelButton = (Button) findViewById(R.id.cancel_button);
                mTitleTV = (TextView) findViewById(R.id.title);
                mBluetoothNotEnabledTV = (TextView) findViewById(R.id.blutooth_not_enabled);

                mProgressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN );

                // Registered before searchBluetoothDevices is called, so callbacks it triggers can
                // reach this dialog.
                BluetoothManager.getInstance().registerSearchInterface(this);
                BluetoothManager.getInstance().registerConnectionInterface(this);

                // With Bluetooth off, no discovery starts. Only the not-enabled text shows, and
                // the button reads OK.
                if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                    mCancelButton.setText("OK");
                    mProgressView.setVisibility(View.GONE);
                    mSearchedDevicesList.setVisibility(View.GONE);
                    mNoDeviceFoundTV.setVisibility(View.GONE);
                    mBluetoothNotEnabledTV.setVisibility(View.VISIBLE);
                }
                else{
                    BluetoothManager.getInstance().searchBluetoothDevices(mContext);
                }

                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dismiss is overridden, so this button also cancels any running
                        // discovery.
                        SearchDevicesDialog.this.dismiss();
                    }
                });
        }
    }

    /**
     * Callback function is called when discovery of Bluetooth
     * devices is started
     */
    @Override
    public void discoveryStarted() {
        // Relies on the views found in onCreate, so these callbacks only apply to SEARCH_DEVICES
        // dialogs.
        mTitleTV.setText("Searching Devices...");
        mProgressView.setVisibility(View.VISIBLE);
        mSearchedDevicesList.setVisibility(View.GONE);
        mNoDeviceFoundTV.setVisibility(View.GONE);
        mBluetoothNotEnabledTV.setVisibility(View.GONE);
    }

    /**
     * Callback function when Bluetooth discovery is finished
     * Renders and makes list of searched devices nearby
     * @param searchedDevices Arraylist of searched devices
     */
    @Override
    public void discoveryFinished(final ArrayList<BluetoothDevice> searchedDevices) {
        mTitleTV.setText("Searched Devices");
        mProgressView.setVisibility(View.GONE);
        mBluetoothNotEnabledTV.setVisibility(View.GONE);
        // A null list and an empty list both lead to the no-devices text with an OK button.
        if (searchedDevices != null && searchedDevices.size() != 0) {
            mCancelButton.setText("CANCEL");
            mSearchedDevicesList.setVisibility(View.VISIBLE);
            mNoDeviceFoundTV.setVisibility(View.GONE);
            // Each finished discovery builds a fresh adapter over the new list, replacing the
            // earlier one.
            mSearchedDevicesListAdapter = new SearchedDevicesListAdapter(getContext(), searchedDevices);
            mSearchedDevicesList.setAdapter(mSearchedDevicesListAdapter);
            mSearchedDevicesList.setItemsCanFocus(false);
            mSearchedDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Bluetooth is checked again at tap time because it may have been switched off
                    // after the search finished.
                    if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                        BluetoothManager.getInstance().showAlertDialog(SearchDevicesDialog.this.getContext());
                    }
                    else {
                        // Looks up the tapped row in the same list that was handed to the adapter.
                        BluetoothDevice bluetoothDevice = searchedDevices.get(i);
                        bluetoothDeviceToBeConnected = bluetoothDevice;
                        BluetoothManager.getInstance().connectToDevice(bluetoothDevice);
                        // The spinner stays up until connectedTo or showToast hides it.
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else{
            mCancelButton.setText("OK");
            mSearchedDevicesList.setVisibility(View.GONE);
            mNoDeviceFoundTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This callback method receives the state of the connection and
     * updates the shared preference with new values
     * @param state connection state
     */
    @Override
    public void connectionStateChanged(int state) {
        // Only STATE_NONE and STATE_LISTEN clear the stored device; every other state leaves it unchanged.
        switch (state){
            case BluetoothMsgService.STATE_NONE:
            case BluetoothMsgService.STATE_LISTEN:
                BluetoothManager.getInstance().storeConnectedDeviceInSharedPref(null, getContext());
                break;
        }
    }

    /**
     * Hides the progress view and shows a toast message
     * @param message Toast message that should be shown to the user
     */
    @Override
    public void showToast(String message) {
        // Hiding progress here ends the spinner started by a device tap when the manager reports a
        // message instead of a connection.
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * This call back method is called when the connection is established between
     * the devices. Then launches IndividualChatActivity page and also insert entry
     * to preference/db
     * @param bluetoothDevice connected bluetooth device
     */
    @Override
    public void connectedTo(BluetoothDevice bluetoothDevice) {
        mProgressView.setVisibility(View.GONE);
        // With a null device only the spinner is hidden, and the dialog stays open.
        if(bluetoothDevice != null) {
            // The database entry and the stored device are written before the dialog closes and
            // the chat screen opens.
            BluetoothManager.getInstance().makeOrUpdateDBChatMetadata(bluetoothDevice, getContext(), true);
            BluetoothManager.getInstance().storeConnectedDeviceInSharedPref(bluetoothDevice, getContext());
            dismiss();
            // getContext() still returns the dialog's context after dismiss, so the launch can use
            // it.
            BluetoothManager.getInstance().launchIndividualActivity(bluetoothDevice, getContext());
        }
    }
}
