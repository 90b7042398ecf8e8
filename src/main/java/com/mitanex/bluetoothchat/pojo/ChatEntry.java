/*
 * Holds one chat message: the receiving and sending device names and addresses, the send time in
 * milliseconds, the text and an isMine flag. Callers read and write the fields through plain
 * setters and getters. getTimeString passes the stored time to
 * BluetoothChatConstants.getFormattedDate for a display label.
 */
package com.mitanex.bluetoothchat.pojo;

import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

/**
 * Chat Entry related Pojo and its related operations
 */

public class ChatEntry {
    private String toDeviceName;
    private String toDeviceAddress;
    private String fromDeviceName;
    private String fromDeviceAddress;
    /**
     * Milliseconds since the epoch, the form getFormattedDate passes to Calendar.setTimeInMillis.
     */
    private long chatTimestamp;
    private String chatMessage;
    private boolean isMine;

    /**
     * The parameter order puts each address before its name, the reverse of the field order above,
     * so callers must pass address, name, address, name.
     */
    public ChatEntry(String toDeviceAddress, String toDeviceName, String fromDeviceAddress, String fromDeviceName, long chatTimestamp, String chatMessage, boolean isMine){
        this.toDeviceName = toDeviceName;
        this.toDeviceAddress = toDeviceAddress;
        this.fromDeviceName = fromDeviceName;
        this.fromDeviceAddress = fromDeviceAddress;
        this.chatTimestamp = chatTimestamp;
        this.chatMessage = chatMessage;
        this.isMine = isMine;
    }

    public void setToDeviceAddress(String toDeviceAddress) {
        this.toDeviceAddress = toDeviceAddress;
    }

    public void setToDeviceName(String toDeviceName) {
        this.toDeviceName = toDeviceName;
    }

    public void setFromDeviceAddress(String fromDeviceAddress) {
        this.fromDeviceAddress = fromDeviceAddress;
    }

    public void setFromDeviceName(String fromDeviceName) {
        this.fromDeviceName = fromDeviceName;
    }

    public void setChatTimestamp(long chatTimestamp) {
        this.chatTimestamp = chatTimestamp;
    }

    public void setChatMessage(String chatMessage) {
        this.chatMessage = chatMessage;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }


    public String getToDeviceAddress() {
        return toDeviceAddress;
    }

    public String getToDeviceName() {
        return toDeviceName;
    }

    public String getFromDeviceAddress() {
        return fromDeviceAddress;
    }

    public String getFromDeviceName() {
        return fromDeviceName;
    }

    public long getChatTimestamp() {
        return chatTimestamp;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public boolean isMine() {
        return isMine;
    }

    /**
     * Computed on every call against the current clock, so one entry's label moves from a bare
     * time to "Yday" to a full date as days pass.
     */
    public String getTimeString(){
        return BluetoothChatConstants.getFormattedDate(chatTimestamp);
    }

    /**
     * Always false in this class, so every ChatEntry counts as a text message.
     */
    public boolean isImage(){
        return false;
    }
}
