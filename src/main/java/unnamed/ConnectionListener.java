/*
 * Callback that receives each newly opened connection, before its response code is read.
 */
package unnamed;

public interface ConnectionListener
{
    void onOpen( JavaHttpConnection connection );
}
