/*
 * Runs a quick timer screen on top of the shared timer screen, supplying one named set, a list of
 * preferred times, its alert sounds and the commands offered in each timer state. A "Times"
 * request makes handle build a choice list with "Other" first and fill timeValues in step with it.
 * describe later maps the selected index back through that array and either starts the timer at
 * that time or opens the adjust controls. Settings 82, 83 and 80 drive sound choice, display mode
 * and backlight, and onSetup copies them, with setting 2, into the timer's preferences.
 */
package unnamed;

import java.util.Vector;

public class QuickTimerScreen extends BaseTimerScreen
        implements Labeled {

    /**
     * Static, so every instance returns this same one-name vector from getSetNames.
     */
    private static Vector quickTimerNames = new Vector();
    private ChoiceItem timeList;
    /**
     * Runs parallel to timeList shifted by one: timeList index 0 is "Other", and index i+1 shows
     * timeValues[i] seconds.
     */
    private int timeValues[];
    /**
     * True lists times through sortVector, false in the timer's own entry order; it starts true.
     */
    private boolean sortRecent;
    private Command clearCommand;
    private SoundPlayer completedAlert;
    private Command backlightOnCommand;
    private Command backlightOffCommand;

    static {
        quickTimerNames.addElement("Quick Timer");
        byte[] bytes = {-120, 33, -123, 53, 38, -40, 37, -78, -65, -93, 106, -127, 0, 9, 11, -19, 40, 8, -79, -35,
                64, 60, -110};
    }

    public QuickTimerScreen(RecordStoreAccess host) {
        super(host);
        sortRecent = true;
        clearCommand = new Command("Clear", 1, 3);
        backlightOnCommand = new Command("Backlight On", 1, 3);
        backlightOffCommand = new Command("Backlight Off", 1, 3);
    }

    @Override
    protected final String getSeed() {
        return "uk.co.zenleza.midp.et.QuickTimer";
    }

    // Return "Times"
    @Override
    protected final String getOpenLabel() {
        return "Times";
    }

    // Return quickTimerNames vector
    @Override
    protected final Vector getSetNames() {
        return quickTimerNames;
    }

    @Override
    protected final void prepareRecords() {
        // The set written here has the same name that getDefaultSet returns and that isSelectable
        // accepts.
        writeSet("Quick Timer", new String[]{"\t0\tm\t\t"});
    }

    @Override
    protected final String getDefaultSet() {
        return "Quick Timer";
    }

    // Lazily create the "Completed" alert
    @Override
    protected final SoundPlayer createDefaultPlayer() {
        // Built once and then reused, so repeated calls return the same player.
        if (completedAlert == null)
            completedAlert = new MidiSequencePlayer("Completed", new int[][]{
                    {0, 196608, 8, 90}, {480, 196608, 8, 90}, {480, 196608, 8, 90}, {960, 7, 0, 0}
            });
        return completedAlert;
    }

    // On started - set timer mode based on setting 83
    @Override
    final void handleStart() {
        // Setting 83 picks the display flags: 0 gives 6, 1 gives 5, and any other value gives 7.
        // The flags are set before super.handleStart runs.
        int mode = getSetting(83) != 0 ? (getSetting(83) != 1 ? 7 : 5) : 6;
        canvas.setDisplayFlags(mode);
        super.handleStart();
    }

    @Override
    public final void handleStop() {
        super.handleStop();
        // 6 is the mode the canvas is created with
        canvas.setDisplayFlags(6);
        // Rewinds to the first entry, as a cancel does when the timer is not active.
        if (!timer.isActive())
            timer.handleCancel();
    }

    @Override
    protected int getTrialDays() {
        return 0;
    }

    @Override
    public String getLogoPath(boolean flag) {
        return "/images/quicktimerIcon.png";
    }

    // Handle control definition for "Times" choice item.
    // Builds the choice list of times, with back command and
    // sort/recent toggle.
    @Override
    public final void handle(MenuEntry message) throws Exception {
        String s = message.key;

        // The list is built only when a timer exists; otherwise every request, "Times" included,
        // goes to the base class.
        if (s.equals("Times") && timer != null) {
            timeList = new ChoiceItem(s);
            Vector vector = timer.getEntries();
            int n = vector.size();

            // When sortRecent is true the shown order comes from sortVector, so timeValues follows
            // the shown order rather than the stored one.
            Vector display = sortRecent ? sortVector(vector) : vector;
            timeValues = new int[n];

            // Load icon (q24.png)
            BitmapImage clockIcon = loadImage("/images/q24.png");

            // "Other" takes index 0. Selecting it gives a time of 0, which opens the adjust
            // controls instead of starting the timer.
            timeList.append("Other", clockIcon);

            for (int i = 0; i < n; i++) {
                String timeStr = "";
                try {
                    // An entry that is not an Integer, or that fails to format, leaves an empty
                    // label and a 0 in timeValues, so selecting it behaves like "Other".
                    int secs = ((Integer) display.elementAt(i)).intValue();
                    timeValues[i] = secs;
                    timeStr = TimerCanvas.formatTime(secs);
                } catch (Exception e) {
                    // keep empty string
                }
                timeList.append(timeStr, clockIcon);
            }

            message.value = timeList;
            message.flags = 256;
            // The second label names the order not in use: "Recent" while sorted, "Sort" while in
            // recent order. describe flips sortRecent when the matching command arrives.
            message.extra = new Object[]{
                    MenuManager.backCommand,
                    sortRecent ? "Recent" : "Sort"
            };
        } else {
            super.handle(message);
            if (s.equals(getAppName())) {
                message.text = "Quick Timer";
            }
        }
    }

    // Build alert players: Repeating Tick MIDI, Single Beep tone, Single Tone
    @Override
    protected void registerSounds(AlertList alerts) {
        alerts.addElement(new MidiSequencePlayer("Repeating Tick", new int[][]{
                {0, 196608, 115, 65}, {480, 196608, 115, 65}, {480, 196608, 115, 65}, {960, 7, 0, 0}
        }));
        alerts.addElement(new ToneSequencePlayer("Single Beep", 1000));
        alerts.addElement(new ToneSequencePlayer("Single Tone", 4000));
        // timerMode is the loop count that SessionTicker passes to setLoopCount for an alarm tick
        // when soundIndex is -2. Any value but 1 also gives the ticker its 300000 ms idle timeout.
        timerMode = 100;
    }

    @Override
    protected TimerCanvas createCanvas() {
        TimerCanvas qt = super.createCanvas();
        // Mode 6 matches handleStart with setting 83 at 0, and is the value handleStop restores.
        qt.setDisplayFlags(6);
        return qt;
    }

    // Handle user interaction. If Times selected, apply chosen time.
    @Override
    public final String describe(MenuEntry message) throws Exception {
        String name = message.key;
        String cmd = message.title;
        String result = null;

        if (cmd == "Clear") {
            if (canvas != null)
                canvas.clearTime();
            requestRepaint();
        } else if ((name == "Times") && (cmd == ChoiceItem.SELECT_COMMAND.getLabel())) {
            // Index 0 is "Other". That index, or one past the end of timeValues, leaves val at 0.
            int index = timeList.getSelectedIndex();
            int val = 0;

            if (index != 0) {
                try {
                    val = timeValues[index - 1];
                } catch (Exception e) {
                    // keep 0
                }
            }

            // Shifts the interval by the difference, so the remaining time becomes val. With 120 s
            // remaining, a chosen 300 s adjusts by +180; "Other" adjusts by -120, which brings it
            // to 0.
            timer.adjustInterval(val - timer.getRemainingSeconds());

            // A zero time opens the adjust controls for manual entry. Any other time starts at
            // once through handleStart, which also sets the display mode.
            if (val == 0) {
                canvas.showAdjustControls();
            } else {
                handleStart();
            }

            result = "Back";
        } else if (cmd == "Sort") {
            result = null;
            // Only the flag changes; the new order appears when handle next builds the "Times"
            // list.
            sortRecent = true;
        } else if (cmd == "Recent") {
            result = null;
            sortRecent = false;
        } else if (cmd == "Restart") {
            // The start second moves on by the seconds already run, so the set time runs again.
            int[] state = timer.saveState();
            state[2] += timer.getElapsedSeconds();
            timer.restore(state);
            requestRepaint();
        } else if ((cmd == "Backlight On") || (cmd == "Backlight Off")) {
            // Setting 80 above 0 keeps the screen awake; On gives the Backlight control's default.
            int level = (cmd == "Backlight On") ? backlightControl.range : 0;
            setSetting(80, level);
            // Writing key 4 keeps the timer's preferences in step with setting 80, the same
            // pairing that onSetup uses.
            timer.getPrefs().put(TimerSettings.getKey(4), "" + level);
            requestRepaint();
        } else {
            result = super.describe(message);
        }
        return result;
    }

    @Override
    protected final void addCommands(Vector vector) {
        // Branches are tested in order, so the first matching timer state decides. Only the
        // running branch returns early; the others also receive the base class commands from
        // super.addCommands.
        if (timer == null) {
            vector.addElement(startCommand);
        } else if (timer.isActive()) {
            vector.addElement(startCommand);
            vector.addElement(openCommand);
            vector.addElement(clearCommand);
        } else if (timer.hasStopped()) {
            // The elapsed time has reached the set time: the timer stands at its end.
            vector.addElement(stopCommand);
        } else if (timer.hasStopped() || timer.getElapsedSeconds() < 0) {
            vector.addElement(startCommand);
            vector.addElement(openCommand);
            vector.addElement(clearCommand);
        } else {
            // Running or paused: stop comes first, then resume while paused, or pause, Restart and
            // the volume pair while running. The backlight toggle chosen by isKeepAwake comes
            // last.
            vector.addElement(stopCommand);

            if (timer.isPaused()) {
                vector.addElement(resumeCommand);
            } else {
                vector.addElement(pauseCommand);

                if (timer.getElapsedSeconds() >= 0) {
                    vector.addElement("Restart");
                }

                vector.addElement("Volume +");
                vector.addElement("Volume -");
            }

            // The toggle offers the opposite of the current keep-awake state, so describe's
            // backlight branch gets the command that changes it.
            if (!isKeepAwake()) {
                vector.addElement(backlightOnCommand);
            } else {
                vector.addElement(backlightOffCommand);
            }
            return;
        }

        super.addCommands(vector);
    }

    // On start - if no saved times exist, pre-fill with defaults:
    // 2h, 1h, 45min, 30min, 25min, 20min, 15min, 10min, 5min, 4min, 3min, 1min
    @Override
    public final void startApp(boolean resumed) {
        super.startApp(resumed);
        try {
            // Only an empty entry list is seeded, so times already recorded are kept on later
            // starts. The durations are in seconds and are recorded in the order listed.
            if (timer.getEntries().size() == 0) {
                int defaults[] = new int[]{
                        7200, 3600, 2700, 1800, 1500, 1200, 900, 600, 300, 240, 180, 60
                };
                for (int i = 0; i < defaults.length; i++) {
                    timer.recordDuration(defaults[i]);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null timer, is reported as a queued message rather than
            // ending startApp.
            queueMessage("Information", "Prepare session failed - " + e);
        }
    }

    // Apply index - setting 82 minus one, or -2 when that is negative.
    @Override
    final void selectSound(int idx) {
        // For example, setting 82 at 3 selects sound 2, while at 0 the value -1 becomes -2. That
        // is the value SessionTicker compares soundIndex with before setting a loop count.
        int val = getSetting(82) - 1;
        super.selectSound(val < 0 ? -2 : val);
    }

    // Check init property - accepts "Quick Timer"
    @Override
    public final boolean isSelectable(String s) {
        return s.equals("Quick Timer");
    }

    // Key override
    @Override
    protected final String getKeyOverride() {
        return "155081";
    }

    // On setup - register the setup controls, then copy settings
    // 2, 82 and 80 into the session parameters.
    @Override
    protected final void onSetup() {
        Vector controls = new Vector();
        controls.addElement(displayModeControl);
        controls.addElement(volumeControl);
        controls.addElement(backlightControl);
        controls.addElement(endSoundControl);

        // The controls reach setup in the order they were added.
        ControlItem[] items = new ControlItem[controls.size()];
        controls.copyInto(items);
        super.setup(items);

        // Add special parameters
        if (timer != null) {
            // Settings 2, 82 and 80 go to preference keys 2, 6 and 4. The copy is skipped while no
            // timer exists.
            ParamMap params = timer.getPrefs();
            params.put(TimerSettings.getKey(2), "" + getSetting(2));
            params.put(TimerSettings.getKey(6), "" + getSetting(82));
            params.put(TimerSettings.getKey(4), "" + getSetting(80));
        }
    }

    @Override
    protected final boolean allowTrial() {
        return true;
    }
}
