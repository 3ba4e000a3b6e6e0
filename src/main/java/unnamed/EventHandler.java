/*
 * Acts on a MenuEntry message, or returns a String describing it.
 */
package unnamed;

public interface EventHandler
{
    void handle( MenuEntry message ) throws Exception;

    String describe( MenuEntry message ) throws Exception;
}
