/*
 * A single callback that compares two records given as raw byte arrays.
 */
package unnamed;

/**
 * Orders two records. 1 means left sorts after right; a negative value means it sorts before and
 * 0 that they tie.
 */
public interface RecordComparator
{
  public int compare(byte[] left, byte[] right);
}
