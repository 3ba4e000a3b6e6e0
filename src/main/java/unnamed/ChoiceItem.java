/*
 * ChoiceItem is a screen that lists selectable strings, each with an optional image. Every call is
 * forwarded to a ChoiceAdapter, which holds the entries and the selection and builds the content
 * view. List clicks come in through the AdapterView listener and reach the adapter with only their
 * position.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class ChoiceItem extends ViewScreen implements AdapterView.OnItemClickListener {
    private ChoiceAdapter adapter;
    public static final Command SELECT_COMMAND = new Command("Select", 1, 1);
    
    public ChoiceItem(String label) {
        setTitle(label);
        // The second constructor replaces this adapter right away with one seeded from its string
        // array.
        adapter = new ChoiceAdapter(this, 3);
    }
    
    public ChoiceItem(String label, String[] strings) {
        this(label);
        adapter = new ChoiceAdapter(this, 3, strings);
    }
    
    public final int append(String text, BitmapImage image) {
        return adapter.append(text, image);
    }
    
    public final String getString(int i) {
        return adapter.getString(i);
    }
    
    public final void setSelectedIndex(int i) {
        // The flag true is always passed to the adapter when the selection is set from code.
        adapter.setSelectedIndex(i, true);
    }
    
    @Override
    protected final View createView() {
        return adapter.createContentView();
    }

    public final int getCount() {
        return adapter.getCount();
    }
    
    public final int getSelectedIndex() {
        return adapter.getSelectedIndex();
    }
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only the position goes on to the adapter; the clicked view and row id are dropped.
        adapter.onItemClick(parent, position);
    }
}
