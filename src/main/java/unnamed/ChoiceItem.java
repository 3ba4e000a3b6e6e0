package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class ChoiceItem extends ViewScreen implements AdapterView.OnItemClickListener {
    private ChoiceAdapter ca;
    /**
     * A single instance shared by every ChoiceItem.
     */
    public static final Command SELECT_COMMAND = new Command("Select", 1, 1);
    
    public ChoiceItem(String label) {
        setTitle(label);
        ca = new ChoiceAdapter(this, 3);
    }
    
    public ChoiceItem(String label, String[] strings) {
        this(label);
        // Replaces the empty adapter created by this(label).
        ca = new ChoiceAdapter(this, 3, strings);
    }
    
    public final int append(String text, BitmapImage image) {
        return ca.append(text, image);
    }
    
    public final String getString(int i) {
        return ca.getString(i);
    }
    
    public final void setSelectedIndex(int i) {
        // Passes true on every selection made through this method.
        ca.setSelectedIndex(i, true);
    }
    
    @Override
    protected final View createView() {
        return ca.createContentView();
    }

    public final int getCount() {
        return ca.getCount();
    }
    
    public final int getSelectedIndex() {
        return ca.getSelectedIndex();
    }
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only the parent and position are forwarded, and the view and id are dropped.
        ca.onItemClick(parent, position);
    }
}
