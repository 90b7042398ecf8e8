/*
 * Turns one received chat message into a system notification that opens IndividualChatActivity for
 * the sending device. onHandleIntent reads the name, address and text extras and builds the
 * notification from the name and text. It attaches a PendingIntent carrying the name and address
 * under the TO_ keys, then posts it under a fixed id.
 */
package com.mitanex.bluetoothchat.notification;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.mitanex.bluetoothchat.R;
import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

/**
 * This class receives the data from receiver and make the notification
 * which takes directly to the device individual connected screen
 * while tapping on the notification
 */

public class NotificationIntentService extends IntentService{
    /**
     * Every notification is posted under this same id, so a new message replaces the one already
     * shown instead of adding another.
     */
    private int NOTIFICATION_ID = 999;

    public NotificationIntentService(){
        super("NotificationIntentService");
    }

    /**
     * setShowWhen only exists from API 17, and this annotation silences the lint check without
     * adding a runtime guard.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onHandleIntent(Intent intent) {
        String deviceName = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_NAME);
        String deviceAddress = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS);
        String chatMessage = intent.getStringExtra(BluetoothChatConstants.EXTRA_DEVICE_MESSAGE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Received Message");
        builder.setContentText(deviceName + ": " + chatMessage);
        builder.setSmallIcon(R.drawable.bluetooth_connected_icon);
        builder.setShowWhen(true);

        Intent appIntent = new Intent(this, IndividualChatActivity.class);
        appIntent.putExtra(BluetoothChatConstants.TO_DEVICE_NAME, deviceName);
        appIntent.putExtra(BluetoothChatConstants.TO_DEVICE_ADDRESS, deviceAddress);
        // CLEAR_TOP with SINGLE_TOP reuses an existing IndividualChatActivity in the task and
        // clears the activities above it, so the new extras reach that instance instead of a
        // second copy.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code 2 is fixed and FLAG_UPDATE_CURRENT is set, so each message updates one
        // shared PendingIntent with its extras, and a tap opens the latest sender's chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(NotificationIntentService.this);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
