package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * A storage back end that opens named stores, lists and renames them, and reads streams from them.
 */
public interface RecordStoreAccess
{
    void setMode( int mode );

    void setKey( ad key );

    boolean matches( Object value, int mode );

    boolean exists( String name );

    String keyName( ad key );

    void rename( String name ) throws StoreException;

    bl openStore( String name );

    String getName();

    InputStream openStream( String name );

    String getPath();

    void close();

    ad getKey();

    ThemeColors getCodec();

    String getLabel();

    String[] listNames();

    Vector getRecords();

    int size();

    LicenseRequest getIndex();
}
