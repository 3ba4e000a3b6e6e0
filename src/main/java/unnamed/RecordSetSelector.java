/*
 * The constructor stores its RecordIndex in a static field shared by all instances, so the index
 * from the latest constructed selector serves every selector. select(-1) restores the default
 * fields. Any other index must name a layout in that index, or an exception is thrown unchecked.
 */
package unnamed;

/**
 * Switches the active field layout between the default fields and layouts held in a shared
 * RecordIndex.
 */
public final class RecordSetSelector extends RecordFormat
{
    private static RecordIndex definitions;
    private byte currentIndex;
    private FormItem[] defaultFields;

    public RecordSetSelector( RecordIndex definitions, FormItem[] defaultFields )
    {
        RecordSetSelector.definitions = definitions;
        this.defaultFields = defaultFields;
        replaceFields( this.defaultFields );
    }

    public final void select( int index )
    {
        try
        {
            // The index is stored as a byte, so the lookup uses the truncated value. For example,
            // select(300) looks up 44, while the error message reports 300.
            currentIndex = (byte) index;

            if( index == -1 )
            {
                replaceFields( defaultFields );
            }
            else
            {
                FormItem[] fields = definitions.get( currentIndex );
                if( fields == null )
                {
                    throw new Exception( "Invalid recordDefinitionIndex " + index );
                }
                replaceFields( fields );
            }
        }
        catch( Throwable t )
        {
            throw rethrowUnchecked( t );
        }
    }

    @Override
    public final byte[] serialize( FormItem[] fields )
    {
        return super.serialize( fields );
    }

    /**
     * The generic cast is erased, so the caught throwable leaves select unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
