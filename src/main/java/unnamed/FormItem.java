/*
 * FormItem is the base for form entries. It keeps an optional label and builds an ItemContainer
 * holding a label TextView followed by the content view from the subclass's createContentView.
 * setLabel and scheduleRefresh set dirty flags and post an ItemRefresher on the view's queue. Its
 * refreshView then redoes the label or swaps in a new content view at the same position.
 * updateValue compares getValue with the last recorded value, and notifyChanged passes changes to
 * the listener of the owning Form, which Form sets through setOwner.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FormItem extends Widget {    
    private String label;
    private TextView labelView;
    private View contentView;
    private LinearLayout container;
    /**
     * Set by Form when the item is added and cleared when it is removed or replaced.
     */
    private Form owner;
    protected int layoutFlags;
    
    private Object lastValue;
    
    private boolean labelDirty = false, contentDirty = false, silent = false;
    
    public FormItem(String labelArg) {
        label = labelArg;
    }
    
    void refreshView() {
        if (labelDirty) {
            // createView updates the existing label's text, or adds a label if one was first set
            // since the last build.
            createView();
            labelDirty = false;
        }
        
        if (contentDirty) {
            View newView = createContentView();
            // A swap happens only when the subclass returns a different view. Position -1 means
            // the old view was never in the container, so the new one is appended at the end.
            if (newView != contentView) {
                int pos = container.indexOfChild(contentView);
                if (pos != -1) {
                    container.removeViewAt(pos);
                    container.addView(newView, pos);
                } else {
                    container.addView(newView);
                }
            }
            contentView = newView;
            contentDirty = false;
        }
    }
    
    public static int toGravity(int flags) {
        int gravity = 0;
        // Justify 3 centres horizontally and the bits 0x30 vertically; other values give 0.
        int justify = flags & 3;
        switch (justify) {
        case 3:
            gravity = Gravity.CENTER_HORIZONTAL;
            break;
        }
        
        // Both bits of 0x30 are needed: 0x33 gives CENTER_HORIZONTAL plus CENTER_VERTICAL, while
        // 0x10 adds nothing.
        switch (flags & 48) {
        case 48:
            gravity |= Gravity.CENTER_VERTICAL;
            break;
        }
        
        return gravity;
    }
    
    public final static TextView createLabel(int labelType) {
        TextView newLabelView;
        // Type 2 builds a padded Button; every other type, such as the -1 used for labels, builds
        // a plain TextView.
        if (labelType == 2) { // button
            newLabelView = new Button(AndroidPlatform.context);
            newLabelView.setPadding(10, 10, 10, 10);
        } else {
            newLabelView = new TextView(AndroidPlatform.context);
        }
        // Set in scaled pixels, the default unit of setTextSize(float).
        newLabelView.setTextSize(18f);
        return newLabelView;
    }
    
    protected final void setOwner(Form formArg) {
        owner = formArg;
    }
    
    public final void applyLayout(View v, int flags) {
        // Gravity comes from the item's own layoutFlags, while the fill width comes from the flags
        // argument.
        final int gravity = FormItem.toGravity(layoutFlags);
        final int width = (flags & 0x800) != 0 ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Layout params are set for a gravity or a fill width.
        if (gravity != 0 || (flags & 0x800) != 0) {
            if (gravity != 0) lp.gravity = gravity;
            v.setLayoutParams(lp);
        }
    }
    
    public void setLabel(String newLabel) {
        label = newLabel;
        labelDirty = true;
        // Without a label view no refresh is posted; the next getView or createView applies the
        // new label.
        if (labelView != null) {
            ItemRefresher c = new ItemRefresher(this);
            labelView.post(c);
        }
    }
    
    protected final void setSilent(boolean newSilent) {
        // While set, notifyChanged does nothing, and the owner check is skipped too.
        silent = newSilent;
    }
    
    public void setLayoutFlags(int flags) {
        layoutFlags = flags;
    }
    
    @Override
    final OptionsMenuManager createPeer() {
        return new OptionsMenuManager(this);
    }
    
    /**
     * Notifies the listener only when the value differs from the last
     * recorded one.
     */
    protected final void updateValue(boolean firstUpdate) {
        // A null value is ignored. The first update, or the first value after only nulls, records
        // a baseline without notifying, and later updates notify when the value differs from it.
        final Object newValue = getValue();
        if (newValue != null) {
            // With baseline 5, a later 5 does nothing, while 7 notifies and becomes the new
            // baseline.
            if (firstUpdate || lastValue == null) {
                lastValue = newValue;
            } else {
                if (!newValue.equals(lastValue)) {
                    lastValue = newValue;
                    notifyChanged();                    
                }
            }
        }
    }
    
    protected abstract View createContentView();
    
    @Override
    public View createView() {
        if (container == null) {
            // Created once, then reused by every later createView call.
            container = new ItemContainer(AndroidPlatform.context);
        }
        
        if (labelView == null && label != null) {
            labelView = createLabel(-1);
            labelView.setPadding(0, 0, 5, 0);

            // The 10 px top padding is applied only to items that have a label.
            container.setPadding(0, 10, 0, 0);
            // Inserted at index 0 so the label sits before the content view.
            container.addView(labelView, 0);
        }
        if (labelView != null) labelView.setText(label == null ? "" : label);
        
        // The content view is built once here; later replacements go through refreshView.
        if (contentView == null) contentView = createContentView();
        View child = contentView;

        applyLayout(child, getLayoutFlags());
        
        // Only an unattached view is added, so repeated createView calls do not add it twice.
        if (child.getParent() == null) container.addView(child);
        return container;
    }
    
    @Override
    public final View getView() {
        super.getView();
        // Pending label or content changes are applied before the view is returned.
        refreshView();
        return view;
    }
    
    public int getLayoutFlags() {
        return layoutFlags;
    }
    
    /**
     * This default gives null, so updateValue never records or notifies unless a subclass
     * overrides it.
     */
    protected Object getValue() {
        return null;
    }
    
    public final void notifyChanged() {
        ItemListener listener;
        if (!silent) {
            // An item that was never added, or was removed or replaced, throws here.
            if (owner == null) throw new IllegalStateException("Item not in Form");
            listener = owner.getListener();
            if (listener != null) listener.onItemChanged(this);
        }
    }
    
    public final View getContentView() {
        // Built lazily, and the same instance is the one createView places in the container.
        if (contentView == null) {
            contentView = createContentView();
        }
        return contentView;
    }
    
    protected final void scheduleRefresh() {
        contentDirty = true;
        if (contentView != null) {
            ItemRefresher c = new ItemRefresher(this);
            contentView.post(c);
        }
    }
    
    /** Gets the label */
    public final String getLabel() {
        return label;
    }
    
    @Override
    public String toString() {
        return label == null ? super.toString() : label;
    }
}
