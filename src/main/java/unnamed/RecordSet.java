/*
 * Ties a record store to a RecordFormat and a record limit. Records are serialized by a format
 * before they are stored, and loaded back by id into items the caller supplies. open hands the
 * set's own format to the store, and close closes it.
 */
package unnamed;

import java.util.Enumeration;

public class RecordSet {
    private RecordStoreCore store;
    private RecordFormat fields;
    private int maxRecords;

    public RecordSet(RecordStoreCore storeCore, RecordFormat format, int max) {
        store = storeCore;
        fields = format;
        maxRecords = max;
    }

    public final int open() {
        store.open(fields);
        // The result is always 3, whatever store.open did.
        return 3;
    }

    /**
     * @return RecordId
     */
    public final Object addRecord(RecordFormat format, FormItem[] entry) {
        // The record count is compared against maxRecords. Reaching the limit throws an
        // undeclared checked Exception.
        int numRecords = store.getNumRecords();
        if (numRecords >= maxRecords)
            throw sneakyThrow(new Exception("A maximum of " + maxRecords
                    + " records is allowed."));
        // Serializes with the format passed in, which may differ from the set's own.
        byte[] data = format.serialize(entry);
        return store.addRecord(data);
    }

    public final Enumeration enumerate(RecordComparator comparator) {
        return store.enumerate(comparator);
    }

    public final void loadRecord(Object recordId, RecordFormat format,
            FormItem[] entry) throws InvalidRecordException {
        // recordId must be a RecordId; any other object makes this cast throw ClassCastException.
        byte[] data = store.getRecord((RecordId) recordId);
        format.loadFields(data, entry);
    }

    public void close() {
        store.close();
    }

    public final RecordFormat getFields() {
        return fields;
    }

    public final ParamMap getParams() {
        return store.getInfo();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
