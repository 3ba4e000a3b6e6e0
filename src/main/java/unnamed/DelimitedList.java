package unnamed;

import java.util.Vector;

/**
 * The fields of a string split at a delimiter. Empty fields are kept, so "a;;b" gives "a", "" and
 * "b", and an empty string gives one empty field.
 */
public final class DelimitedList extends Vector {

    public DelimitedList(String text, char delimiter) {
        int start = 0;
        int end;
        while ((end = text.indexOf(delimiter, start)) != -1) {
            addElement(text.substring(start, end));
            start = end + 1;
        }
        addElement(text.substring(start));
    }
}
