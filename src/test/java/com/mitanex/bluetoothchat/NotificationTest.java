/*
 * Follows one incoming message from a connected peer to a notification, and then from the
 * notification back into the chat. With MainActivity set up, the test connects to a peer over a
 * prepared socket, lets the peer send text, and waits for an alarm to be scheduled. Firing that
 * alarm starts NotificationIntentService, which the test runs by hand. Tapping the notification
 * the service posts then opens the chat for that peer.
 */
package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mitanex.bluetoothchat.activities.IndividualChatActivity;
import com.mitanex.bluetoothchat.activities.MainActivity;
import com.mitanex.bluetoothchat.notification.NotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class NotificationTest extends AppTestSupport {

    @Test
    public void messageWhileChatScreenIsNotInFrontRaisesNotificationThatOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The socket is set up before connectTo, and it is the one the peer later writes on.
        ShadowBluetoothSocket socket = outgoingSocket(device(PEER_ADDRESS, "Peer"));
        connectTo(adapter.getRemoteDevice(PEER_ADDRESS));

        peerSends(socket, "hello");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No chat screen is in front, so the message leads to an alarm being scheduled; the test
        // idles until that alarm appears.
        idleUntil(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent and idling the main looper starts the notification
        // service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        // Robolectric only records started services, so the intent service is built here and its
        // handleIntent is run directly.
        Robolectric.buildIntentService(NotificationIntentService.class, serviceIntent).handleIntent();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Received Message", shadowOf(notification).getContentTitle());
        // The text joins the sender's name and the message, giving Peer: hello.
        assertEquals("Peer: hello", shadowOf(notification).getContentText());

        // Sending the content intent opens the chat with the peer's address and name as extras.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(IndividualChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PEER_ADDRESS, opened.getStringExtra("to_device_address"));
        assertEquals("Peer", opened.getStringExtra("to_device_name"));
    }
}
