/*
 * Opens an HTTP URL and follows 301, 302, 303 and 307 redirects, absolute or host-relative, until
 * it gets a non-redirect response. The listener sees each connection right after it opens, so it
 * can set the method and write a body before the response code is read. getStream then turns a
 * non-200 response into CodedException 1051, or opens the body stream. Opens are serialized on one
 * shared lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class HttpConnections
{
    /**
     * new String makes a distinct object, not an interned literal that other code could also lock
     * on.
     */
    private static Object LOCK = new String( "HCHLock" );

    public static JavaHttpConnection fetchFollowingRedirects( String url, ConnectionListener listener ) throws IOException, InterruptedException
    {
        JavaHttpConnection connection = null;

        while( url != null )
        {
            // Open the URL
            synchronized( LOCK )
            {
                connection = (JavaHttpConnection) ConnectionFactory.openForWrite( url );
            }

            if( listener != null )
            {
                listener.onOpen( connection );
            }

            // Get the response code and follow redirects
            int code = connection.getResponseCode();
            String location;

            switch( code )
            {
                case 301:
                case 302:
                case 303:
                case 307:
                    location = connection.getHeader( "Location" );
                    if( location == null )
                    {
                        // Redirect without a location: wait up to a second for the response to become 200 OK
                        long start = System.currentTimeMillis();

                        // Re-reads the response code every 100 ms until it is 200 or one second
                        // has passed.
                        for( ; System.currentTimeMillis() - start < 1000L && code != 200; code = connection.getResponseCode() )
                        {
                            Thread.sleep( 100L );
                        }

                        if( code != 200 )
                        {
                            throw new DataIOException();
                        }
                        // Leaves the switch with location null, so the loop ends and returns this
                        // connection.
                        break;
                    }

                    url = location.startsWith( "/" )
                        ? new StringBuffer().append( "http://" ).append( connection.getHost() ).append( ':' ).append( connection.getPort() ).append( location ).toString()
                        : location;
                    continue;

                default:
                    // Any other code ends the loop with this connection as the result.
                    location = null;
                    break;
            }

            url = location;
        }

        return connection;
    }

    public static InputStream getStream( JavaHttpConnection connection ) throws IOException, CodedException
    {
        int code = connection.getResponseCode();
        if( code != 200 )
        {
            Vector details = new Vector();
            // The exception details carry the code first, then the response message.
            details.addElement( new Integer( code ) );
            details.addElement( connection.getResponseMessage() );
            throw new CodedException( 1051, details );
        }
        return connection.openInputStream();
    }
}
