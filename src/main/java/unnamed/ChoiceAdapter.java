package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * The rows of a ChoiceItem and its selection. Once the list is shown, rows are added through the
 * owner's ListUpdateHandler, so the entries only change on the UI thread.
 */
final class ChoiceAdapter extends BaseAdapter {
    private ChoiceItem owner;
    private Vector entries = new Vector();
    private int selectedIndex = -1;

    /**
     * Only implicit lists (type 3) are made, so the type is not kept.
     */
    ChoiceAdapter(ChoiceItem ownerArg, int type) {
        owner = ownerArg;
    }

    ChoiceAdapter(ChoiceItem ownerArg, int type, String[] strings) {
        this(ownerArg, type);
        for (int i = 0; i < strings.length; i++) {
            entries.addElement(new ListElement(strings[i], null));
        }
    }

    /**
     * Returns the index the row takes.
     */
    final int append(String text, BitmapImage image) {
        ListElement element = new ListElement(text, image);
        ListUpdateHandler handler = owner.getUpdateHandler();
        if (handler == null) {
            entries.addElement(element);
            return entries.size() - 1;
        }
        int index = entries.size();
        handler.obtainMessage(1, 1000, index, new Object[] { element, this }).sendToTarget();
        return index;
    }

    final String getString(int i) {
        return ((ListElement) entries.elementAt(i)).text;
    }

    final void setSelectedIndex(int i, boolean selected) {
        if (selected) {
            selectedIndex = i;
        } else if (selectedIndex == i) {
            selectedIndex = -1;
        }
    }

    final int getSelectedIndex() {
        return selectedIndex;
    }

    final View createContentView() {
        ListView list = new ListView(AndroidPlatform.context);
        list.setAdapter(this);
        list.setOnItemClickListener(owner);
        return list;
    }

    /**
     * The clicked row becomes the selection, and the Select command goes to the owner's listener.
     */
    final void onItemClick(AdapterView parent, int position) {
        selectedIndex = position;
        owner.getPeer().dispatch(ChoiceItem.SELECT_COMMAND, null);
    }

    final Vector getEntries() {
        return entries;
    }

    @Override
    public final int getCount() {
        return entries.size();
    }

    @Override
    public final Object getItem(int position) {
        return entries.elementAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ListElement element = (ListElement) entries.elementAt(position);
        TextView row = FormItem.createLabel(-1);
        row.setPadding(10, 10, 10, 10);
        row.setText(element.text);
        if (element.image != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(row.getResources(), element.image.getBitmap()), null, null, null);
            row.setCompoundDrawablePadding(10);
        }
        return row;
    }
}
