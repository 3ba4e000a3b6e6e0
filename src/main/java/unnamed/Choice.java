package unnamed;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

/**
 * A group of options in a form, of which one is selected. As in an exclusive choice group, the
 * first option added is selected until another one is chosen. The selected index is the item's
 * value, so choosing another option notifies the form's listener.
 */
public final class Choice extends FormItem implements RadioGroup.OnCheckedChangeListener {
    private Vector strings = new Vector();
    private Vector images = new Vector();
    private int selected = -1;

    /**
     * Only exclusive groups are made, so the type is not kept.
     */
    public Choice(String label, int type) {
        super(label);
    }

    public Choice(String label, int type, String[] choices) {
        this(label, type);
        for (int i = 0; i < choices.length; i++) {
            addChoice(choices[i], null);
        }
    }

    public final int addChoice(String text, BitmapImage image) {
        strings.addElement(text);
        images.addElement(image);
        if (selected == -1) {
            selected = 0;
        }
        scheduleRefresh();
        return strings.size() - 1;
    }

    public final int size() {
        return strings.size();
    }

    public final int getCount() {
        return strings.size();
    }

    public final String getString(int i) {
        return (String) strings.elementAt(i);
    }

    public final String getItem(int i) {
        return (String) strings.elementAt(i);
    }

    public final BitmapImage getDetail(int i) {
        return (BitmapImage) images.elementAt(i);
    }

    public final void setSelectedIndex(int i) {
        selected = i;
        scheduleRefresh();
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * The selected index, or -1 when nothing is selected.
     */
    public final int getDefaultIndex() {
        return selected;
    }

    /**
     * Marks the selected option in flags and clears the others.
     */
    public final void getSelected(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = i == selected;
        }
    }

    /**
     * Selects the first option marked in flags. With none marked the selection is kept.
     */
    public final void setSelected(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    protected final Object getValue() {
        return new Integer(selected);
    }

    @Override
    protected final View createContentView() {
        RadioGroup group = new RadioGroup(AndroidPlatform.context);
        for (int i = 0; i < strings.size(); i++) {
            RadioButton button = new RadioButton(AndroidPlatform.context);
            button.setText(getString(i));
            group.addView(button);
            if (i == selected) {
                group.check(button.getId());
            }
        }
        // The listener is set after the buttons are checked, and the shown selection is the
        // baseline that later choices are compared with.
        group.setOnCheckedChangeListener(this);
        updateValue(true);
        return group;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index != -1) {
            selected = index;
            updateValue(false);
        }
    }
}
