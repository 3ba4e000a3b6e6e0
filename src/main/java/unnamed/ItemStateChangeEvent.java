package unnamed;

/**
 * A fixed Command instance named "ItemStateChange".
 */
public final class ItemStateChangeEvent extends Command
{
    ItemStateChangeEvent()
    {
        super( "ItemStateChange", 4, 9 );
    }
}
