package unnamed;

public final class KeyDecoder extends CodeSupport
{
    private LicenseCheck source;

    public KeyDecoder( LicenseCheck source )
    {
        this.source = source;
    }

    /**
     * Position of c in digits, or -1 when it is absent.
     */
    private static int hexValue( char c )
    {
        int i;
        for( i = 0; i < digits.length; i++ )
        {
            if( digits[ i ] == c )
            {
                return i;
            }
        }
        return -1;
    }

    private String decodeChars( String prefix, char[] chars, String key, char[] keyChars )
    {
        StringBuffer buffer = new StringBuffer( chars.length / 2 );
        int base = hash( key ) + source.getSeed();
        int pos = prefix != null ? base + hash( prefix ) : base;
        int keyPos = 0;
        int k = 0;

        while( k < chars.length )
        {
            int low = hexValue( chars[ k ] );
            // The second character gives the high nibble and the first the low one. For example,
            // indices 3 and 1 give 1*16+3 = 19.
            int value = ( hexValue( chars[ k + 1 ] ) << 4 ) + low;
            int ch;
            // Subtracts the running position and the current key character, then adds 256 until
            // the result is not negative. For example, value 19, pos 100 and key char 50 give
            // -131, then 125.
            for( ch = value - pos - keyChars[ keyPos ]; ch < 0; ch += 256 )
            {
            }
            // pos accumulates the encoded values, so each decoded character depends on every pair
            // before it.
            pos += value;
            buffer.append( (char) ch );
            // Key characters cycle over six positions, so keyChars needs at least six entries.
            if( ++keyPos >= 6 )
            {
                keyPos = 0;
            }
            k += 2;
        }

        return buffer.toString();
    }

    /**
     * Compares over the length of chars. Any mismatch throws "Code Incorrect", passed on
     * unchecked.
     */
    private static void verify( char[] chars, char[] expected )
    {
        try
        {
            for( int i = 0; i < chars.length; i++ )
            {
                if( chars[ i ] != expected[ i ] )
                {
                    throw new Exception( "Code Incorrect" );
                }
            }
        }
        catch( Throwable t )
        {
            throw rethrowUnchecked( t );
        }
    }

    public final String decode( String prefix, String key, String code )
    {
        String replaced = normalize( code ).replace( ' ', 'h' );
        char[] chars = replaced.toCharArray();
        key.charAt( 0 );
        // The first character of the key is left out of all later steps.
        String keyBody = key.substring( 1 );
        char[] head1 = new char[ 2 ];
        char[] head2 = new char[ 2 ];
        // The body is everything after the four check characters. A code shorter than four
        // characters fails here with a negative array size.
        char[] body = new char[ replaced.length() - 2 - 2 ];

        // The first four characters hold two interleaved check pairs, the rest is the encoded body
        head1[ 0 ] = chars[ 0 ];
        head2[ 1 ] = chars[ 1 ];
        head1[ 1 ] = chars[ 2 ];
        head2[ 0 ] = chars[ 3 ];

        int i = 4;
        int j = 0;
        while( j < body.length )
        {
            body[ j ] = chars[ i ];
            j++;
            i++;
        }

        char[] keyChars = toKeyChars( keyBody );
        verify( pairCheck( keyBody, new String( body ) ), head1 );
        verify( bodyCheck( new String( body ) + new String( head1 ) ), head2 );

        String result = decodeChars( prefix, body, keyBody, keyChars );
        int length = result.length();

        while( true )
        {
            length--;
            if( result.charAt( length ) != '\u0080' )
            {
                return result;
            }
            result = result.substring( 0, length );
        }
    }

    /**
     * The generic cast is erased, so checked throwables pass through undeclared. The return type
     * lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
