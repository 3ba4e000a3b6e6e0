package unnamed;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Full-width seek bar with a rounded two-layer track.
 */
final class StyledSeekBar extends SeekBar {
    StyledSeekBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        
        int cr = 5;
        // The top layer is clipped from the left according to the progress level. ThemeColors must
        // be filled first, or its entries are 0.
        GradientDrawable r = new GradientDrawable(
           GradientDrawable.Orientation.BOTTOM_TOP, new int[] {context.getResources().getColor(android.R.color.background_light), ThemeColors.colors[1]});
        r.setCornerRadius(cr);
        ClipDrawable sc = new ClipDrawable(r, Gravity.LEFT | Gravity.CENTER_VERTICAL, ClipDrawable.HORIZONTAL);
        
        GradientDrawable br = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, new int[] {context.getResources().getColor(android.R.color.background_dark), ThemeColors.colors[2]});
        br.setCornerRadius(cr);
        // The background is inset by the corner radius, so it appears thinner than the progress
        // layer.
        InsetDrawable bi = new InsetDrawable(br, cr, cr, cr, cr); 
                    
        LayerDrawable d = new LayerDrawable(new Drawable[] {bi, sc});

        setProgressDrawable(d);
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sph = super.getSuggestedMinimumHeight();        
        // Width is resolved with no preferred limit, and height against the suggested minimum.
        setMeasuredDimension(Widget.measure(widthMeasureSpec, Integer.MAX_VALUE), 
                             Widget.measure(heightMeasureSpec, sph));
    }
}
