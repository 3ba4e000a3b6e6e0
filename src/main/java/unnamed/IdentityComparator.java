/*
 * Reports every pair of records as equal, so it imposes no ordering of its own.
 */
package unnamed;

/**
 * Asks for records in store order: stores test for this type and walk their records unsorted.
 */
public final class IdentityComparator implements RecordComparator
{
  @Override
  public final int compare(byte[] left, byte[] right)
  {
    return 0;
  }
}
