/*
 * DateTimeItem is a form item backed by an Android date or time picker, chosen by its mode. The
 * stored Date is kept apart from the picker.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.util.Date;

public final class DateTimeItem extends FormItem {
    private int mode;
    private ViewGroup picker;
    private Date date;
    
    // Modes: 1 = date, 2 = time, 3 = date and time
    public DateTimeItem(String label, int iMode) {
        super(label);
        // Only 2 keeps time mode; any other argument, 3 included, stores 1, which means date.
        mode = (iMode == 2) ? 2 : 1;
    }

    public final int getMode() {
        return mode;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }
    
    @Override
    protected final View createContentView() {
        // The mode is copied so that mapping date-and-time onto the date picker leaves the field
        // unchanged.
        int theMode = mode;
        if (theMode == 3) theMode = 1;
        
        if (theMode == 1) {
            // A new picker is made on each call and replaces the one held in the picker field.
            picker = new DatePicker(AndroidPlatform.context);
        } else {
            picker = new TimePicker(AndroidPlatform.context);
        }
        return picker;
    }
}
