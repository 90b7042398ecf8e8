package com.mitanex.bluetoothchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitanex.bluetoothchat.pojo.ChatEntry;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;

import java.util.ArrayList;

/**
 * SQLite store for two tables: one row per chat message, and one summary row per remote device
 * used for the chat list.
 */
public class ChatEntriesMetadataDataBaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "chatsManager";

    // Chat tables names
    private static final String TABLE_CHAT_ENTRIES = "chatentries";

    /**
     * Keyed by the remote device address, so a device has at most one metadata row.
     */
    private static final String TABLE_CHAT_METADATA = "chatmetadata";

    // Chat tables columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TO_DEVICE_ADDRESS = "todeviceaddress";
    private static final String KEY_TO_DEVICE_NAME = "todevicename";
    private static final String KEY_FROM_DEVICE_ADDRESS = "fromdeviceaddress";
    private static final String KEY_FROM_DEVICE_NAME = "fromdevicename";
    private static final String KEY_CHAT_MESSAGE = "chatmessage";
    private static final String KEY_CHAT_TIMESTAMP = "chattimestamp";
    private static final String KEY_IS_MINE = "ismine";

    private static final String KEY_LAST_CHAT_MESSAGE = "lastchatmessage";
    private static final String KEY_LAST_CHAT_TIMESTAMP = "lastchattimestamp";
    private static final String KEY_IS_CHAT_STATUS_ENABLED = "ischatenabled";

    /**
     * Schema version 1; raising it runs onUpgrade, which drops both tables and so deletes all
     * stored chats.
     */
    public ChatEntriesMetadataDataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here sets the cursor indexes used by getAllChatEntries: 1 to-address, 2
        // to-name, 3 from-address, 4 from-name, 5 message, 6 timestamp, 7 is-mine.
        String CREATE_CHAT_ENTRIES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_ENTRIES + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_TO_DEVICE_ADDRESS + " TEXT," +
                KEY_TO_DEVICE_NAME + " TEXT," +
                KEY_FROM_DEVICE_ADDRESS + " TEXT," +
                KEY_FROM_DEVICE_NAME + " TEXT," +
                KEY_CHAT_MESSAGE + " TEXT," +
                KEY_CHAT_TIMESTAMP + " INTEGER," +
                KEY_IS_MINE + " INTEGER" + ")";

        // Column 0 is id, which is never written by addChatMetadata, so it stays null; readers
        // start at index 1, the address.
        String CREATE_CHAT_METADATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_METADATA + "(" +
                KEY_ID + " INTEGER," +
                KEY_TO_DEVICE_ADDRESS + " TEXT PRIMARY KEY," +
                KEY_TO_DEVICE_NAME + " TEXT," +
                KEY_LAST_CHAT_MESSAGE + " TEXT," +
                KEY_LAST_CHAT_TIMESTAMP + " INTEGER," +
                KEY_IS_CHAT_STATUS_ENABLED + " INTEGER" + ")";

        db.execSQL(CREATE_CHAT_ENTRIES_TABLE);
        db.execSQL(CREATE_CHAT_METADATA_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_ENTRIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_METADATA);

        // Create tables again
        onCreate(db);

    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    /**
     * Add individual chat entry in Database with BT device address and name
     *
     * @param chatEntry
     */
    public void addChatEntry(ChatEntry chatEntry) {
        // Each call opens the database and closes it at the end, so the handle must not be kept
        // across calls.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TO_DEVICE_ADDRESS, chatEntry.getToDeviceAddress());
        values.put(KEY_TO_DEVICE_NAME, chatEntry.getToDeviceName());
        values.put(KEY_FROM_DEVICE_ADDRESS, chatEntry.getFromDeviceAddress());
        values.put(KEY_FROM_DEVICE_NAME, chatEntry.getFromDeviceName());
        values.put(KEY_CHAT_MESSAGE, chatEntry.getChatMessage());
        values.put(KEY_CHAT_TIMESTAMP, chatEntry.getChatTimestamp());
        // The boolean is stored as an integer 1 or 0, which the reader turns back into a boolean
        // by comparing with 1.
        values.put(KEY_IS_MINE, chatEntry.isMine());

        // Inserting Row
        db.insert(TABLE_CHAT_ENTRIES, null, values);
        db.close(); // Closing database connection
    }

    /**
     * To delete chat entry based on device address. If the device is not connected, one should be able to delete all the chat entries
     *
     * @param chatEntryAddress
     */
    public void deleteChatEntry(String chatEntryAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every message sent to the given address; with no matching rows nothing is
        // deleted.
        db.delete(TABLE_CHAT_ENTRIES, KEY_TO_DEVICE_ADDRESS + " = ?",
                new String[]{chatEntryAddress});
        db.close();
    }

    /**
     * To get all the chat entries based on toChatEntry device address
     *
     * @param chatEntryAddress
     */
    public ArrayList<ChatEntry> getAllChatEntries(String chatEntryAddress) {

        ArrayList<ChatEntry> chatEntryList = new ArrayList<ChatEntry>();

        // Oldest message first, so the list reads top to bottom in send order.
        String selectQuery = "SELECT  * FROM " + TABLE_CHAT_ENTRIES + " WHERE " + KEY_TO_DEVICE_ADDRESS + "=? ORDER BY " + KEY_CHAT_TIMESTAMP + " ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns an empty list when no row matches the address; the database is not closed here.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(chatEntryAddress)});

        if (cursor.moveToFirst()) {
            do {
                // toChatEntry, to chatEntry name, from chatEntry, from chatEntry name, chat timestamp, chat message, is it mine?
                ChatEntry chatEntry = new ChatEntry(cursor.getString(1), cursor.getString(2),cursor.getString(3), cursor.getString(4), Long.parseLong(cursor.getString(6)),cursor.getString(5),Integer.parseInt(cursor.getString(7))==1);
                chatEntryList.add(chatEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return chatEntryList;
    }


    /**
     * ChatMetadata
     */

    public void addChatMetadata(ChatMetadata chatMetadata) {
        // Plain insert: since the address is the primary key, a second insert for the same device
        // fails and the existing row is kept, so use updateChatMetadata for known devices.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TO_DEVICE_ADDRESS, chatMetadata.getToDeviceAddress());
        values.put(KEY_TO_DEVICE_NAME, chatMetadata.getToDeviceName());
        values.put(KEY_LAST_CHAT_MESSAGE, chatMetadata.getLastChatMessage());
        values.put(KEY_LAST_CHAT_TIMESTAMP, chatMetadata.getLastTimestamp());
        values.put(KEY_IS_CHAT_STATUS_ENABLED, chatMetadata.isChatStatusEnabled());

        // Inserting Row
        db.insert(TABLE_CHAT_METADATA, null, values);
        db.close(); // Closing database connection
    }

    /**
     * To delete chat metadata based on device address
     *
     * @param toDeviceAddress
     */
    public void deleteChatMetadata(String toDeviceAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_METADATA, KEY_TO_DEVICE_ADDRESS + " = ?",
                new String[]{toDeviceAddress});
        db.close();
    }

    /**
     * Updating a chat metadata
     */
    public int updateChatMetadata(ChatMetadata chatMetadata) {
        // Returns the number of rows changed, 0 when no row exists for the address, letting
        // callers fall back to addChatMetadata.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TO_DEVICE_ADDRESS, chatMetadata.getToDeviceAddress());
        values.put(KEY_TO_DEVICE_NAME, chatMetadata.getToDeviceName());
        values.put(KEY_LAST_CHAT_MESSAGE, chatMetadata.getLastChatMessage());
        values.put(KEY_LAST_CHAT_TIMESTAMP, chatMetadata.getLastTimestamp());
        values.put(KEY_IS_CHAT_STATUS_ENABLED, chatMetadata.isChatStatusEnabled());

        // updating row
        int rowsAffected = db.update(TABLE_CHAT_METADATA, values, KEY_TO_DEVICE_ADDRESS + " = ?",
                new String[]{chatMetadata.getToDeviceAddress()});
        db.close();
        return rowsAffected;
    }

    /**
     * To get all the chat metadata, latest last timestamp first
     *
     */
    public ArrayList<ChatMetadata> getAllChatMetadata() {

        ArrayList<ChatMetadata> chatMetadataList = new ArrayList<ChatMetadata>();

        // Newest conversation first, matching the order shown in the chat list.
        String selectQuery = "SELECT  * FROM " + TABLE_CHAT_METADATA + " ORDER BY " + KEY_LAST_CHAT_TIMESTAMP + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Indexes skip column 0 (id); a null timestamp or status column makes the parse
                // throw.
                ChatMetadata chatMetadata = new ChatMetadata(cursor.getString(1), cursor.getString(2), cursor.getString(3), Long.parseLong(cursor.getString(4)), Integer.parseInt(cursor.getString(5))==1);
                chatMetadataList.add(chatMetadata);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return chatMetadataList;
    }

    /**
     * Get ChatMetadata for a specific device
     * @param toDeviceAddress
     * @return the metadata, or null if there is none for this address
     */
    public ChatMetadata getChatMetadataFor(String toDeviceAddress) {

        ChatMetadata chatMetadata = null;

        String selectQuery = "SELECT  * FROM " + TABLE_CHAT_METADATA + " WHERE " + KEY_TO_DEVICE_ADDRESS + "=?";

        SQLiteDatabase db = this.getWritableDatabase();
        // At most one row can match because the address is the primary key.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(toDeviceAddress)});

        if (cursor.moveToFirst()) {
            chatMetadata = new ChatMetadata(cursor.getString(1),cursor.getString(2),cursor.getString(3),Long.parseLong(cursor.getString(4)),Integer.parseInt(cursor.getString(5))==1);
        }
        cursor.close();
        return chatMetadata;
    }



}
