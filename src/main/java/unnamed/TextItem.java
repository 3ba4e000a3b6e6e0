package unnamed;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TextItem extends FormItem {

    private String text;
    private int type;
    private TextView view2;
    private TextStyle style;

    public TextItem(String label, String text) {
        super(label);
        this.text = text;
        scheduleRefresh();
    }

    public TextItem(String text, int appearance) {
        this((String) null, text);
        type = appearance;
    }

    /**
     * Returns the stored text as given, including any newline that the view strips.
     */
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
        view2 = createLabel(type);
        // The cast relies on createLabel returning a Button for type 2; clicks on it run the
        // selected command.
        if (type == 2) {
            ((Button) view2).setOnClickListener(new TextClickListener(this, this));
        }
        String str = text;
        if (str != null) {
            // Only one leading and one trailing newline are dropped: "\nHi\n" shows "Hi", and
            // "\n\nHi" shows "\nHi". Null text stays null.
            if (str.startsWith("\n")) {
                str = str.substring(1);
            }
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        applyLayout(view2, getLayoutFlags());
        view2.setText(str);
        if (style != null) {
            view2.setTextSize(TextStyle.getTextSize(style.getSizeCode()));
            view2.setTypeface(style.getTypeface());
        }
        // Type 1 turns web addresses, emails, phone numbers and map addresses in the text into
        // links.
        if (type == 1) {
            // A click on the link runs its command (Go), which opens the address; the links
            // themselves are not clickable, so it opens once.
            view2.setOnClickListener(new TextClickListener(this, this));
            view2.setLinksClickable(false);
            Linkify.addLinks(view2, Linkify.ALL);
        }
        return view2;
    }

    @Override
    public final String toString() {
        return super.toString() + " " + text;
    }
}
