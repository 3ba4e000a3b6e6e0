package unnamed;

public final class Message2
{
    public int code;
    public String label;
    public String title;
    public Command source;
    public Object value;
    public Object extra;
    public String text;
    public String key;
    public int flags;
    public FormItem owner;

    public Message2( String key )
    {
        this.key = key;
    }

    public Message2( String key, Object value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Only this constructor sets flags, to 6. The other constructors leave flags at 0.
     */
    public Message2( String key, Object value, Object extra )
    {
        this.key = key;
        this.value = value;
        this.extra = extra;
        flags = 6;
    }

    /**
     * The flag argument is not stored, so flags stays 0.
     */
    public Message2( String key, Object value, Object extra, byte flag )
    {
        this.key = key;
        this.value = value;
        this.extra = extra;
    }
}
