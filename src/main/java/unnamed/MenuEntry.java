/*
 * Plain holder of a menu entry's public fields, filled by whichever constructor is used and
 * afterwards directly by callers. Only key is set by every constructor.
 */
package unnamed;

public final class MenuEntry
{
    public int code;
    public String label;
    public String title;
    public Command source;
    /**
     * value and extra are untyped Objects; this class gives them no meaning of its own.
     */
    public Object value;
    public Object extra;
    public String text;
    public String key;
    public int flags;
    public FormItem owner;

    public MenuEntry( String key )
    {
        this.key = key;
    }

    public MenuEntry( String key, Object value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Only this constructor sets flags, to 6. The other constructors leave flags at 0.
     */
    public MenuEntry( String key, Object value, Object extra )
    {
        this.key = key;
        this.value = value;
        this.extra = extra;
        flags = 6;
    }

    /**
     * The flag argument is not stored, so flags stays 0.
     */
    public MenuEntry( String key, Object value, Object extra, byte flag )
    {
        this.key = key;
        this.value = value;
        this.extra = extra;
    }
}
