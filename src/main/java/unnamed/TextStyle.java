/*
 * TextStyle wraps a Typeface in an anti-aliased Paint. Its text size comes from a size code scaled
 * by AndroidPlatform.scaledDensity. It measures strings and line height, and copies its settings
 * onto other Paints. The shared default is built when the class is initialised, reading
 * scaledDensity at that point.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle {
    /**
     * Size code 0 falls to the default case, giving 18.
     */
    private static final TextStyle DEFAULT = new TextStyle(Typeface.DEFAULT, 0);
    private Typeface typeface;
    private int sizeCode;
    private Paint paint;
    private Paint.FontMetricsInt metrics;
    private float extraSpacing;
    
    private TextStyle(Typeface f, int s) {
        typeface = f;
        paint = new Paint();
        paint.setTypeface(f);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        sizeCode = s;
        // Code 16 at a scaled density of 1.5 gives 22 × 1.5 = 33 px.
        paint.setTextSize(getTextSize(s) * AndroidPlatform.scaledDensity);
        metrics = null;
        extraSpacing = 1;
    }
    
    /**
     * Code 8 gives 14 and code 16 gives 22; any other code gives 18.
     */
    public static float getTextSize(int i) {
        float textSize;
        switch (i) {
        case 8: // small
            textSize = 14f;
            break;
        case 16: // large
            textSize = 22f;
            break;
        default:
            textSize = 18f;
        }
        return textSize;
    }

    public static TextStyle getDefault() {
        return DEFAULT;
    }
    
    /**
     * s is the Typeface style and size is the size code.
     */
    public static TextStyle create(int face, int s, int size) {
        Typeface f;
        if (face == 64) { // proportional
            f = Typeface.create(Typeface.SERIF, s);
        } else if (face == 32) { // monospace
            f = Typeface.create(Typeface.MONOSPACE, s);
        } else {
            // Any other face value uses the platform default typeface with style s.
            f = Typeface.defaultFromStyle(s);
        }
        return new TextStyle(f, size);
    }
    
    public final int getStringWidth(String s) {
        // One pixel of spacing is added, then the result is rounded up: 20.3 px becomes 22.
        return (int) Math.ceil(paint.measureText(s) + extraSpacing);
    }
    
    public final int getSubstringWidth(String s, int start, int len) {
        // measureText takes an end index, so start plus length is passed.
        return (int) Math.ceil(paint.measureText(s, start, start + len) + extraSpacing);
    }
    
    public final void applyTo(Paint other) {
        // Copying is skipped when the target is this style's own paint.
        if (other != paint) {
            other.setTypeface(paint.getTypeface());
            other.setFlags(paint.getFlags());
            other.setTextSize(paint.getTextSize());
        }
    }
    
    public final Typeface getTypeface() {
        return typeface;
    }
    
    public final int getSizeCode() {
        return sizeCode;
    }
    
    public final int getLineHeight() {
        // Metrics are cached on first use; the private paint is set up only in the constructor, so
        // the cache stays valid.
        if (metrics == null) {
            metrics = paint.getFontMetricsInt();
        }
        return metrics.bottom - metrics.top + metrics.leading;
    }
    
    public final int getDigitWidth() {
        // The digit width is taken from "9" with the same spacing and rounding as strings.
        return (int) Math.ceil(paint.measureText("9") + extraSpacing); 
    }
}
