/*
 * An int wrapper used as a record key. The value never changes after construction, and equality
 * and hash follow it, so equal ids find the same Hashtable entry.
 */
package unnamed;

public final class RecordId
{
    private int value;

    public RecordId( int value )
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }

    @Override
    public final boolean equals( Object o )
    {
        return o != null && o instanceof RecordId && value == ( (RecordId) o ).value;
    }

    @Override
    public final int hashCode()
    {
        return value;
    }

    @Override
    public final String toString()
    {
        return "" + value;
    }
}
