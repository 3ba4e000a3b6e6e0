/*
 * Mirrors an edit field's input into its stored text on each key event and reports key releases to
 * the form item.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

final class EditKeyListener implements OnKeyListener {
	
    private FormItem item;
    private EditItem field;

    EditKeyListener(EditItem field, FormItem item) {
        this.field = field;
        this.item = item;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        field.text = field.input.getText().toString();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            item.updateValue(false);
        }
        // False leaves the key unconsumed, so the view still handles it itself.
        return false;
    }
}
