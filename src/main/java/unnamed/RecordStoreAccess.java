package unnamed;

/**
 * The platform the app runs on: record stores, the screen shown, links, sound and backlight.
 */
public interface RecordStoreAccess
{
    void flashBacklight( int mode );

    void setDisplayable( Displayable displayable );

    boolean beep( Object type, int volume );

    boolean openUrl( String url );

    String labelOf( Displayable displayable );

    void deleteStore( String name ) throws RecordStoreException;

    RecordStore openStore( String name );

    String getName();

    void close();

    Displayable getDisplayable();

    ThemeColors applyTheme();

    String getLabel();

    String[] listNames();

    String getDeviceInfo();

    String getProductId();

    RegistrationInfo newRegistrationInfo();
}
