/*
 * StyledSeekBar is a horizontal SeekBar that fills the width of a LinearLayout. It draws a rounded
 * gradient track and a rounded gradient fill whose visible part is clipped from the left. Both
 * gradients mix platform light or dark colours with entries from ThemeColors, so those entries
 * read 0 until applyTheme has run.
 */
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

final class StyledSeekBar extends SeekBar {
    StyledSeekBar(Context context) {
        // The horizontal progress bar style gives the seek bar a bar shape rather than a spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // The same 5 px is used both as corner radius and as the track inset.
        int cornerRadius = 5;
        GradientDrawable progress = new GradientDrawable(
           GradientDrawable.Orientation.BOTTOM_TOP, new int[] {context.getResources().getColor(android.R.color.background_light), ThemeColors.colors[1]});
        progress.setCornerRadius(cornerRadius);
        // ClipDrawable shows a share of the fill from the left edge, in proportion to its level,
        // which tracks the progress.
        ClipDrawable clippedProgress = new ClipDrawable(progress, Gravity.LEFT | Gravity.CENTER_VERTICAL, ClipDrawable.HORIZONTAL);
        
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, new int[] {context.getResources().getColor(android.R.color.background_dark), ThemeColors.colors[2]});
        background.setCornerRadius(cornerRadius);
        // The track is inset 5 px on each side, so the fill stands out around it.
        InsetDrawable insetBackground = new InsetDrawable(background, cornerRadius, cornerRadius, cornerRadius, cornerRadius); 
                    
        // Layers are drawn in order, so the fill sits on top of the track.
        LayerDrawable layers = new LayerDrawable(new Drawable[] {insetBackground, clippedProgress});

        setProgressDrawable(layers);
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = super.getSuggestedMinimumHeight();        
        // Width asks for up to Integer.MAX_VALUE and height for the suggested minimum, each
        // resolved against its spec by Widget.measure.
        setMeasuredDimension(Widget.measure(widthMeasureSpec, Integer.MAX_VALUE), 
                             Widget.measure(heightMeasureSpec, minHeight));
    }
}
