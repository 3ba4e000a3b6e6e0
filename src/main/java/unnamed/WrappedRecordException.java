/*
 * Unchecked wrapper whose only state is the store exception passed as its cause.
 */
package unnamed;

/**
 * Carries a store failure through code that may throw only unchecked exceptions.
 */
public final class WrappedRecordException extends RuntimeException
{
  public WrappedRecordException(Throwable cause)
  {
    super(cause);
  }
}
