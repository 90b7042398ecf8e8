/*
 * Checks the chat database's ordering and missing-row rules, and the date text shown beside chats.
 * Each test uses a fresh database from Robolectric's per-test application. Entries are read back
 * for one address oldest first, and metadata for all chats newest first. The date test builds
 * times at 15:05 relative to the real clock and compares the formatter's output for today,
 * yesterday and older days.
 */
package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitanex.bluetoothchat.db.ChatEntriesMetadataDataBaseHandler;
import com.mitanex.bluetoothchat.pojo.ChatEntry;
import com.mitanex.bluetoothchat.pojo.ChatMetadata;
import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The stored chats and the times shown beside them.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAndDateRulesTest {

    /**
     * Robolectric gives each test a new application, so this handler starts on an empty database
     * every time.
     */
    private final ChatEntriesMetadataDataBaseHandler db = new ChatEntriesMetadataDataBaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void entriesOfOneAddressComeOldestFirst() {
        // Entries are inserted out of time order and include one for another address, so the read
        // must both filter by A and sort by time: 100 first, then 300.
        db.addChatEntry(new ChatEntry("A", "a", "me", "Me", 300L, "third", true));
        db.addChatEntry(new ChatEntry("B", "b", "me", "Me", 200L, "other chat", true));
        db.addChatEntry(new ChatEntry("A", "a", "me", "Me", 100L, "first", false));

        ArrayList<ChatEntry> entries = db.getAllChatEntries("A");
        assertEquals(2, entries.size());
        assertEquals("first", entries.get(0).getChatMessage());
        assertEquals(false, entries.get(0).isMine());
        assertEquals("third", entries.get(1).getChatMessage());
    }

    @Test
    public void metadataComesNewestFirstAndUnknownAddressesGiveNothing() {
        db.addChatMetadata(new ChatMetadata("A", "a", "old", 100L, false));
        db.addChatMetadata(new ChatMetadata("B", "b", "new", 200L, true));

        ArrayList<ChatMetadata> all = db.getAllChatMetadata();
        // B was stored with time 200 and A with 100, so B comes first.
        assertEquals("B", all.get(0).getToDeviceAddress());
        assertEquals("A", all.get(1).getToDeviceAddress());
        // Updating an address that has no row changes 0 rows rather than inserting one, and
        // reading that address back gives null.
        assertEquals(0, db.updateChatMetadata(new ChatMetadata("C", "c", "none", 300L, false)));
        assertNull(db.getChatMetadataFor("C"));
    }

    private String formatted(Calendar time) {
        return BluetoothChatConstants.getFormattedDate(time.getTimeInMillis());
    }

    /**
     * Only the year, day of year, hour and minute are set; seconds and milliseconds keep the
     * current clock's values, which the expected strings do not show.
     */
    private Calendar at(int year, int dayOfYear) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.DAY_OF_YEAR, dayOfYear);
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 5);
        return time;
    }

    @Test
    public void dateIsTimeTodayYdayYesterdayAndFullDateOtherwise() {
        // The formatter reads the real clock; on 1 and 2 January the two cases of this year
        // before today do not exist.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int day = now.get(Calendar.DAY_OF_YEAR);

        // A time today shows only the 12-hour time.
        assertEquals("3:05 PM", formatted(at(year, day)));
        if (day > 2) {
            // A time yesterday adds the Yday prefix.
            assertEquals("Yday 3:05 PM", formatted(at(year, day - 1)));
            Calendar older = at(year, day - 2);
            // Older days show a two-digit day, month and year before the time; the expected text
            // is built from the same Calendar.
            assertEquals(String.format("%1$td/%1$tm/%1$ty 3:05 PM", older), formatted(older));
        }
        // The same day of the year one year back also takes the full date form.
        Calendar lastYear = at(year - 1, day);
        assertEquals(String.format("%1$td/%1$tm/%1$ty 3:05 PM", lastYear), formatted(lastYear));
    }
}
