package unnamed;

/**
 * A storage back end that opens named stores, lists and renames them, and reads streams from them.
 */
public interface RecordStoreAccess
{
    void flashBacklight( int mode );

    void setKey( Displayable key );

    boolean beep( Object value, int mode );

    boolean exists( String name );

    String keyName( Displayable key );

    void deleteStore( String name ) throws RecordStoreException;

    RecordStore openStore( String name );

    String getName();

    void close();

    Displayable getKey();

    ThemeColors getCodec();

    String getLabel();

    String[] listNames();

    String getDeviceInfo();

    String getProductId();

    RegistrationInfo newRegistrationInfo();
}
