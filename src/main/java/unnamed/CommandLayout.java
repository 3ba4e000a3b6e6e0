package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Holds a screen's view with a row of command buttons under it.
 */
public final class CommandLayout extends LinearLayout {
    public CommandLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }
}
