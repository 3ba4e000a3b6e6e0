/*
 * SliderItem is a form item showing a SeekBar when interactive, or a square ProgressBar for
 * display only. The value lives in a field that is synced with the bar once the bar exists. Moves
 * made by the user go through updateValue to the form's listener.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class SliderItem extends FormItem implements SeekBar.OnSeekBarChangeListener {
    private int max, value;
    private ProgressBar bar;
    private boolean interactive;
    
    public SliderItem(String label, boolean interactiveArg, int maxArg, int initValue) {
        super(label);
        value = initValue; 
        max = maxArg;
        interactive = interactiveArg;
    }

    public Integer getValue() {
        // Once the bar exists, its live progress replaces the stored value.
        if (bar != null) value = bar.getProgress();
        return value;
    }
    
    @Override
    public final void setLabel(String newLabel) {
        super.setLabel(newLabel);
        // The label change also forces a content rebuild, so a new bar is made with the current
        // value and max.
        scheduleRefresh();
    }
    
    @Override
    public final void setLayoutFlags(int flags) {
        // Only interactive sliders may expand
        layoutFlags = interactive ? flags : flags & ~0x800;
    }
    
    public void setValue(int i) {
        value = i;
        // Before the bar is created, only the field is set; createContentView applies it.
        if (bar != null) bar.setProgress(i);
    }
    
    public final int getMax() {
        return max;
    }
    
    @Override
    protected final View createContentView() {
        if (interactive) {
            bar = new StyledSeekBar(AndroidPlatform.context);
            ((SeekBar) bar).setOnSeekBarChangeListener(this);
        } else {
            bar = new SquareProgressBar(AndroidPlatform.context);
        }
        
        // Only a display-only bar whose value is 2 runs in indeterminate mode.
        bar.setIndeterminate(!interactive && value == 2);
        bar.setMax(max);
        bar.setProgress(value);
        // The shown value is the baseline that later moves are compared with.
        updateValue(true);
        return bar;
    }
    
    public final boolean isInteractive() {
        return interactive;
    }
    
    @Override
    public final View createView() {
        LinearLayout container = (LinearLayout) super.createView();
        // Display-only bars stack the label above the bar; interactive ones keep LinearLayout's
        // default horizontal row.
        if (!interactive) container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user reach the form's listener.
        if (fromUser) updateValue(false);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
