/*
 * Relays an incoming chat message broadcast to NotificationIntentService. onReceive copies the
 * sender name, sender address and message text extras into an explicit service intent under the
 * same keys, then starts that service so the notification is built there rather than in the
 * receiver.
 */
package com.mitanex.bluetoothchat.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

/** This class receives the new message data and starts the notification service */

public class NotificationIntentReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String deviceName = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_NAME);
        String deviceAddress = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS);
        String chatMessage = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_MESSAGE);

        // The service reads the same three constant keys, so a key renamed here must also be
        // renamed in NotificationIntentService.
        Intent serviceIntent = new Intent(context, NotificationIntentService.class);
        serviceIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_NAME, deviceName);
        serviceIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS, deviceAddress);
        serviceIntent.putExtra(BluetoothChatConstants.EXTRA_DEVICE_MESSAGE, chatMessage);
        context.startService(serviceIntent);
    }
}
