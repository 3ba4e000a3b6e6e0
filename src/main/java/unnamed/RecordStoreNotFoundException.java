/*
 * Thrown when a store to delete cannot be probed or dropped.
 */
package unnamed;

public final class RecordStoreNotFoundException extends RecordStoreException
{
  public RecordStoreNotFoundException(String message) 
  {
    super(message);
  }
}
