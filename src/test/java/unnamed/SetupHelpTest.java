/*
 * Drives the whole app through AppHarness, started with AppHarness(true) as the timer screen tests
 * are, for Setup, Reset to defaults and Help. Each app test chooses menu labels, waits with
 * runUntil for the next screen, and reads the outcome through BaseTimerScreen.getSetting and the
 * timer's prefs. Each ends with pause().stop().destroy() so the activity is torn down. The later
 * tests check ControlItem and ScaledGauge scaling and Form item reuse without starting the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 7: the Setup form on the main screen's menu, Reset to defaults on it, and Help.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupHelpTest {

    @Test
    public void setupWritesTheSettingsAndTheNextStartUsesTheDisplayMode() throws Exception {
        AppHarness app = start();
        BaseTimerScreen screen = (BaseTimerScreen) app.activity.getController();
        // The menu is the failure message, so a missing Setup shows what was offered instead.
        assertTrue(app.menu().toString(), app.menu().contains("Setup"));
        View form = openSetup(app);
        List<RadioButton> radios = AppHarness.views(form, RadioButton.class);
        List<SeekBar> bars = AppHarness.views(form, SeekBar.class);
        // The stored values: Countdown, volume 80 and backlight 50 from the default set, Default end sound.
        assertEquals("[true, false, true, false]", checked(radios));
        // Sliders move in steps of ten over 0 to 100, so volume 80 sits at step 8 and backlight 50
        // at step 5.
        assertEquals(8, bars.get(0).getProgress());
        assertEquals(5, bars.get(1).getProgress());
        // All four fields fit on a 480x800 screen: a slider takes its own height, not the scroll view's.
        View decor = app.activity.getWindow().getDecorView();
        // Measuring and laying out with exact 480 by 800 specs gives the views real positions;
        // without it getLocationInWindow would report nothing useful.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int[] at = new int[2];
        // The fourth radio is the last field on the form, so if it is on screen all four are.
        radios.get(3).getLocationInWindow(at);
        assertTrue(at[1] + " is off the screen", at[1] < 800);

        // Radios are display mode then end sound. Index 1 picks Timer, steps 3 and 10 give volume
        // 30 and backlight 100, and index 3 picks end sound 1, hence "1 30 100 1" below.
        radios.get(1).performClick();
        slide(bars.get(0), 3);
        slide(bars.get(1), 10);
        radios.get(3).performClick();
        // Gives the form's change handlers time to run before OK closes it.
        app.run(200);
        choose(app, "OK");
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 5000));
        app.run(300); // the set's parameters are copied after the form is closed
        assertEquals("1 30 100 1", settings(screen));
        ParamMap params = screen.timer.getPrefs();
        assertEquals("30 100 1", params.get("volume") + " " + params.get("backlight") + " " + params.get("end sound"));

        choose(app, "Start");
        assertTrue(app.runUntil(() -> app.menu().contains("Stop"), 5000));
        // The display flags are private to TimerCanvas, so they are read by reflection.
        Field flags = TimerCanvas.class.getDeclaredField("m_displayFlags");
        flags.setAccessible(true);
        // Display mode Timer (1) shows the elapsed time: flags 5, where Countdown gives 6.
        assertEquals(5, flags.getInt(screen.canvas));
        app.controller.pause().stop().destroy();
    }

    @Test
    public void resetToDefaultsConfirmedBringsBackTheDefaultSettingsAndSets() throws Exception {
        AppHarness app = start();
        BaseTimerScreen screen = (BaseTimerScreen) app.activity.getController();
        // Volume is first moved to 30, so a reset back to 80 is a visible change.
        changeVolume(app, 3);
        assertEquals("0 30 50 0", settings(screen));

        openSetup(app);
        choose(app, "Reset to defaults");
        assertTrue(app.runUntil(() -> app.texts().contains("Do you want to reset all settings?")
                && app.menu().contains("No"), 5000));
        choose(app, "OK");
        // Start shows before the reset has reached the screen, so the wait also covers the timer
        // existing and volume being back at 80.
        assertTrue(app.runUntil(() -> app.menu().contains("Start") && screen.timer != null
                && screen.getSetting(2) == 80, 5000));
        assertEquals("0 80 50 0", settings(screen));
        assertEquals("80", screen.timer.getPrefs().get("volume"));
        // Twelve entries is the full preset list, the number the recent times keep.
        assertEquals(12, screen.timer.getEntries().size());
        app.controller.pause().stop().destroy();
    }

    @Test
    public void helpShowsTheTopicOfTheMainScreen() throws Exception {
        AppHarness app = start();
        // The screen's MenuManager command cache is counted before Help so its size can be
        // compared after Back.
        Field cache = MenuManager.class.getDeclaredField("commandCache");
        cache.setAccessible(true);
        Hashtable commands = (Hashtable) cache.get(app.screen().ui);
        int cached = commands.size();
        choose(app, "Help");
        assertTrue(app.runUntil(() -> app.texts().contains("Help") && app.menu().contains("Back"), 5000));
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Quick Timer"));
        assertTrue(texts.toString(), texts.get(1).startsWith("Quickly set an alarm"));
        choose(app, "Back");
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 5000));
        assertEquals(cached, commands.size()); // the help form's commands are not kept
        app.controller.pause().stop().destroy();
    }

    // Rules

    @Test
    public void aControlReadsItsStoredValueThroughItsGaugeScaling() {
        ScaledGauge gauge = new ScaledGauge("Volume", 11, 50, 0, 100);
        // control.setValue(80) leaves the gauge reading 80 while the control reports null. The
        // control only reports a value once the gauge is moved. Step 3 then reads as 30: the 11
        // positions span 0 to 100 in tens.
        ControlItem control = new ControlItem(2, 50, gauge);
        control.setValue(80);
        assertEquals(80, (int) gauge.getValue());
        assertNull(control.getValue());
        gauge.setValue(3); // the user moves the slider to step 3
        assertEquals(30, control.getValue());
    }

    @Test
    public void aSetupControlShownOnOneFormCanBeShownOnANewOne() {
        // As after the activity is made again: a new Setup form gets the same static controls.
        AndroidPlatform.context = RuntimeEnvironment.getApplication();
        Choice shared = new Choice("Display Mode", 1, new String[] {"Countdown", "Timer"});
        Form first = new Form("Setup");
        first.append(shared);
        first.createView();
        // createView attaches the choice's views to the first form, and removeItem lets go of
        // them. The second form then shows both options again as two radio buttons.
        first.removeItem(0);
        Form second = new Form("Setup");
        second.append(shared);
        assertEquals(2, AppHarness.views(second.createView(), RadioButton.class).size());
        // An item without justification inherits the one before and shares its row.
        TextItem left = new TextItem(null, "a");
        left.setLayoutFlags(1);
        TextItem next = new TextItem(null, "b");
        // The leading "x" item keeps left from being first on the form, so left and next are laid
        // out after another item.
        new Form("", new FormItem[] {new TextItem(null, "x"), left, next}).createView();
        assertSame(left.getView().getParent(), next.getView().getParent());
    }

    @Test
    public void resetDeclinedKeepsTheSettings() throws Exception {
        AppHarness app = start();
        BaseTimerScreen screen = (BaseTimerScreen) app.activity.getController();
        changeVolume(app, 3);
        openSetup(app);
        choose(app, "Reset to defaults");
        assertTrue(app.runUntil(() -> app.texts().contains("Do you want to reset all settings?")
                && app.menu().contains("No"), 5000));
        choose(app, "No");
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 5000));
        // The extra half second gives a late reset time to show, so the unchanged settings below
        // mean the reset was not applied.
        app.run(500);
        assertEquals("0 30 50 0", settings(screen));
        assertEquals("30", screen.timer.getPrefs().get("volume"));
        app.controller.pause().stop().destroy();
    }

    private static void choose(AppHarness app, String label) {
        // Fails with the offered menu in the message when the label isn't there; app.choose
        // reports whether it found it.
        assertTrue(label + " not in " + app.menu(), app.choose(label));
    }

    private static AppHarness start() {
        AppHarness app = new AppHarness(true);
        // The first start gets 15 seconds, longer than the 5 used for later screens.
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 15000));
        return app;
    }

    /** Chooses Setup and waits for its four fields; returns the activity's content. */
    private static View openSetup(AppHarness app) {
        // The content root is taken before Setup is chosen, and the same root holds the form once
        // it is shown.
        View content = app.activity.findViewById(android.R.id.content);
        choose(app, "Setup");
        // Four radio buttons are two display modes and two end sounds; Reset to defaults in the
        // menu confirms Setup's commands are up.
        assertTrue(app.runUntil(() -> AppHarness.views(content, RadioButton.class).size() == 4
                && app.menu().contains("Reset to defaults"), 5000));
        return content;
    }

    private static void changeVolume(AppHarness app, int step) {
        View form = openSetup(app);
        // Step 3 of the first slider is volume 30.
        slide(AppHarness.views(form, SeekBar.class).get(0), step);
        app.run(200);
        choose(app, "OK");
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 5000));
        app.run(300); // the set's parameters are copied after the form is closed
    }

    /** Moves a seek bar as a user's drag does: the listener hears fromUser true. */
    private static void slide(SeekBar bar, int step) {
        // setProgress alone reports fromUser false to the listener, so the listener is called
        // again with true as a drag would.
        bar.setProgress(step);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, step, true);
    }

    /** Display mode, volume, backlight and end sound. */
    private static String settings(BaseTimerScreen screen) {
        return screen.getSetting(83) + " " + screen.getSetting(2) + " " + screen.getSetting(80) + " "
                + screen.getSetting(82);
    }

    /**
     * Reports each radio's checked state in form order, as "[true, false, true, false]" for
     * Countdown with the default end sound.
     */
    private static String checked(List<RadioButton> radios) {
        List<Boolean> states = new ArrayList<>();
        for (CompoundButton b : radios) {
            states.add(b.isChecked());
        }
        return states.toString();
    }

}
