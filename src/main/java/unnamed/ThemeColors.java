package unnamed;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * ThemeColors is a static palette of six colours. applyTheme fills it from the platform Theme's
 * background and foreground attributes; until it runs, every entry is 0.
 */
public final class ThemeColors {
    public static final int[] colors = new int[6];
    
    public static int getColor(int i) {
        // An index past the end gives 0xff0000 instead of throwing.
        if (i < colors.length) return colors[i]; else return 0xff0000;
    }

    public static void applyTheme(Context contextArg) {
        int theme = android.R.style.Theme;
        int[] cs = { 
                android.R.attr.colorBackground,
                android.R.attr.colorForeground,
                android.R.attr.colorForegroundInverse
        };
        TypedArray a = contextArg.obtainStyledAttributes(theme, cs);
        
        colors[0] = a.getColor(0, 0);
        colors[1] = a.getColor(1, 0xFFFFFF);
        colors[3] = a.getColor(2, 0xCCCCCC);
        // Index 2 is the background XORed with 0xCCCCCC, so 0xFF000000 becomes 0xFFCCCCCC.
        colors[2] = colors[0] ^ 0xCCCCCC;
        // Indices 4 and 5 repeat the foreground colour.
        colors[4] = colors[1];
        colors[5] = colors[1];
        
        // The TypedArray is recycled once the three colours are read.
        a.recycle();
    }
}
