/*
 * BitmapImage wraps an Android Bitmap. It gives access to size and pixels, and hands out a
 * Graphics that draws straight into that bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapImage {
    private Bitmap bitmap;
    
    public BitmapImage(Bitmap image) {
        bitmap = image;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }
    
    public final void getRgb(int[] pixels, int scanlen, int x, int y, int width, int height) {
        // Pixels are written from offset 0 of the array, and scanlen is the stride between rows in
        // it.
        bitmap.getPixels(pixels, 0, scanlen, x, y, width, height);
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }
    
    public final int getHeight() {
        return bitmap.getHeight();
    }
    
    public final Graphics createGraphics() {
        // The Canvas draws into this bitmap itself, so Android requires the bitmap to be mutable
        // here.
        Canvas cv = new Canvas(bitmap);
        AndroidGraphics g = new AndroidGraphics();
        g.setCanvas(cv);
        return g; 
    }
}
