package unnamed;

/**
 * Handles a message and supplies a text description of it.
 */
public interface EventHandler
{
    void handle( Message2 message ) throws Exception;

    String describe( Message2 message ) throws Exception;
}
