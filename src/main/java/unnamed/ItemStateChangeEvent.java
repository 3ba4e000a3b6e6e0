package unnamed;

/**
 * A fixed x instance named "ItemStateChange".
 */
public final class ItemStateChangeEvent extends x
{
    ItemStateChangeEvent()
    {
        super( "ItemStateChange", 4, 9 );
    }
}
