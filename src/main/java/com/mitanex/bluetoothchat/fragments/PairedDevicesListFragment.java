/*
 * Lists the Bluetooth devices already paired with this device and starts a connection when one of
 * them is tapped. updateViewAndModel picks one of three states: Bluetooth off, no paired devices,
 * or the list. It runs on creation, on the refresh menu item, and again each time the fragment is
 * shown, whether by being unhidden or as a pager page. A tap shows a progress view and asks the
 * Bluetooth manager to connect; the manager's showToast or connectedTo callback hides that view
 * again. On a successful connection the chat metadata and stored device are updated and the
 * individual chat screen is opened.
 */
package com.mitanex.bluetoothchat.fragments;

import android.bluetooth.BluetoothDevice;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.adapters.PairedDevicesListAdapter;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesConnectionInterface;
import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.services.BluetoothMsgService;

import java.util.ArrayList;
import java.util.Set;

public class PairedDevicesListFragment extends Fragment implements BluetoothDevicesConnectionInterface{

    private TextView mNoPairedDevicesTV;

    private TextView mBluetoothNotEnabledTV;

    private ListView mPairedDevicesList;

    private ProgressBar mProgressBar;

    private LinearLayout mProgressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_paired_devices,container,false);

        mPairedDevicesList = (ListView) view.findViewById(R.id.paired_devices_list);

        mNoPairedDevicesTV = (TextView) view.findViewById(R.id.no_paired_devices);

        mBluetoothNotEnabledTV = (TextView) view.findViewById(R.id.blutooth_not_enabled);

        mProgressView = (LinearLayout) view.findViewById(R.id.progress_view_layout);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_view);

        // Tints the spinner drawable with the primary colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        mProgressBar.getIndeterminateDrawable()
                .setColorFilter(getContext().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN );

        // Without this the fragment's onCreateOptionsMenu is never called, so the refresh item
        // would not appear.
        setHasOptionsMenu(true);

        updateViewAndModel();

        // Registered after the views are filled, because connection callbacks use mProgressView.
        BluetoothManager.getInstance().registerConnectionInterface(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.paired_devices_fragment_menu,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean value = false;

        // Refresh re-reads the paired devices and Bluetooth state; the item counts as handled,
        // while other items go to the superclass.
        if (item.getItemId() == R.id.refresh) {

            updateViewAndModel();
            value = true;

            Log.d("DEVLOG","New onOption refresh");
        }
        else {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Re-registers on each show, since another screen may have registered its own connection
        // interface while this one was hidden, and refreshes in case pairing or Bluetooth state
        // changed.
        if(!hidden){
            BluetoothManager.getInstance().registerConnectionInterface(this);
            updateViewAndModel();

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Same re-registration as onHiddenChanged, for when the fragment is shown as a pager page.
        // A pager can call this before onCreateView, which registers and fills the views itself.
        if(isVisibleToUser && getView() != null){
            BluetoothManager.getInstance().registerConnectionInterface(this);
            updateViewAndModel();

        }
    }

    @Override
    public void connectionStateChanged(int state) {
        // STATE_NONE and STATE_LISTEN clear the stored connected device
        switch (state) {
            case BluetoothMsgService.STATE_NONE:
                BluetoothManager.getInstance().storeConnectedDeviceInSharedPref(null, getContext());
                break;
            case BluetoothMsgService.STATE_LISTEN:
                BluetoothManager.getInstance().storeConnectedDeviceInSharedPref(null, getContext());
                break;
            // Other states leave the stored connected device as it is.
            default:
                break;
        }
    }

    @Override
    public void showToast(String toast) {
        // Ends the progress view started by a list tap, because messages such as a failed
        // connection arrive here.
        mProgressView.setVisibility(View.GONE);
        // The fragment can be detached when the callback arrives, and a toast needs a context.
        if (getContext() != null) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void connectedTo(BluetoothDevice connectedDevice) {
        mProgressView.setVisibility(View.GONE);

        if (connectedDevice != null) {

            // Runs only for a non-null device: first the chat metadata row is created or updated,
            // then the device is stored as connected, then the chat screen is opened.
            BluetoothManager.getInstance().makeOrUpdateDBChatMetadata(connectedDevice,getContext(),true);
            BluetoothManager.getInstance().storeConnectedDeviceInSharedPref(connectedDevice,getContext());
            BluetoothManager.getInstance().launchIndividualActivity(connectedDevice, getContext());

        }
    }

    public void updateViewAndModel(){

        // When Bluetooth is off the method returns early, hiding both the list and the no-devices
        // text so that only the notice remains.
        if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
            // Show text that bluetooth is not enabled
            mNoPairedDevicesTV.setVisibility(View.GONE);
            mPairedDevicesList.setVisibility(View.GONE);
            mBluetoothNotEnabledTV.setVisibility(View.VISIBLE);
            return;
        }

        // The paired set has no positions, so it is copied into a list that the adapter and the
        // click listener can index; being final, each listener keeps the copy it was built with.
        final ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();

        // If there are paired devices
        Set<BluetoothDevice> pairedList = BluetoothManager.getInstance().getPairedDevices();
        // A null set is treated like an empty one and ends in the no-paired-devices state.
        if (pairedList != null) {
            for (BluetoothDevice device : pairedList) {
                pairedDevices.add(device);
            }
        }

        mBluetoothNotEnabledTV.setVisibility(View.GONE);

        if (pairedDevices == null || pairedDevices.size() == 0) {
// Show no paired devices text
            mNoPairedDevicesTV.setVisibility(View.VISIBLE);
            mPairedDevicesList.setVisibility(View.GONE);
        } else {

            mNoPairedDevicesTV.setVisibility(View.GONE);
            mPairedDevicesList.setVisibility(View.VISIBLE);

            PairedDevicesListAdapter pairedDevicesListAdapter = new PairedDevicesListAdapter(
                    getContext(), pairedDevices);
            mPairedDevicesList.setAdapter(pairedDevicesListAdapter);

            mPairedDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Bluetooth can be turned off after the list was built, so the check is
                    // repeated on each tap before connecting.
                    if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                        BluetoothManager.getInstance().showAlertDialog(getContext());
                    } else {

                        // The progress view stays visible until showToast or connectedTo hides it.
                        mProgressView.setVisibility(View.VISIBLE);

                        BluetoothDevice toChatDevice = pairedDevices.get(position);


                        BluetoothManager.getInstance().connectToDevice(toChatDevice);

                    }
                }
            });


        }

    }



}
