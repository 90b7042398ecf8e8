/*
 * Callbacks marking the start and end of a device search, with the devices that were found.
 */
package com.mitanex.bluetoothchat.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface BluetoothDevicesSearchInterface {
    void discoveryFinished(ArrayList<BluetoothDevice> bluetoothDevicesList);
    void discoveryStarted();
}
