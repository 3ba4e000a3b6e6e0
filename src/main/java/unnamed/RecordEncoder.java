/*
 * Produces the stored bytes for a given record id.
 */
package unnamed;

public interface RecordEncoder {
    byte[] getRecord(RecordId recordId);
}
