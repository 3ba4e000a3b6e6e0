/*
 * LinearLayout subclass that FormItem uses as the container for each item's label and content.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

/** Marker class */
public final class ItemContainer extends LinearLayout {
    public ItemContainer(Context context) {
        super(context);
    }
}
