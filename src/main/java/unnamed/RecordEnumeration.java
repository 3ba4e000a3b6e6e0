package unnamed;

/**
 * Walks record ids. hasNext moves to the next id, which nextRecordId then returns.
 */
public interface RecordEnumeration
{
  public boolean hasNext();
  public int nextRecordId() throws InvalidRecordException;
}
