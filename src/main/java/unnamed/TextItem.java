/*
 * A form item that shows a piece of text in a view rebuilt on each refresh, its look chosen by an
 * appearance type. The setters change the stored text or style and schedule a refresh.
 * createContentView then builds a label for the type, trims one leading and one trailing line
 * break, and applies layout and style. For type 2 (a button) and type 1 (linkified text) it wires
 * clicks to the selected command.
 */
package unnamed;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TextItem extends FormItem {

    private String text;
    private int type;
    private TextView textView;
    private TextStyle style;

    public TextItem(String label, String text) {
        super(label);
        this.text = text;
        scheduleRefresh();
    }

    public TextItem(String text, int appearance) {
        // The null cast picks the two-string constructor; the text gets no label, and the
        // appearance is set after the refresh has already been scheduled.
        this((String) null, text);
        type = appearance;
    }

    public final String getText() {
        return text;
    }

    public final void setStyle(TextStyle aStyle) {
        style = aStyle;
        scheduleRefresh();
    }

    public final void setText(String newText) {
        text = newText;
        scheduleRefresh();
    }

    public final int getType() {
        return type;
    }

    @Override
    protected final View createContentView() {
        textView = createLabel(type);
        if (type == 2) {
            ((Button) textView).setOnClickListener(new TextClickListener(this, this));
        }
        // Only one line break is stripped from each end, so "\n\nA\n" shows as "\nA".
        String str = text;
        if (str != null) {
            if (str.startsWith("\n")) {
                str = str.substring(1);
            }
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        applyLayout(textView, getLayoutFlags());
        textView.setText(str);
        if (style != null) {
            textView.setTextSize(TextStyle.getTextSize(style.getSizeCode()));
            textView.setTypeface(style.getTypeface());
        }
        if (type == 1) {
            // A click on the link runs its command (Go), which opens the address; the links
            // themselves are not clickable, so it opens once.
            textView.setOnClickListener(new TextClickListener(this, this));
            textView.setLinksClickable(false);
            Linkify.addLinks(textView, Linkify.ALL);
        }
        return textView;
    }

    @Override
    public final String toString() {
        return super.toString() + " " + text;
    }
}
