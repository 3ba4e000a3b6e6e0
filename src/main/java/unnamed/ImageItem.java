/*
 * Form item that shows a fixed bitmap in an ImageView.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

public final class ImageItem extends FormItem {
    private BitmapImage image;
    private ImageView imageView;
    
    public ImageItem(String label, BitmapImage imageArg) {
        super(label);
        // 17155 is 0x4303: justify 3 centres the image, and bits 0x100 and 0x200 make Form put it
        // on a row of its own.
        setLayoutFlags(17155);
        image = imageArg;
    }

    @Override
    protected final View createContentView() {
        imageView = new ImageView(AndroidPlatform.context);
        imageView.setImageBitmap(image.getBitmap());
        applyLayout(imageView, getLayoutFlags());
        return imageView;
    }
}
