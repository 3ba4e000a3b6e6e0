/*
 * Thrown when a store is used after its last close, or a query fails.
 */
package unnamed;

public final class RecordStoreNotOpenException extends RecordStoreException
{
  public RecordStoreNotOpenException(String message) 
  {
    super(message);
  }
}
