package unnamed;

/**
 * Called with each freshly opened connection, before its response code is read.
 */
public interface ResponseListener
{
    void onResponse( JavaHttpConnection connection );
}
