/*
 * Callbacks for connection state codes, the device that was connected, and short user messages.
 */
package com.mitanex.bluetoothchat.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDevicesConnectionInterface {
    void connectionStateChanged(int newState);
    void connectedTo(BluetoothDevice bluetoothDevice);
    void showToast(String message);
}
