/*
 * One shared instance maps MIDP resource paths onto the asset manager of AndroidPlatform.context,
 * which must already be set when open is called.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens resources named by their MIDP path, such as "/images/plus.png". On Android they are the
 * app's assets, so the leading "/" is dropped.
 */
public final class ResourceLoader {
    public static final ResourceLoader instance = new ResourceLoader();

    public final InputStream open(String name) throws IOException {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        return AndroidPlatform.context.getAssets().open(name);
    }
}
