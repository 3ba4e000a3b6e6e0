/*
 * Exercises the app's record stores through a Robolectric-built QuickTimer activity and an
 * AndroidPlatform bound to it. Each test opens a store or a TimerSettings set by name, writes to
 * it, closes it, opens it again and reads back. Each test then deletes what it made, so the name
 * checks in the deletion test see only their own stores. openSet always builds its set on "Rules
 * ST" with the layout registered in the RecordIndex, so a reopened set reads with the same record
 * format.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.zenleza.android.qt.QuickTimer;

/**
 * The rules the app's stores rest on, over the app's own SQLite stores: a set's records packed
 * in chained blocks, read back sorted by key; recent times; deleting and listing stores.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordStoresTest {
    /**
     * get() hands back the activity without running onCreate, which is why the initializer below
     * sets AndroidPlatform.context itself.
     */
    private final QuickTimer activity = Robolectric.buildActivity(QuickTimer.class).get();
    private final AndroidPlatform platform = new AndroidPlatform(activity);
    {
        // Form items take their metrics from the context that the activity's onCreate sets.
        AndroidPlatform.context = activity;
    }
    // A set's layout: a numeric key field (as Interval's "Interval No."), text, a note and a date.
    private final FormItem[] layout = {new TextFieldItem("No.", ""),
            new EditItem("Description", "", 50, 0), new EditField("Note", "", 2, 40), new DateTimeItem("Due", 1)};
    private final RecordIndex definitions = new RecordIndex();
    /**
     * add returns the number under which the layout is registered; it is narrowed to a byte
     * because RecordSetting takes the version as one.
     */
    private final byte version = (byte) definitions.add("Entry", layout);

    /**
     * Each call builds a fresh selector and set on the same store name, so a reopened set holds
     * only what an earlier one wrote and closed.
     */
    private TimerSettings openSet() {
        RecordSetSelector format = new RecordSetSelector(definitions, layout);
        TimerSettings set = new TimerSettings(new RecordSetting(platform, "Rules ST", version), format, 999);
        set.open();
        return set;
    }

    @Test
    public void aSetKeepsRecordsWithTheirFieldsPastOneBlockAndEnumeratesThemByKey() throws Exception {
        List<Integer> keys = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            keys.add(i);
        }
        // The fixed seed scrambles the insertion order the same way on every run, so the sorted
        // read-back below must undo a known shuffle.
        Collections.shuffle(keys, new Random(3));
        TimerSettings set = openSet();
        for (int key : keys) {
            // parseFields takes one tab-separated value per layout field, in layout order: key,
            // description, note, date.
            set.addRecord(set.getFields(), set.getFields().parseFields(
                    key + "\tEntry " + key + " with a longer description\tnote " + key + "\t20240305"));
        }
        set.close();
        // 25 records at 10 a block: blocks outgrow their slots and chain on.
        SqliteRecordStore raw = SqliteRecordStore.openRecordStore(activity, "Rules ST");
        assertTrue(raw.getNumRecords() > 5);
        raw.closeRecordStore();

        TimerSettings reopened = openSet();
        RecordFormat format = reopened.getFields();
        FieldComparator byKey = new FieldComparator(format);
        // The comparator must order keys as numbers: under a plain text order "10" would come
        // before "2" and the check of read.get(1) would fail.
        byKey.setIndex(format.findKeyIndex());
        FormItem[] items = format.getFields();
        List<String> read = new ArrayList<>();
        for (Enumeration e = reopened.enumerate(byKey); e.hasMoreElements();) {
            // loadRecord refills the same items array on every pass, so each row is turned into a
            // string before the next record overwrites it.
            reopened.loadRecord(e.nextElement(), format, items);
            read.add(((EditItem) items[0]).getText() + ":" + ((EditItem) items[1]).getText() + ":"
                    + ((EditField) items[2]).getText() + ":" + ((DateTimeItem) items[3]).getDate().getTime());
        }
        reopened.close();
        // Deleting before the assertions means a failing check still leaves no store behind for
        // the other tests.
        platform.deleteStore("Rules ST");
        assertEquals(25, read.size());
        // The expected time comes from the same parser and string, so the check holds whatever
        // time zone parseDate applies.
        long due = LicenceManager.parseDate("20240305").getTime();
        for (int i = 1; i <= 25; i++) {
            assertEquals(i + ":Entry " + i + " with a longer description:note " + i + ":" + due, read.get(i - 1));
        }
    }

    @Test
    public void aSetKeepsTwelveRecentTimesMostRecentFirstAndItsSettings() throws Exception {
        TimerSettings set = openSet();
        set.saveValues(new int[] {0, 0, 90, 1, 50, 1, 2});
        // Fourteen times, 10 to 140, go in, two more than are kept. The second 30 then moves to
        // the front instead of appearing twice. So 10 and 20 are dropped as the oldest and the
        // list reads 30, 140 … 40.
        for (int seconds = 10; seconds <= 140; seconds += 10) {
            set.addRecent(seconds);
        }
        set.addRecent(30);
        set.close();

        TimerSettings reopened = openSet();
        List<Integer> recent = new ArrayList<>(reopened.loadRecent());
        int[] values = reopened.loadValues();
        reopened.close();
        platform.deleteStore("Rules ST");
        assertEquals(Arrays.asList(30, 140, 130, 120, 110, 100, 90, 80, 70, 60, 50, 40), recent);
        // Both sides go through Arrays.toString because assertEquals on two int arrays would
        // compare references.
        assertEquals(Arrays.toString(new int[] {0, 0, 90, 1, 50, 1, 2}), Arrays.toString(values));
    }

    @Test
    public void aDeletedStoreIsGoneFromTheListAndStartsEmptyWhenMadeAgain() throws Exception {
        for (String name : new String[] {"A RS", "B ST"}) {
            RecordStore store = platform.openStore(name);
            store.addRecord(new byte[] {1, 2, 3}, 3);
            store.closeRecordStore();
        }
        // Both names are listed whatever their suffix; names() sorts them, so the order listNames
        // gives doesn't matter.
        assertEquals(Arrays.asList("A RS", "B ST"), names());
        platform.deleteStore("A RS");
        assertEquals(Arrays.asList("B ST"), names());

        // Opening a deleted name makes a new, empty store rather than finding the old records.
        RecordStore again = platform.openStore("A RS");
        assertEquals(0, again.getNumRecords());
        again.closeRecordStore();
        assertEquals(Arrays.asList("A RS", "B ST"), names());
        platform.deleteStore("A RS");
        platform.deleteStore("B ST");
        assertEquals(0, names().size());
    }

    @Test
    public void aStoreOpenedTwiceStaysOpenTillItsSecondCloseAndGivesTheIdItsNextInsertTakes() throws Exception {
        // Two handles on one store: closing the first must not close the second.
        RecordStore first = platform.openStore("C RS");
        RecordStore second = platform.openStore("C RS");
        for (int i = 0; i < 3; i++) {
            first.addRecord(new byte[] {1}, 1);
        }
        // Ids run 1, 2, 3; deleting 3 still leaves 4 as the next id, so a deleted id is not handed
        // out again.
        first.deleteRecord(3);
        assertEquals(4, first.getNextRecordId());
        first.closeRecordStore();
        // The second handle still writes after the first closes and gets the id the first
        // reported.
        assertEquals(4, second.addRecord(new byte[] {2}, 1));
        second.closeRecordStore();
        platform.deleteStore("C RS");
    }

    private List<String> names() {
        // The list is copied and sorted so comparisons depend only on which stores exist.
        List<String> names = new ArrayList<>(Arrays.asList(platform.listNames()));
        Collections.sort(names);
        return names;
    }
}
