/*
 * Callbacks for chat events: received text, notifications, and peer connect or disconnect.
 */
package com.mitanex.bluetoothchat.interfaces;

public interface BluetoothChatInterface {
    void chatReceived(String message);
    void sendNotification(String message);
    void deviceConnected();
    void deviceDisconnected();
}
