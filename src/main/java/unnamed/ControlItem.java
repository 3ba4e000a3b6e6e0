package unnamed;

/**
 * Class containing the information and controls associated with a control used
 * on a Setup form.
 *
 * During the lifetime of the class, the value field and the state of the
 * control are kept in synchronization so that it can be used to determine
 * whether changes were made in the form. The setValue() method is used to set
 * the state, and the getValue() method used to return the value if it differs
 * from the one set.
 *
 * Constructor parameters: bpo - the offset pointer for the parameter in the
 * data array, len - the number of possible values, item - the FormItem object
 * associated with the parameter
 */
public final class ControlItem {
    /* The value that the control was set with */
    private Object value;
    /* The offset in the setup data */
    public int offset;
    /* The length in bytes of the setup data */
    public int size;
    /* The number of possible of values */
    public int range;
    /* The form item object */
    private FormItem control; 

    public ControlItem(int bpo, int len, FormItem item) {
        offset = bpo;
        // Size is fixed at 1 here, so each setting takes a single byte. len is kept as range.
        size = 1;
        range = len;
        control = item;
    }

    /**
     * return the control
     */
    public final FormItem getControl() {
        return control;
    }

    /**
     * Set the value of the control passed in the constructor to the item
     * contained at position val, or write a string. Errors are ignored.
     */
    public final FormItem setValue(Object val) {
        // A non-Integer value gives index -1. Errors from the control are ignored, and the control
        // is returned so the caller can append it to a form.
        value = val;
        int ival = -1;
        if (val instanceof Integer)
            ival = ((Integer) val).intValue();
        try {
            if (control instanceof Choice)
                ((Choice) control).setSelectedIndex(ival);
            else if (control instanceof ScaledGauge)
                ((ScaledGauge) control).setStep(ival);
            else if (control instanceof SliderItem)
                ((SliderItem) control).setValue(ival);
            else if (control instanceof EditItem)
                ((EditItem) control).setText(val.toString());
        } catch (Exception ex) {
        }
        return control;
    }

    /**
     * Get the current value of the control. A null value is returned if the
     * current value of the control matches the saved value.
     */
    public final Object getValue() {
        Object retValue = value;
        // Integer.MIN_VALUE stays when the control type gives no number.
        int curValue = Integer.MIN_VALUE;
        if (control instanceof Choice)
            curValue = ((Choice) control).getSelectedIndex();
        else if (control instanceof SliderItem)
            curValue = ((SliderItem) control).getValue();
        else if (control instanceof EditItem)
            retValue = ((EditItem) control).getText();
        // check for equality of current value and stored value
        if (value instanceof Integer) {
            // A saved Integer is compared with the control's current number, and a saved String
            // with its current text. A match returns null, meaning unchanged.
            retValue = ((Integer) value).intValue() != curValue ? (Object) new Integer(curValue) : null;
        } else
            retValue = ((String) value).equals(retValue) ? null : retValue;
        return retValue;
    }
}
