/*
 * Converts records between form items and a byte layout whose fields are separated by byte 124:
 * text as UTF-8, dates as 8 bytes, choices as a 1- or 4-byte bitmask. A template array installed
 * by replaceFields decides each slot's type. setField and getValue convert input for a slot,
 * fieldSpan locates a slot's bytes, and serialize writes items back. parseFields reads
 * tab-separated lines into new template copies. replaceFields must run first, since fields starts
 * null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class RecordFormat {
    /**
     * Used in place of null data, so fieldSpan and loadFields read a missing record as zero bytes
     * and every field gets an empty span.
     */
    private static byte[] EMPTY = new byte[] {};

    /**
     * Template items, one per slot, whose types choose how each slot is encoded, decoded and
     * copied.
     */
    private FormItem[] fields;
    /**
     * Number of templates; getFields and parseFields size their results by it.
     */
    private int fieldCount;

    /**
     * Converts value, a byte array or anything with toString, to the type of the template at slot
     * and stores it in dest, or in a fresh copyField copy when dest is null. Returns the item
     * written, or null when the template type is unhandled or anything throws, including a null
     * value.
     */
    private FormItem setField(Object value, int slot, FormItem dest) {
        FormItem target = fields[slot];
        try {
            String text = null;
            byte[] dataBytes = null;
            if (value instanceof byte[]) {
                dataBytes = (byte[]) value;
            } else {
                text = value.toString();
            }
            if (target instanceof EditItem) {
                EditItem editTarget = (EditItem) target;
                if (dataBytes != null) {
                    text = decodeUtf8(dataBytes);
                }
                // Edit text is cut to the template's column count, e.g. 12 characters into 8
                // columns keeps the first 8.
                if (text.length() > editTarget.getColumns()) {
                    text = text.substring(0, editTarget.getColumns());
                }
                // Inside the EditItem branch, a TextFieldItem template is filled through
                // TextFieldItem's own setText.
                if (target instanceof TextFieldItem) {
                    TextFieldItem textTarget = (TextFieldItem) (dest == null ? copyField(slot)
                            : dest);
                    textTarget.setText(text);
                    dest = textTarget;
                } else {
                    EditItem editDest = (EditItem) (dest == null ? copyField(slot)
                            : dest);
                    editDest.setText(text);
                    dest = editDest;
                }
            } else if (target instanceof EditField) {
                EditField editTarget = (EditField) target;
                if (dataBytes != null) {
                    text = decodeUtf8(dataBytes);
                }
                // EditField text is cut at getMaxChars.
                if (text.length() > editTarget.getMaxChars()) {
                    text = text.substring(0, editTarget.getMaxChars());
                }
                EditField editDest = (EditField) (dest == null ? copyField(slot)
                        : dest);
                editDest.setText(text);
                dest = editDest;
            } else if (target instanceof TextItem) {
                if (dataBytes != null) {
                    text = decodeUtf8(dataBytes);
                }
                TextItem textDest = (TextItem) (dest == null ? copyField(slot)
                        : dest);
                textDest.setText(text);
                dest = textDest;
            } else if (target instanceof DateTimeItem) {
                DateTimeItem dateDest = (DateTimeItem) (dest == null ? copyField(slot) : dest);
                // Empty input leaves the destination's date as it was; text goes through
                // parseDate, and bytes through reverseBytes and readLong, mirroring writeField.
                if ((dataBytes != null && dataBytes.length > 0)
                        || (text != null && text.length() > 0)) {
                    if (text != null) {
                        dateDest.setDate(LicenceManager.parseDate(text));
                    } else {
                        LicenceManager.reverseBytes(dataBytes);
                        long millis = LicenceManager.readLong(dataBytes, 0,
                                dataBytes.length);
                        dateDest.setDate(new Date(millis));
                    }
                }
                dest = dateDest;
            } else if (target instanceof Choice) {
                Choice choiceTarget = (Choice) target;
                boolean[] selections = new boolean[choiceTarget.getCount()];
                boolean matched = matchFlags(text, dataBytes, choiceTarget,
                        selections);
                Choice choiceDest = (Choice) (dest == null ? copyField(slot)
                        : dest);
                // When neither text nor bits selected anything, the template's current selection
                // is copied instead, so an empty field keeps the template's choices.
                if (!matched)
                    choiceTarget.getSelected(selections);
                choiceDest.setSelected(selections);
                dest = choiceDest;
            } else {
                // Types without a branch here, such as SliderItem, yield null even though
                // copyField can build them.
                dest = null;
            }
        } catch (Exception ex) {
            dest = null;
        }
        return dest;
    }

    /**
     * Decodes like setField but returns a value instead of filling an item: a String for text
     * kinds, a Date for dates (Date(0) when empty), a boolean[] for choices, and null for other
     * types or on any exception.
     */
    private Object getValue(Object raw, int slot) {
        FormItem target = fields[slot];
        String text = null;
        byte[] dataBytes = null;
        try {
            if (raw instanceof byte[]) {
                dataBytes = (byte[]) raw;
            } else {
                text = raw.toString();
            }
            if (target instanceof EditItem) {
                EditItem editTarget = (EditItem) target;
                if (dataBytes != null) {
                    text = decodeUtf8(dataBytes);
                }
                // Only over-long edit text returns here; shorter text falls through to the final
                // return.
                if (text.length() > editTarget.getColumns()) {
                    return text.substring(0, editTarget.getColumns());
                }
            } else if (target instanceof EditField) {
                EditField editTarget = (EditField) target;
                if (dataBytes != null) {
                    text = decodeUtf8(dataBytes);
                }
                if (text.length() > editTarget.getMaxChars()) {
                    return text.substring(0, editTarget.getMaxChars());
                }
            } else if (target instanceof TextItem) {
                if (dataBytes != null) {
                    return decodeUtf8(dataBytes);
                }
                return text;
            } else if (target instanceof DateTimeItem) {
                if ((dataBytes != null && dataBytes.length > 0)
                        || (text != null && text.length() > 0)) {
                    if (text != null) {
                        return LicenceManager.parseDate(text);
                    } else {
                        LicenceManager.reverseBytes(dataBytes);
                        long millis = LicenceManager.readLong(dataBytes, 0,
                                dataBytes.length);
                        return new Date(millis);
                    }
                }
                return new Date(0);
            } else if (target instanceof Choice) {
                Choice choiceTarget = (Choice) target;
                boolean[] selections = new boolean[choiceTarget.getCount()];
                if (!matchFlags(text, dataBytes, choiceTarget, selections)) {
                    // Unmatched input selects the default option; a negative default index throws,
                    // and the catch returns null.
                    selections[choiceTarget.getDefaultIndex()] = true;
                }
                return selections;
            } else {
                return null;
            }
            return text;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes as UTF-8, falling back to the platform charset if UTF-8 is reported unsupported.
     */
    private static String decodeUtf8(byte[] bytes) {
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            text = new String(bytes);
        }
        return text;
    }

    /**
     * Writes one field without its separator. A date field without a date writes nothing.
     */
    private static void writeField(FormItem item, ByteArrayOutputStream target)
            throws IOException {
        if (item instanceof DateTimeItem) {
            Date date = ((DateTimeItem) item).getDate();
            // The milliseconds in 8 bytes, most significant first, as setField reads them back.
            if (date != null) {
                byte[] bytes = new byte[8];
                LicenceManager.writeLong(date.getTime(), bytes, 0, 8);
                LicenceManager.reverseBytes(bytes);
                target.write(bytes);
            }
        } else if (item instanceof Choice) {
            Choice choiceItem = (Choice) item;
            int optionCount = choiceItem.getCount();
            boolean[] chosen = new boolean[optionCount];
            choiceItem.getSelected(chosen);
            // Bit i of the mask is set when option i is chosen.
            int mask = 0;
            for (int i = 0; i < optionCount; i++) {
                if (chosen[i])
                    mask |= 1 << i;
            }
            // Up to 8 options fit one byte; more options use four bytes, most significant first,
            // with the top two bits of the first byte set, which matchFlags and fieldSpan test
            // for. E.g. 10 options with 0 and 9 chosen write C0 00 02 01.
            if (optionCount < 9) {
                target.write(mask & 255);
            } else {
                for (int shift = 24; shift >= 0; shift -= 8) {
                    byte part = (byte) (mask >>> shift);
                    if (shift == 24) {
                        part = (byte) (part | 192);
                    }
                    target.write(part & 255);
                }
            }
        } else {
            // Other items are written as UTF-8 text: the edit item's value, the other items' text,
            // or toString for unknown types; null text writes no bytes.
            String text;
            if (item instanceof EditItem) {
                text = ((EditItem) item).getValue();
            } else if (item instanceof EditField) {
                text = ((EditField) item).getText();
            } else if (item instanceof TextItem) {
                text = ((TextItem) item).getText();
            } else if (item instanceof DateTimeItem) {
                text = "";
            } else if (item instanceof Choice) {
                Choice choiceItem = (Choice) item;
                int defaultIndex = choiceItem.getDefaultIndex();
                if (defaultIndex >= 0) {
                    text = choiceItem.getItem(defaultIndex);
                } else {
                    text = "";
                }
            } else {
                text = item.toString();
            }
            if (text == null)
                text = "";
            target.write(encodeUtf8(text));
        }
    }

    /**
     * Fills selections from either source and reports whether anything was selected; the bytes are
     * read as a bitmask, e.g. 0x05 over 3 options selects options 0 and 2.
     */
    private static boolean matchFlags(String text, byte[] dataBytes,
            Choice choiceTarget, boolean[] selections) {
        int optionCount = choiceTarget.getCount();
        boolean matched = false;

        // Text selects only the first option whose label equals it when case is ignored.
        if (text != null && text.length() > 0) {
            String lower = text.toLowerCase();
            for (int i = 0; i < optionCount; i++) {
                if (lower.equals(choiceTarget.getItem(i).toLowerCase())) {
                    selections[i] = true;
                    matched = true;
                    break;
                }
            }
        }

        if (dataBytes != null && dataBytes.length > 0) {
            int mask = dataBytes[0];
            // Long form: removes the marker bits and folds in the next three bytes; data shorter
            // than four bytes throws, which setField and getValue both catch.
            if ((mask & 192) == 192) {
                mask -= 192;
                for (int j = 1; j < 4; j++) {
                    mask = (mask << 8) + (dataBytes[j] & 255);
                }
            }
            // Only bits below the option count are read; higher bits are ignored.
            for (int i = 0; i < optionCount; i++) {
                if ((1 << i & mask) != 0) {
                    selections[i] = true;
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * Counterpart of decodeUtf8 for writing, with the same fallback.
     */
    private static byte[] encodeUtf8(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = text.getBytes();
        }
        return bytes;
    }

    /**
     * Copies one slot's bytes, taking the start from the low 16 bits and the end from the high
     * bits of fieldSpan's result; an empty span gives a zero-length array.
     */
    private byte[] fieldBytes(byte[] data, int slot) {
        int offsets = fieldSpan(data, slot);
        int start = 65535 & offsets;
        int end = offsets >>> 16;
        byte[] result = new byte[end - start];
        if (result.length > 0) {
            System.arraycopy(data, start, result, 0, result.length);
        }
        return result;
    }

    /**
     * Walks slots 0 to slot, each starting one byte past the previous field's end, and returns
     * (end << 16) + start for the last one; the packing holds only offsets below 65536. E.g. text,
     * a 3-option choice and text over 'a','b','|',0x05,'|','c','d': slot 2 starts at 5 and ends at
     * 7, giving (7 << 16) + 5.
     */
    public final int fieldSpan(byte[] data, int slot) {
        if (data == null)
            data = EMPTY;
        int pos = -1;
        int start = 0;
        int end = 0;
        for (int i = 0; i <= slot; i++) {
            boolean moveLeft = false;
            start = pos + 1;
            FormItem item = fields[i];
            if (item instanceof DateTimeItem) {
                // A date is empty when it starts at the end or at a separator; otherwise its 8
                // bytes are skipped whole, since they can include the value 124.
                if (start >= data.length || data[start] == 124) {
                    end = start;
                } else {
                    end = start + 8;
                }
            } else if (item instanceof Choice) {
                if (start >= data.length || (data[start] & 192) != 192) {
                    end = start;
                    // Short-form choice: moveLeft forces the scan past the mask byte before it
                    // looks for a separator, so a mask equal to 124 is not read as one.
                    moveLeft = true;
                } else {
                    end = start + 4;
                }
            } else {
                // Text fields run up to the next separator or the end of data.
                end = start;
            }
            while (moveLeft || (end < data.length && data[end] != 124)) {
                moveLeft = false;
                end++;
            }
            // If a fixed width ran past the data, the field collapses to an empty span at its
            // start.
            pos = end > data.length ? start : end;
        }
        return (pos << 16) + start;
    }

    /**
     * Fills each item in target, in place, from the matching slot of raw. Null raw gives every
     * slot empty input, so text becomes empty, dates stay as they were and choices take the
     * template's selection. A null element gets a fresh copy that is then discarded.
     */
    public final void loadFields(byte[] raw, FormItem[] target) {
        if (raw == null)
            raw = EMPTY;
        for (int pos = 0; pos < target.length; pos++) {
            // Loops over target.length, not fieldCount, so target must not be longer than the
            // template array.
            setField(fieldBytes(raw, pos), pos, target[pos]);
        }
    }

    /**
     * Writes each item with byte 124 between items and none at either end, e.g. text items "a" and
     * "b" give "a|b"; any failure is rethrown undeclared, naming the item's index.
     */
    public byte[] serialize(FormItem[] items) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int pos = 0; pos < items.length; pos++) {
            try {
                if (pos > 0) {
                    stream.write(124);
                }
                writeField(items[pos], stream);
            } catch (Exception ex) {
                throw sneakyThrow(new Exception("failed to process item " + pos
                        + ", exception: " + ex));
            }
        }
        byte[] result = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException ignore) {
        }
        return result;
    }

    /**
     * Returns new items built from every template by copyField; unhandled types come back null.
     */
    public final FormItem[] getFields() {
        FormItem[] result = new FormItem[fieldCount];
        for (int pos = 0; pos < fieldCount; pos++) {
            result[pos] = copyField(pos);
        }
        return result;
    }

    /**
     * Parses one tab-separated line into new items, one per template; missing columns read as
     * empty strings, and extra columns are ignored.
     */
    public final FormItem[] parseFields(String line) {
        FormItem[] result = new FormItem[fieldCount];
        DelimitedList parser = new DelimitedList(line, '\t');
        for (int pos = 0; pos < fieldCount; pos++) {
            String entry = null;
            try {
                if (pos < parser.size()) {
                    entry = (String) parser.elementAt(pos);
                } else {
                    entry = "";
                }
                result[pos] = setField(entry, pos, null);
            } catch (RuntimeException ex) {
                line = line.replace('\t', ' ');
                throw sneakyThrow(new Exception("Error (" + entry + ") in " + line + ", "
                        + ex));
            }
        }
        return result;
    }

    /**
     * Index of the first TextFieldItem template, or -1 when there is none.
     */
    public final int findKeyIndex() {
        for (int pos = 0; pos < fields.length; pos++) {
            if (fields[pos] instanceof TextFieldItem)
                return pos;
        }
        return -1;
    }

    /**
     * Builds a new item of the template's kind with its label and settings. Text kinds keep their
     * current text, a date keeps its mode but not its date, and a choice gets the options and
     * details but not the selection. Any other type gives null.
     */
    public final FormItem copyField(int pos) {
        FormItem source = fields[pos];
        FormItem result = null;
        if (source instanceof TextFieldItem) {
            TextFieldItem textSource = (TextFieldItem) source;
            result = new TextFieldItem(textSource.getLabel(), textSource
                    .getValue());
        } else if (source instanceof EditItem) {
            EditItem editSource = (EditItem) source;
            result = new EditItem(editSource.getLabel(), editSource.getValue(),
                    editSource.getColumns(), editSource.getRows());
        } else if (source instanceof EditField) {
            EditField field = (EditField) source;
            result = new EditField(field.getLabel(), field.getText(), field
                    .getMinChars(), field.getMaxChars());
        } else if (source instanceof TextItem) {
            TextItem textSource = (TextItem) source;
            result = new TextItem(textSource.getLabel(), textSource.getText());
        } else if (source instanceof DateTimeItem) {
            DateTimeItem dateSource = (DateTimeItem) source;
            result = new DateTimeItem(dateSource.getLabel(), dateSource
                    .getMode());
        } else if (source instanceof Choice) {
            Choice choiceSource = (Choice) source;
            // New choices use LicenceManager.startMode rather than a mode read from the template.
            result = new Choice(choiceSource.getLabel(), LicenceManager.startMode);
            for (int i = 0; i < choiceSource.getCount(); i++) {
                ((Choice) result).addChoice(choiceSource.getItem(i),
                        choiceSource.getDetail(i));
            }
        } else if (source instanceof SliderItem) {
            SliderItem sliderSource = (SliderItem) source;
            result = new SliderItem(sliderSource.getLabel(), sliderSource
                    .isInteractive(), sliderSource.getMax(), sliderSource
                    .getValue());
        }
        return result;
    }

    /**
     * For a slot whose template is a two-row EditItem (the isNumeric test), returns the text
     * parsed as an Integer, e.g. "42" gives 42; otherwise, or when parsing fails as for "4x",
     * returns the slot's raw bytes.
     */
    public final Object getNumericValue(byte[] data, int slot) {
        byte[] raw = fieldBytes(data, slot);
        Object result = null;
        try {
            FormItem item = fields[slot];
            if (item instanceof EditItem
                    && ((EditItem) item).getRows() == 2) {
                String text = (String) getValue(raw, slot);
                result = new Integer(Integer.parseInt(text));
            }
        } catch (Exception ex) {
        }
        if (result == null)
            result = raw;
        return result;
    }

    /**
     * Installs the templates; the array itself is kept, not copied, so later changes to it show
     * through here.
     */
    public final void replaceFields(FormItem[] source) {
        fields = source;
        fieldCount = source.length;
    }

    /**
     * The same two-row EditItem test that getNumericValue uses before parsing an Integer.
     */
    public final boolean isNumeric(int pos) {
        FormItem item = fields[pos];
        return item instanceof EditItem
                && ((EditItem) item).getRows() == 2;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked at run time, so the checked exception leaves
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
