/*
 * Holds a list of byte-array records stored together in one Packet-encoded block. addRecord
 * appends a copy and returns its index, getRecord reads one back after a validity check, and
 * serialize writes the whole list through Packet. The byte[] constructor reads data through Packet
 * and takes its object as the list.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

public final class RecordBlock
{
    /**
     * Marker for a slot that checkRecord rejects. Equality is by Integer value, so any entry equal
     * to -2 counts.
     */
    private static final Object EMPTY = new Integer( -2 );
    private Vector records;

    public RecordBlock( int capacity )
    {
        records = new Vector( capacity );
    }

    /**
     * Any parse failure becomes a RecordStoreException with the original message.
     */
    public RecordBlock( byte[] data ) throws RecordStoreException
    {
        try
        {
            Packet packet = new Packet();
            packet.read( data );
            records = (Vector) packet.getObject();
        }
        catch( Exception e )
        {
            throw new RecordStoreException( e.getMessage() );
        }
    }

    private void checkRecord( int index )
    {
        try
        {
            if( index < records.size() )
            {
                Object entry = records.elementAt( index );

                // A null slot passes, because addRecord checks its new slot while it is still
                // null.
                if( entry == null || !entry.equals( EMPTY ) )
                {
                    return;
                }
            }

            // An out-of-range index or an EMPTY slot throws InvalidRecordException, passed on
            // unchecked.
            throw new InvalidRecordException( "Bad record " + index );
        }
        catch( Throwable t )
        {
            throw rethrowUnchecked( t );
        }
    }

    final int addRecord( byte[] data, int length )
    {
        records.addElement( null );
        int index = records.size() - 1;
        checkRecord( index );
        // Copies the first length bytes, so the caller may reuse its buffer. data must hold at
        // least length bytes.
        byte[] copy = new byte[ length ];
        int k = 0;
        int src = 0;

        while( k < length )
        {
            copy[ k ] = data[ src ];
            k++;
            src++;
        }

        records.setElementAt( copy, index );
        return index;
    }

    final byte[] serialize() throws RecordStoreException
    {
        try
        {
            Packet packet = new Packet();
            packet.write( (DataOutputStream) null );
            packet.setObject( records );
            return packet.toBytes();
        }
        catch( Exception e )
        {
            throw new RecordStoreException( e.getMessage() );
        }
    }

    final byte[] getRecord( int index )
    {
        checkRecord( index );
        return (byte[]) records.elementAt( index );
    }

    final int size()
    {
        return records.size();
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
