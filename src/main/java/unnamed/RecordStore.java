/*
 * Contract for a store of byte-array records addressed by int ids; in SqliteRecordStore, len is
 * how many leading bytes of data are kept.
 */
package unnamed;

public interface RecordStore 
{
  public int addRecord(byte[] data, int len);
  public RecordEnumeration enumerateRecords(RecordComparator comparator); 
  public void closeRecordStore();
  public void setRecord(int recordId, byte[] newData, int newLen) throws RecordStoreException;
  public byte[] getRecord(int recordId) throws InvalidRecordException;
  public int getNextRecordId();
  public void deleteRecord(int recordId) throws RecordStoreException;
  public int getNumRecords();
  public int getRecordSize(int recordId);
}
