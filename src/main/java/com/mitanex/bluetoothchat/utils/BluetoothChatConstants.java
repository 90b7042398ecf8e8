/*
 * Gathers shared constants and one date helper. The first group holds request codes and message
 * type codes. The second holds the intent extra keys through which the notification receiver, the
 * service and the chat screen pass device and message data. getFormattedDate compares a timestamp
 * with the current calendar date and picks a short time, a "Yday" time or a full date and time.
 */
package com.mitanex.bluetoothchat.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class BluetoothChatConstants {
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes only need to differ from each other so results can be told apart.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_DISCOVERABLE = 3;

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Message type codes are distinct so a switch on them selects one case each.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_CONNECTED_INFO = 4;
    public static final int MESSAGE_CONNECTION_FAILED = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;

    public static final String TOAST = "toast";
    /**
     * These three keys are read and written by both the notification receiver and the service.
     */
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_MESSAGE = "device_message";
    /**
     * The TO_ keys name the extras put on the intent that opens IndividualChatActivity.
     */
    public static final String TO_DEVICE_NAME = "to_device_name";
    public static final String TO_DEVICE_ADDRESS = "to_device_address";

    /**
     * Uses the device's default time zone through Calendar.getInstance, and "aa" prints the AM/PM
     * marker.
     */
    public static String getFormattedDate(long timeInMillis){
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTimeInMillis(timeInMillis);

        Calendar now = Calendar.getInstance();

        final String timeFormatString = "h:mm aa";
        final String dateTimeFormatString = "dd/MM/yy h:mm aa";

        boolean sameYear = now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR);
        // Same year and same day of year give the time only, so 14:05 today becomes "2:05 PM".
        if (sameYear && now.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) {
            return  ""+ DateFormat.format(timeFormatString, messageTime);
        } else if (sameYear && now.get(Calendar.DAY_OF_YEAR) - messageTime.get(Calendar.DAY_OF_YEAR) == 1) {
            return  "Yday " + DateFormat.format(timeFormatString, messageTime);
        } else if (now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)) {
            return DateFormat.format(dateTimeFormatString, messageTime).toString();
        } else {
            return DateFormat.format(dateTimeFormatString, messageTime).toString();
        }
    }
}
