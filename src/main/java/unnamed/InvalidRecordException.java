/*
 * Record store error for a record id that is missing or not changed.
 */
package unnamed;

public final class InvalidRecordException extends RecordStoreException
{
  public InvalidRecordException(String message) 
  {
    super(message);
  }  
}
