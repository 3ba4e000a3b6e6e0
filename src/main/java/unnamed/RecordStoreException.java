/*
 * Checked base exception for record store failures; the subclasses narrow the kind.
 */
package unnamed;

public class RecordStoreException extends Exception 
{
  public RecordStoreException(String message) 
  {
    super(message);
  }
}
