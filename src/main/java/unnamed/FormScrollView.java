/*
 * ScrollView used as a Form's root. Before each draw it rebuilds the form's rows when dirty, so
 * list changes made on other threads reach the layout on the GUI thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ScrollView;

final class FormScrollView extends ScrollView {
    private Form form;
    
    FormScrollView(Form formArg, Context context) {
        super(context);
        form = formArg;
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        if (form.dirty) {
            form.createView();
        }
        super.onDraw(canvas);
    }
}
