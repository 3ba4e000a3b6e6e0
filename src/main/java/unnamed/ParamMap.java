/*
 * Parses a ';'-separated list of key=value entries into a hashtable and prints it back in sorted
 * key order. The printed text is cached until put changes the map.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ParamMap {
    private String cachedString;
    private Hashtable map;

    public ParamMap(String raw) {
        this.map = new Hashtable();
        DelimitedList parts = new DelimitedList(raw, ';');
        for (int pos = 0; pos < parts.size(); pos++) {
            String entry = (String) parts.elementAt(pos);
            // Splits at the first '=', so values may contain '='; an entry without '=' makes
            // substring throw and is dropped, and a repeated key keeps its last value.
            if (entry.length() > 0) {
                try {
                    int separator = entry.indexOf('=');
                    this.map.put(entry.substring(0, separator), entry.substring(separator + 1));
                } catch (Exception ex) {
                    continue;
                }
            }
        }
    }

    public final String get(String key) {
        return (String) this.map.get(key);
    }

    public final String put(String key, String value) {
        this.cachedString = null;
        return (String) this.map.put(key, value);
    }

    @Override
    public final String toString() {
        if (this.cachedString == null) {
            StringBuffer buffer = new StringBuffer();
            Enumeration iterator = this.map.keys();
            Vector list = new Vector();
            while (iterator.hasMoreElements()) list.addElement(iterator.nextElement());
            // Keys go in the order sortVector returns; each pair is written as key=value followed
            // by ';', so non-empty output always ends with ';'.
            Vector sorted = LicenceManager.sortVector(list);
            Enumeration ordered = sorted.elements();
            while (ordered.hasMoreElements()) {
                String key = (String) ordered.nextElement();
                buffer.append(key + "=" + this.map.get(key) + ";");
            }
            this.cachedString = buffer.toString();
        }
        return this.cachedString;
    }
}
