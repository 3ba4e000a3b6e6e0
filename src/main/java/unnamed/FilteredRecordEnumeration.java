/*
 * Wraps a record enumeration, skipping store ids at or below a threshold and returning the rest
 * shifted down by it as RecordId objects. hasMoreElements does the advancing, so it must be called
 * before each nextElement, which only returns the id found last.
 */
package unnamed;

import java.util.Enumeration;

public final class FilteredRecordEnumeration implements Enumeration
{
    private RecordId current;
    private RecordEnumeration source;
    private int threshold;

    public FilteredRecordEnumeration( RecordEnumeration source, int threshold )
    {
        this.source = source;
        this.threshold = threshold;
    }

    @Override
    public final boolean hasMoreElements()
    {
        current = null;

        while( true )
        {
            boolean more = source.hasNext();
            if( !more )
            {
                return more;
            }

            try
            {
                int id = source.nextRecordId();
                if( id <= threshold )
                {
                    continue;
                }
                current = new RecordId( id - threshold );
            }
            catch( Exception e )
            {
                // Ids that cannot be read are skipped rather than ending the enumeration.
                continue;
            }

            return more;
        }
    }

    @Override
    public final Object nextElement()
    {
        return current;
    }
}
