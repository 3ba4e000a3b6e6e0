/*
 * Keeps one shared table, in the static field, that maps the low 16 bits of a message number to
 * its text.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Message texts by number. The bits above 0xFFFF of a number are flags and do not take part in
 * the lookup.
 */
public final class Messages {
    public static Messages table;

    private final Hashtable texts = new Hashtable();

    public final void put(int id, String text) {
        // So 0x10005 and 5 store into the same slot, and the later put replaces the earlier text.
        texts.put(Integer.valueOf(id & 0xFFFF), text);
    }

    /**
     * Returns null for an unknown number or before a table is set.
     */
    public static String get(int id) {
        Messages current = table;
        return current == null ? null : (String) current.texts.get(Integer.valueOf(id & 0xFFFF));
    }
}
