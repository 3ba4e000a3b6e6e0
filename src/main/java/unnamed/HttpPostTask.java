/*
 * run fetches url through HttpConnections with this task as listener, so onOpen sends the POST
 * body on each connection opened, including every redirect hop. The streams are closed before the
 * result is handed over.
 */
package unnamed;

/**
 * Posts the arguments as an octet-stream body to url, following redirects, and hands the reply
 * or the exception to response.setResult.
 */
public final class HttpPostTask extends StreamWorker implements ConnectionListener
{
    @Override
    public final void onOpen( JavaHttpConnection connection )
    {
        // handle is set here and again in run, so it always points at the latest connection.
        handle = connection;

        try
        {
            connection.setMethod( "POST" );
            connection.setHeader( "content-type", "application/octet-stream" );
            output = connection.openOutputStream();
            sendArguments();
        }
        catch( Throwable e )
        {
            throw e;
        }
    }

    @Override
    public final void run()
    {
        Object result = null;

        try
        {
            JavaHttpConnection connection = HttpConnections.fetchFollowingRedirects( url, this );
            handle = connection;
            input = HttpConnections.getStream( connection );
            result = readResponse();
        }
        catch( Exception e )
        {
            result = e;
        }
        catch( Throwable e )
        {
            result = e;
            // Throwables that are not Exceptions are recorded as the result and then passed to
            // LicenceManager.rethrowRuntime. The finally block still closes the streams.
            LicenceManager.rethrowRuntime( e );
        }
        finally
        {
            closeStreams();
        }

        response.setResult( result );
    }
}
