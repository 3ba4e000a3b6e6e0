package unnamed;

import java.util.Hashtable;

/**
 * Maps a help key to its help text.
 */
public final class HelpTextTable extends Hashtable
{
    public HelpTextTable()
    {
        put( "Uninstall Licence", "Remove the software licence from this phone, to re-use on another." );
    }

    /**
     * A Command key is first unwrapped through getLabel(). Returns {key, text}, or null when there is no text
     * for the key.
     */
    public final String[] findEntry( Object key )
    {
        Object lookup;
        if( key instanceof Command )
        {
            lookup = ( (Command) key ).getLabel();
        }
        else
        {
            lookup = key;
        }

        String value = (String) get( lookup );
        return value != null ? new String[]{ (String) lookup, value } : null;
    }
}
