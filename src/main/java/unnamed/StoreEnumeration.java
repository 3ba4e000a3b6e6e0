/*
 * Enumerates the record ids of a RecordStoreCore by trying getRecord on each id in turn and
 * treating any failure as a gap. The upper bound is read once at construction, so records added
 * later are not seen; with nextId 5 and record 2 deleted it yields 1, 3 and 4.
 */
package unnamed;

import java.util.Enumeration;

public final class StoreEnumeration implements Enumeration {
	private RecordId current;
	private RecordStoreCore store;
	private int index;
	private int nextId;

	public StoreEnumeration(RecordStoreCore storeCore) {
		this.store = storeCore;
		// Record ids start at 1.
		this.index = 1;
		this.nextId = storeCore.getNextRecordId();
	}

	/**
	 * This call moves the cursor. It probes ids from 1 up to, but not including, the next id taken
	 * at construction, and skips ids whose read throws. A second call without nextElement skips a
	 * record.
	 */
	@Override
	public final boolean hasMoreElements() {
		current = null;
		boolean ok = false;
		while (index < nextId) {
			try {
				// index moves on before the read, so an id that fails is never tried again.
				RecordId recordId = new RecordId(index++);
				store.getRecord(recordId);
				current = recordId;
				ok = true;
			} catch (InvalidRecordException ex) {
				// keep going.
			} catch (Exception ex) {
				// keep going.
			}
			if (ok)
				break;
		}
		return ok;
	}

	/**
	 * Returns the id found by the last hasMoreElements, or null if it found none.
	 */
	@Override
	public final Object nextElement() {
		return current;
	}
}
