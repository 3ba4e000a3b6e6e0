/*
 * Orders raw records by one field, for sorting a record enumeration. setIndex picks the field.
 * Index -1 compares whole byte arrays. A field that format.isNumeric reports as numeric compares
 * values from getNumericValue. Any other field compares its bytes, located through
 * format.fieldSpan. Results are always -1, 0 or 1, and a null record sorts before any non-null
 * one.
 */
package unnamed;

public final class FieldComparator implements RecordComparator
{
    private int fieldIndex;
    private FormItem template;
    private RecordFormat format;

    public FieldComparator( RecordFormat format )
    {
        this.format = format;
    }

    @Override
    public final int compare( byte[] left, byte[] right )
    {
        int result;
        // Starts at 1 so that every "left is greater" path, including a null right record, returns
        // it.
        result = 1;

        if( left == null )
        {
            // Two nulls are equal, and a null left record sorts first.
            result = right == null ? 0 : -1;
        }
        else if( right == null )
        {
        }
        else if( template == null )
        {
            int off1;
            int off2;
            int len1;
            int len2;

            if( fieldIndex != -1 )
            {
                // The span holds the end offset in the upper 16 bits and the start in the lower
                // 16. For example, 0x000A0004 gives offset 4 and length 6.
                int span1 = format.fieldSpan( left, fieldIndex );
                int span2 = format.fieldSpan( right, fieldIndex );
                off1 = span1 & 0xffff;
                off2 = span2 & 0xffff;
                len1 = ( span1 >>> 16 ) - off1;
                len2 = ( span2 >>> 16 ) - off2;
            }
            else
            {
                len1 = left.length;
                len2 = right.length;
                off2 = 0;
                off1 = 0;
            }

            int min = Math.min( len1, len2 );

            for( int k = 0; k < min; k++ )
            {
                // Bytes are compared unsigned, so 0x80 sorts after 0x7F.
                int c1 = left[ k + off1 ] & 0xff;
                int c2 = right[ k + off2 ] & 0xff;

                if( c1 < c2 )
                {
                    return -1;
                }
                if( c1 > c2 )
                {
                    return result;
                }
            }

            // When the common prefix is equal, the shorter field sorts first.
            if( len1 < len2 )
            {
                return -1;
            }
            if( len1 > len2 )
            {
                return result;
            }

            result = 0;
        }
        else
        {
            Object v1 = format.getNumericValue( left, fieldIndex );
            Object v2 = format.getNumericValue( right, fieldIndex );
            int cmp;

            if( v1 instanceof Integer && v2 instanceof Integer )
            {
                int leftValue = (Integer) v1;
                int rightValue = (Integer) v2;

                if( leftValue < rightValue )
                {
                    cmp = -1;
                }
                else
                {
                    cmp = 0;
                }

                if( leftValue > rightValue )
                {
                    cmp = 1;
                }
            }
            else
            {
                // Values that are not both Integers compare by their string form, so "10" sorts
                // before "9".
                cmp = v1.toString().compareTo( v2.toString() );
            }

            if( cmp < 0 )
            {
                return -1;
            }

            if( cmp > 0 )
            {
                return result;
            }

            result = 0;
        }

        return result;
    }

    public final void setIndex( int index )
    {
        fieldIndex = index;
        template = null;

        if( index != -1 && format.isNumeric( index ) )
        {
            // compare only checks template for null, as a marker that the field is numeric, and
            // never reads its content.
            template = format.copyField( index );
        }
    }
}
