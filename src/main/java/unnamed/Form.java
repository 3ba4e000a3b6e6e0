/*
 * Form holds an ordered list of FormItems and builds a scrolling view that arranges their views
 * into horizontal rows inside a vertical column. append, replace and removeItem change the list
 * under its lock. Once the views exist, these calls only set dirty and post a delayed invalidate.
 * FormScrollView.onDraw then calls createView on the GUI thread, which rebuilds every row. Items
 * report value changes through getListener, and refreshFocusedItem lets the focused item push a
 * pending change.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Vector;

public final class Form extends ViewScreen {
    /**
     * The vector is also the lock that guards every change to it and the row rebuild.
     */
    private Vector items = new Vector();
    /**
     * Stays null until the first createView; a non-null value means the view tree exists and must
     * be rebuilt on change.
     */
    private LinearLayout column;
    private ViewGroup rootView;
    private static final int columnWidth = 480;
    
    /**
     * Package-visible so FormScrollView can check it before each draw.
     */
    boolean dirty = false;
    
    private ItemListener listener = null;
    
    public Form(String title) {
        setTitle(title);
    }
    
    public Form(String title, FormItem[] initialItems) {
        this(title);
        if (initialItems != null) {
            for (int j = 0; j < initialItems.length; j++) {
                append(initialItems[j]);
            }
        }
    }
    
    public final int append(FormItem item) {
        synchronized (items) {
            item.setOwner(this);
            items.add(item);
            // Before the first createView nothing is marked, because that call builds all rows
            // from scratch.
            if (column != null) {
                dirty = true; // Changes to column must happen in GUI thread
                // The invalidate makes the scroll view draw again, and its onDraw sees dirty and
                // rebuilds.
                column.postInvalidateDelayed(100);
            }
            return items.size() - 1;
        }
    }

    public final void replace(int index, FormItem newItem) {
        synchronized (items) {
            ((FormItem) items.elementAt(index)).setOwner(null);
            // The old item loses its owner, so a later notifyChanged on it throws unless it is
            // silent.
            newItem.setOwner(this);
            items.set(index, newItem);
            if (column != null) {
                dirty = true; // Changes to column must happen in GUI thread
                column.postInvalidateDelayed(100);
            }
        }
    }

    public final void setListener(ItemListener newListener) {
        listener = newListener;
    }
    
    public final FormItem getItem(int i) {
        return (FormItem) items.get(i);
    }
    
    public final void removeItem(int i) {
        synchronized (items) {
            ((FormItem) items.elementAt(i)).setOwner(null);
            // Later items shift down one index, so indices from append are no longer valid past
            // this point.
            items.remove(i);
            if (column != null) {
                dirty = true; // Changes to column must happen in GUI thread
                column.postInvalidateDelayed(100);
            }
        }
    }
    
    @Override
    public final View createView() {
        boolean newContainers = false;
        if (column == null) {
            column = new LinearLayout(AndroidPlatform.context);
            // Width 800 with columnWidth 480 gives 160 px of padding on each side around a centred
            // column.
            int sideGap = (getWidth() - columnWidth) / 2;
            // A positive gap means the display is wider than the column, so the column wraps its
            // content and is centred; otherwise it fills the parent.
            if (sideGap > 0) {
                column.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                column.setGravity(Gravity.CENTER);
            } else {
                column.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 
                        LinearLayout.LayoutParams.FILL_PARENT));
            }
            column.setOrientation(LinearLayout.VERTICAL);
            
            ScrollView sv = new FormScrollView(this, AndroidPlatform.context);
            sv.addView(column);
            
            if (sideGap > 0) {
                RelativeLayout centring = new RelativeLayout(AndroidPlatform.context);
                centring.setGravity(Gravity.CENTER_HORIZONTAL);
                centring.addView(sv);
                // The side gaps become padding on the scroll view, and 50 px of top padding are
                // added in the centred case only.
                sv.setPadding(sideGap, 50, sideGap, 0);
                rootView = centring;
            } else {
                rootView = sv;
            }
            newContainers = true;
        }
        
        synchronized (items) {
            // When nothing has changed, the cached rootView is returned without rebuilding.
            if (newContainers || dirty) {
                
                // Empty container
                if (column.getChildCount() > 0) {
                    // Rows are emptied from last to first so each item view loses its parent and
                    // can be added again below, since Android refuses a child that already has
                    // one.
                    for (int i = column.getChildCount() - 1; i >= 0; i--) {
                        LinearLayout row = (LinearLayout) column.getChildAt(i);
                        for (int j = row.getChildCount() - 1; j >= 0; j--) {
                            row.removeViewAt(j);
                        }
                        column.removeViewAt(i);
                    }
                }
                
                // Add items to the container
                boolean startRow = false;
                LinearLayout row = null;
                // Row breaks are tested against the full display width, not columnWidth.
                final int displayWidth = getWidth();
                // Despite its name, this holds the width already used in the current row.
                int widthRemaining = 0;
                int prevJustify = 0;
                
                for (int i = 0; i < items.size(); i++) {
                    final FormItem item = (FormItem) items.get(i);
                    LinearLayout itemView = (LinearLayout) item.getView();
                    
                    // Get extra parameters
                    final int flags = item.getLayoutFlags();
                    final int justify = flags & 3; // left, right or center bits
                    
                    // Get user label
                    String label = null;
                    if (item instanceof TextItem) {
                        label = ((TextItem) item).getText();
                    }
                    
                    // Determine whether this item requires its own row
                    final boolean alwaysOwnRow = (flags & 0x4000) == 0 && 
                      (item instanceof Choice || item instanceof DateTimeItem ||
                      item instanceof SliderItem || item instanceof EditItem);
                    
                    // Get size of existing view
                    itemView.measure(0, 0);
                    final int itemWidth = itemView.getMeasuredWidth();
                    // With 300 px used, a 200 px item and a 480 px display, 500 >= 480, so the
                    // item goes to a new row.
                    final boolean noRoom = widthRemaining + itemWidth >= displayWidth;
                    
                    // Break into new row?
                    if ((flags & 0x100) != 0 || alwaysOwnRow
                        || item.getLabel() != null || (label != null && label.startsWith("\n"))
                        || (justify != 0 && justify != prevJustify) || noRoom) {
                        startRow = true;
                    }
                    
                    // Start a new row first?
                    if (row != null && startRow) {
                        column.addView(row);
                        row = null;
                        widthRemaining = 0;
                        startRow = false;
                    }
                    
                    // Add this item
                    widthRemaining += itemWidth;
                    if (row == null) {
                        row = new LinearLayout(AndroidPlatform.context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    
                    // Add any flags 
                    int newFlags = justify != 0 ? justify : prevJustify;
                    // The low two bits are cleared first, so the addition acts as a bitwise OR.
                    newFlags = (flags & ~3) + newFlags;
                    int gravity = FormItem.toGravity(newFlags);
                    itemView.setGravity(gravity);
                    // The row takes the gravity of the item added to it most recently.
                    row.setGravity(gravity);
                    
                    // Add the item itself, taking it out of a row of another form first: the
                    // setup controls are shared by every form that shows them.
                    if (itemView.getParent() != null) ((ViewGroup) itemView.getParent()).removeView(itemView);
                    row.addView(itemView);
                    
                    // End the row
                    if ((newFlags & 0x200) != 0 || (label != null && label.endsWith("\n")) || alwaysOwnRow) {
                        startRow = true;
                    }
                    
                    prevJustify = justify != 0 ? justify : prevJustify;
                }
                
                // Add final row  
                if (row != null) {
                    column.addView(row);
                }
            
                // Cleared while still holding the lock, so any change made after the rebuild marks
                // the form dirty again.
                dirty = false;
            }
        }
        
        return rootView;
    }
    
    public final int size() {
        return items.size();
    }
    
    /**
     * Does nothing without a listener. Otherwise it finds the first item whose content view has
     * focus and runs updateValue(false) on it outside the lock, which may call the listener.
     */
    public final void refreshFocusedItem() {
        if (listener != null) {
            FormItem item = null;
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    FormItem candidate = (FormItem) items.get(i);
                    if (candidate.getContentView().isFocused()) {
                        item = candidate;
                        break;
                    }
                }
            }
            if (item != null) {
                item.updateValue(false);
            }
        }        
    }
    
    protected final ItemListener getListener() {
        return listener;
    }
    
    @Override
    public final String toString() {
        String name;
        if (getLabel() == null) {
            // Unlabelled forms are named by their hash code.
            name = "" + hashCode();
        } else {
            name = "" + getLabel();
        }
        // The column prints as null until the first createView.
        return name + "/" + column + "(" + items.size() + ")";
    }
}
