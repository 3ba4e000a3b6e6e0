/*
 * ProgressBar that measures itself as a square.
 */
package unnamed;

import android.content.Context;
import android.widget.ProgressBar;

final class SquareProgressBar extends ProgressBar {
    SquareProgressBar(Context context) {
        super(context);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the larger suggested minimum and ignores the parent's specs, so 48 by 32 becomes 48
        // by 48.
        int size = Math.max(super.getSuggestedMinimumWidth(), super.getSuggestedMinimumHeight());
        setMeasuredDimension(size, size);
    }
}
