/*
 * Manages a record store whose header record holds fixed header bytes: a version byte at offset 4,
 * a kind byte at 5, and then a text info string parsed into a ParamMap. open either writes a fresh
 * header into an empty store or loads the existing one. Public record ids are store ids minus
 * baseOffset, so the header stays out of view. Records read or added are cached by RecordId. flush
 * writes the header back when the info text changed or dirty is set, and close flushes and then
 * closes the store. Subclasses can override initialize, load, toBlockIndex, onVersionChanged and
 * getDefaultBlockSize.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class RecordStoreCore
{
    /**
     * Template copied into each fresh header. Byte 4 is the version, and load checks only the
     * first four bytes.
     */
    private static byte[] HEADER = new byte[]{ 127, 114, 115, 109, 6, 1, 0, 0, 0, 0, 0, 0 };
    private static int HEADER_LENGTH = HEADER.length;
    /**
     * After open, this is the header's store id for a fresh store, or header byte 5 for a loaded
     * one.
     */
    protected int baseOffset;
    protected int nextRecordId;
    /**
     * Store id of the header record. load always reads it from id 1.
     */
    private int blockOffset;
    private RecordStore file;
    private ParamMap infoBlock;
    private String infoText;
    private RecordFormat format;
    /**
     * Null until open and after close, so the record methods need an open store.
     */
    protected Hashtable cache = null;
    protected byte[] block = null;
    protected int accessMode = 1;
    /**
     * Current header version. open upgrades anything below 6.
     */
    private byte version = 6;
    private String name;
    private RecordStoreAccess storage;
    /**
     * Set when the header must be rewritten; flush clears it after writing.
     */
    protected boolean dirty;

    public RecordStoreCore( RecordStoreAccess storage, String name )
    {
        this.name = name;
        this.storage = storage;
        dirty = false;
    }

    protected final int addBlock( byte[] data, int length )
    {
        return file.addRecord( data, length );
    }

    public RecordId addRecord( byte[] data )
    {
        int length = data.length;
        // For example, with the header at id 1 and baseOffset 1, a new store record 2 becomes
        // RecordId 1.
        int id = file.addRecord( data, length );
        RecordId recordId = new RecordId( id - baseOffset );
        cacheRecord( recordId, data );
        return recordId;
    }

    public Enumeration enumerate( RecordComparator comparator )
    {
        Enumeration enumeration;

        // Any other comparator goes through the store enumeration, and ids at or below baseOffset
        // are filtered out so the header is never returned.
        if( comparator instanceof IdentityComparator )
        {
            enumeration = new StoreEnumeration( this );
        }
        else
        {
            RecordEnumeration records = file.enumerateRecords( comparator );
            enumeration = new FilteredRecordEnumeration( records, baseOffset );
        }

        return enumeration;
    }

    protected void invalidate()
    {
        // -1 marks the next id as unknown until it is set again.
        nextRecordId = -1;
    }

    protected void onVersionChanged( byte version )
    {
    }

    protected final void writeBlockAt( int index, byte[] data, int length ) throws RecordStoreException
    {
        file.setRecord( index, data, length );
    }

    protected final void cacheRecord( RecordId id, byte[] data )
    {
        try
        {
            cache.put( id, data );
        }
        catch( OutOfMemoryError e )
        {
            cache = null;
            cache = new Hashtable();
            System.out.println( "Cleared RSM cache on OutOfMemory" );
            cache.put( id, data );
        }
    }

    public final void open( RecordFormat format )
    {
        // invalidate runs before the store is opened. The header is set up before the cache
        // exists.
        invalidate();
        this.format = format;
        file = storage.openStore( name );

        // When the store is empty (its next record id is 1), a fresh header is written and its index
        // becomes baseOffset.
        if( file.getNextRecordId() == 1 )
        {
            baseOffset = initialize();
            nextRecordId = 1;
        }
        else
        {
            baseOffset = load();
        }

        cache = new Hashtable();

        // Upgrades one version at a time, calling the hook with the old version each time. For
        // example, version 3 calls it with 3, 4 and 5 and ends at 6, with the header marked dirty.
        while( version < 6 )
        {
            onVersionChanged( version );
            block[ 4 ] = ++version;
            dirty = true;
        }
    }

    protected final byte[] readBlock( int index ) throws InvalidRecordException
    {
        return file.getRecord( index );
    }

    public byte[] getRecord( RecordId id ) throws InvalidRecordException
    {
        // Cache first. On a miss, the store record is read through toBlockIndex and cached.
        byte[] data = (byte[]) cache.get( id );

        if( data == null )
        {
            int blockIndex = toBlockIndex( id );
            data = file.getRecord( blockIndex );
            cacheRecord( id, data );
        }

        return data;
    }

    protected int getHeaderSize()
    {
        return 0;
    }

    protected int toBlockIndex( RecordId id )
    {
        // For example, id 3 with baseOffset 1 maps to store record 4.
        return id.getValue() + baseOffset;
    }

    protected final void removeBlock( int index ) throws RecordStoreException
    {
        file.deleteRecord( index );
    }

    protected int initialize()
    {
        block = new byte[ HEADER_LENGTH ];
        // The header is marked dirty, so the next flush writes it.
        dirty = true;

        for( int i = 0; i < HEADER_LENGTH; i++ )
        {
            block[ i ] = HEADER[ i ];
        }

        infoText = "";
        infoBlock = new ParamMap( infoText );
        byte[] buf = block;
        int size = getDefaultBlockSize();

        // A size of 0 means no padding. The default 200 gives a 200-byte record with the 12 header
        // bytes followed by zeros.
        if( size != 0 )
        {
            buf = new byte[ Math.max( size, block.length ) ];
            System.arraycopy( block, 0, buf, 0, block.length );
        }

        blockOffset = file.addRecord( buf, buf.length );
        return blockOffset;
    }

    protected final int getBlockSize( int index )
    {
        return file.getRecordSize( index );
    }

    protected int load()
    {
        infoText = "";
        blockOffset = 1;
        boolean invalid;
        byte[] data;

        try
        {
            data = file.getRecord( blockOffset );
            invalid = false;

            try
            {
                for( int i = 0; i < 4; i++ )
                {
                    if( data[ i ] != HEADER[ i ] )
                    {
                        invalid = true;
                        break;
                    }
                }
            }
            catch( Exception e )
            {
                invalid = true;
            }
        }
        catch( InvalidRecordException ex )
        {
            data = null;
            invalid = true;
        }

        byte kind = 0;

        if( invalid )
        {
            block = null;
        }
        else
        {
            kind = data[ 5 ];
            block = data;
            version = data[ 4 ];

            // A version 1 header is bumped to 2 without reading its info text. The version field
            // keeps 1, so open's loop still calls onVersionChanged from 1.
            if( data[ 4 ] == 1 )
            {
                data[ 4 ] = 2;
                dirty = true;
            }
            else
            {
                int length;
                // Strips the zero padding without going into the header. For example, a 200-byte
                // record with 3 text bytes after the header gives length 15.
                for( length = data.length; data[ length - 1 ] == 0 && length > HEADER_LENGTH; length-- )
                {
                }

                if( length > HEADER_LENGTH )
                {
                    infoText = new String( data, HEADER_LENGTH, length - HEADER_LENGTH );
                }
            }
        }

        infoBlock = new ParamMap( infoText );
        // Returns header byte 5, which open uses as baseOffset.
        return kind;
    }

    public void flush() throws RecordStoreException
    {
        if( block != null )
        {
            String text = infoBlock.toString();

            // When the ParamMap text has changed, the header is rebuilt as the header bytes
            // followed by the new text and marked dirty.
            if( !text.equals( infoText ) )
            {
                dirty = true;
                byte[] bytes = text.getBytes();
                byte[] newBlock = new byte[ HEADER.length + bytes.length ];
                System.arraycopy( block, 0, newBlock, 0, HEADER_LENGTH );
                System.arraycopy( bytes, 0, newBlock, HEADER_LENGTH, bytes.length );
                block = newBlock;
                infoText = text;
            }

            if( dirty )
            {
                if( block[ 6 ] == 0 && this instanceof ChainedRecordStore )
                {
                    System.out.println( "**** WARNING recsPerBlockZero " + name );
                }

                byte[] blk = block;
                int length = block.length;
                int size = file.getRecordSize( blockOffset );

                // Pads up to the existing record size so the header record never shrinks. For
                // example, a 30-byte header in a 200-byte record is written as 200 bytes.
                if( length < size )
                {
                    blk = new byte[ size ];
                    System.arraycopy( block, 0, blk, 0, length );
                }

                file.setRecord( blockOffset, blk, blk.length );
                dirty = false;
            }
        }
    }

    public int getNumRecords()
    {
        // Store records minus baseOffset. For example, 5 records with baseOffset 1 gives 4.
        return file.getNumRecords() - baseOffset;
    }

    public int getNextRecordId()
    {
        return file.getNextRecordId();
    }

    protected final RecordFormat getFormat()
    {
        return format;
    }

    public final void close()
    {
        if( file != null )
        {
            // Failures from flush and closing are ignored, so file is always dropped. cache is
            // cleared even when no store was open.
            try
            {
                flush();
            }
            catch( Exception e )
            {
            }

            try
            {
                file.closeRecordStore();
            }
            catch( Exception e )
            {
            }

            file = null;
        }

        cache = null;
    }

    /**
     * Deletes the store, so the next open starts it empty. A store that does not exist yet is
     * left as it is.
     */
    public final void reset() throws RecordStoreException
    {
        try
        {
            storage.deleteStore( name );
        }
        catch( RecordStoreNotFoundException e )
        {
        }
    }

    public final ParamMap getInfo()
    {
        return infoBlock;
    }

    public final void setReadOnly()
    {
        accessMode = 2;
    }

    protected int getDefaultBlockSize()
    {
        // Padding size for a fresh header record, which subclasses may override.
        return 200;
    }
}
