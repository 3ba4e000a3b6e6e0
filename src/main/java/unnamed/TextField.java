/*
 * TextField is an EditText set up from a J2ME-style input constraint. The low 16 bits choose an
 * input filter and the Android input-type bits to add. Those InputType constants and the
 * setInputType method are found once by reflection in the static block; if any lookup fails,
 * setInputTypeMethod is null and the input type is never set. The soft keyboard is hidden when the
 * view is detached.
 */
package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.SingleLineTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.Vector;

public class TextField extends EditText {
    private static Method setInputTypeMethod;
    private static int emailInputType, decimalSignedFlags,
        numberClassFlag, textClassFlag, charWidth;
    /**
     * Package-visible so other classes in the package can test for multi-line input.
     */
    static int multiLineFlag;
    int inputType, maxLength;

    static {
        // Lookups run in order, so a failure leaves later constants at 0 and the method null.
        try {
            setInputTypeMethod = TextField.class.getMethod("setInputType",
                new Class[] { Integer.TYPE });
            Class returnType = Class.forName("android.text.InputType");
            emailInputType = returnType.getField("TYPE_TEXT_VARIATION_EMAIL_ADDRESS")
                .getInt(null);
            decimalSignedFlags = returnType.getField("TYPE_NUMBER_FLAG_DECIMAL")
                .getInt(null)
                | returnType.getField("TYPE_NUMBER_FLAG_SIGNED").getInt(null);
            multiLineFlag = returnType.getField("TYPE_TEXT_FLAG_MULTI_LINE")
                .getInt(null);
            numberClassFlag = returnType.getField("TYPE_CLASS_NUMBER").getInt(null);
            textClassFlag = returnType.getField("TYPE_CLASS_TEXT").getInt(null);
        } catch (Exception e) {
            setInputTypeMethod = null;
        }
    }
    
    public TextField(Context context, String initText, int newMaxLength, 
            int j2meInputType, int androidInputType) {
        super(context);
        
        // The full value is kept, including the upper bits removed below.
        inputType = j2meInputType;
        maxLength = newMaxLength;
        
        // For example, 0x10001 leaves 1, which selects the e-mail branch.
        j2meInputType = j2meInputType & 0xFFFF;
        
        Vector filters = new Vector();
        // The length limit is always the first filter.
        filters.add(new InputFilter.LengthFilter(newMaxLength));
        
        if (j2meInputType == 1) { // e-mail address
            filters.add(new LoginFilter.UsernameFilterGeneric());
            androidInputType = androidInputType | emailInputType;
        } else if (j2meInputType == 5) { // decimal
            // getInstance(sign, decimal): signed decimals here, unsigned whole digits in the
            // numeric branch.
            filters.add(DigitsKeyListener.getInstance(true, true));
            androidInputType = androidInputType | decimalSignedFlags;
        } else if (j2meInputType == 2) { // numeric
            filters.add(DigitsKeyListener.getInstance(false, false));
            androidInputType = androidInputType | numberClassFlag;
        } else if (j2meInputType == 0) { // any text
            // Any other constraint value adds no filter and no class bits.
            androidInputType = androidInputType | textClassFlag;
        }
        
        // Cached in a static field, so it is measured once with the default style.
        if (charWidth == 0) {
            charWidth = TextStyle.getDefault().getStringWidth("Y");
        }       

        // With charWidth 12, a limit of 10 gives 120 px, and a limit of 32 gives 384, capped to
        // 200.
        setMinWidth(Math.min(charWidth * newMaxLength, 200));
        setFilters((InputFilter[]) filters.toArray(new InputFilter[filters.size()]));

        setText(initText);
        
        // The single-line transformation is applied unless every multi-line bit is present in the
        // Android type.
        if ((androidInputType & multiLineFlag) != multiLineFlag) {
            setTransformationMethod(new SingleLineTransformationMethod());
        }

        // Only applied when setInputType was found by reflection
        if (setInputTypeMethod != null) {
            try {
                // If the call fails, the field keeps its default input type.
                setInputTypeMethod.invoke(this, new Object[] {
                    new Integer(androidInputType) });
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Errors from the input method service are ignored, so the detach still reaches super.
        try {
            InputMethodManager mgr = (InputMethodManager) 
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // Do nothing
        }
        super.onDetachedFromWindow();
    }
}
