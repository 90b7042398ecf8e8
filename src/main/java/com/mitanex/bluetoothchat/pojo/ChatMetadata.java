/*
 * Summarises one conversation for list display: the other device's name and address, the last
 * message and its time, and a chat status flag. Fields are set through the constructor or setters
 * and read back by getters. getTimeInString formats lastTimestamp through
 * BluetoothChatConstants.getFormattedDate.
 */
package com.mitanex.bluetoothchat.pojo;

import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

/**
 * ChatMetadata Pojo which has the last message single chat data of individual
 */

public class ChatMetadata {
    private String toDeviceName;
    private String toDeviceAddress;
    private String lastChatMessage;
    private String timeInString;
    private long lastTimestamp;
    private boolean isChatStatusEnabled;


    /**
     * As in ChatEntry, the address comes before the name in the parameters, so swapping them
     * silently stores the values in the wrong fields.
     */
    public ChatMetadata(String toDeviceAddress, String toDeviceName, String lastChatMessage, long lastTimestamp, boolean isChatStatusEnabled){
        this.toDeviceName = toDeviceName;
        this.toDeviceAddress = toDeviceAddress;
        this.lastChatMessage = lastChatMessage;
        this.lastTimestamp = lastTimestamp;
        this.isChatStatusEnabled = isChatStatusEnabled;
    }

    public void setToDeviceAddress(String toDeviceAddress) {
        this.toDeviceAddress = toDeviceAddress;
    }

    public void setToDeviceName(String toDeviceName) {
        this.toDeviceName = toDeviceName;
    }

    public void setLastChatMessage(String lastChatMessage) {
        this.lastChatMessage = lastChatMessage;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public void setChatStatusEnabled(boolean isChatStatusEnabled) {
        this.isChatStatusEnabled = isChatStatusEnabled;
    }


    public String getToDeviceAddress() {
        return toDeviceAddress;
    }

    public String getToDeviceName() {
        return toDeviceName;
    }

    public String getLastChatMessage() {
        return lastChatMessage;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public boolean isChatStatusEnabled() {
        return isChatStatusEnabled;
    }

    /**
     * Formats lastTimestamp on every call, so the result tracks both setLastTimestamp and the
     * passing of days.
     */
    public String getTimeInString(){
        return BluetoothChatConstants.getFormattedDate(lastTimestamp);
    }

}
