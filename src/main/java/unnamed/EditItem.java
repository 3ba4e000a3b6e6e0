package unnamed;

import android.view.View;

public class EditItem extends FormItem {

    /**
     * the text
     */
    String text;
    TextField input;
    /**
     * the text display columns
     */
    private int columns;

    /**
     * the text display rows
     */
    private int rows;
    /**
     * if the value of the text differs from the input
     */
    private boolean dirty = true;

    public EditItem(String itemLabel, String defText, int displayColumns, int displayRows) {
        super(itemLabel);
        // A null default is stored as "", so text starts non-null.
        text = defText != null ? defText : "";
        columns = displayColumns;
        rows = displayRows;
    }

    public final String getText() {
        // While dirty, the stored text is newer than the view's content, so it wins.
        return dirty || input == null ? text : input.getText().toString();
    }

    public final void setText(String newText) {
        text = newText;
        dirty = true;
        // With no view yet there is nothing to refresh; createContentView picks the text up later.
        if (input != null) {
            scheduleRefresh();
        }
    }

    /**
     * <code> getColumns</code> returns the text display columns
     * property
     */
    public final int getColumns() {
        return columns;
    }

    @Override
    protected final View createContentView() {

        // The input view is rebuilt only when missing or when rows or columns changed; otherwise
        // it is reused and reset to the stored text.
        if (input == null || rows != input.inputType || columns != input.maxLength) {

            int type = 0;
            // BoundedTextField items stay single-line; all others are multi-line.
            if (!(this instanceof BoundedTextField)) {
                type |= TextField.multiLineFlag;
            }

            input = new FocusInputView(AndroidPlatform.context, text, columns, rows, type, this);
            input.setOnKeyListener(new EditKeyListener(this, this));
        } else {
            input.setText(text);
        }

        dirty = false;
        return input;
    }

    /**
     * <code>getRows</code> returns the text display rows property
     */
    public final int getRows() {
        return rows;
    }

    @Override
    public final String getValue() {
        return dirty || input == null ? text : input.getText().toString();
    }
}
