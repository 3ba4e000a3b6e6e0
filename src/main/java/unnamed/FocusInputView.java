/*
 * An input view that reports every focus change to its form item, passing whether focus was
 * gained, before the view runs its own focus handling.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

final class FocusInputView extends TextField {
	
    private FormItem item;
	
    FocusInputView(Context activity, String text, int columns, int rows, int inputFlags, FormItem item) {
        super(activity, text, columns, rows, inputFlags);
        this.item = item;
    }

    @Override
    protected final void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
        item.updateValue(gainFocus);
        super.onFocusChanged(gainFocus, direction, prev);
    }
}
