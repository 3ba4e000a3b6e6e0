/*
 * Abstract base for an interval-timer screen built on a stored-settings player. The constructor
 * binds control items to shared static choices and gauges, keeps only the enabled sound players
 * that registerSounds supplies, and registers the interval record layout. handle and describe list
 * the stored sets (record stores ending in " ST"), open the chosen one into an IntervalTimer, and
 * route the Start, Stop, Pause, Resume and volume commands. tick aligns to a fixed millisecond
 * phase and calls timer.update once per wall-clock second. On status 1 or 2 it either signals the
 * SessionTicker under its monitor or selects and starts the sound directly. onSave and startApp
 * keep the current set name at data bytes 8 to 35 and the timer state from offset 40.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseTimerScreen extends StoredSettingsPlayer
{
    protected static SoundPlayer soundPlayer;
    /**
     * Entries are "Default" followed by every sound name; the selected position is stored as
     * setting 82.
     */
    private static Choice endSoundChoice;
    private static String[] endSoundNames;
    /**
     * Holds only the players that reported isEnabled() at construction, so its indices match
     * soundNames and setting 82 minus one.
     */
    private static AlertList players;
    private static RecordIndex recordIndex;
    private static FormItem[] recordFields;
    /**
     * Version byte from recordIndex.add, passed to every RecordSetting opened on a " ST" store.
     */
    private static byte recordVersion;
    public static String[] soundNames;
    /**
     * Position of defaultSoundName among the enabled players, falling back to 0 when the name is
     * absent.
     */
    static int defaultSoundIndex;
    protected Command startCommand;
    protected Command pauseCommand;
    protected Command resumeCommand;
    protected Command stopCommand;
    Command openCommand;
    private ControlItem vibrateControl;
    private ControlItem repeatsControl;
    private ControlItem countdownControl;
    protected ControlItem volumeControl;
    protected ControlItem backlightControl;
    protected ControlItem displayModeControl;
    private ControlItem advertControl;
    /**
     * The five controls that onReset writes defaults for, each by its offset, size and range.
     */
    private ControlItem[] controls;
    private static Choice vibrateChoice;
    private static ScaledGauge backlightGauge;
    private static Choice backgroundChoice;
    private static Choice fullAdvertChoice;
    private static Choice locationChoice;
    private static Choice displayModeChoice;
    private static Choice countdownChoice;
    private static ScaledGauge volumeGauge;
    private static EditItem repeatsItem;
    private static String defaultSoundName;
    /**
     * Set only when the system property "supports.mixing" equals "true" in any case; while false,
     * selectPlayer releases the previous player before switching to another.
     */
    private static boolean supportsMixing;
    protected int timerMode;
    private Displayable currentDisplay;
    /**
     * Name of the open set; onSave writes it into the 28-byte name field and startApp reads it
     * back.
     */
    private String currentSet;
    /**
     * Last set picked from the list; handle uses it to preselect that row when the list is shown
     * again.
     */
    private String selectedSetName;
    protected IntervalTimer timer;
    /**
     * When set while the timer reports active, the next running tick refreshes the canvas once and
     * clears it.
     */
    boolean pendingRefresh;
    /**
     * Set by requestAdvert and consumed by the next tick in state 1, which opens the "Advert
     * Settings" form.
     */
    private boolean advertPending;
    private FrameTimer frameTimer;
    SoundPlayer currentPlayer;
    protected ControlItem endSoundControl;
    SessionTicker ticker;
    /**
     * Whole-second count of the last processed tick; timer.update runs only when this value
     * changes, so several ticks inside one second cause one update.
     */
    private int lastSecond;
    /**
     * Millisecond phase within each second at which ticks are aimed; Integer.MIN_VALUE means not
     * yet captured, which handleStart sets so the next running tick takes a fresh phase.
     */
    private int millisOffset;
    private EditItem nameItem;
    /**
     * 999 when unlicensed and Integer.MAX_VALUE when licensed, set in startApp and passed to every
     * TimerSettings.
     */
    private int maxRecords;
    /**
     * Index into players, or -2 for the end sound chosen in setting 82 (or the default player when
     * that setting is 0).
     */
    int soundIndex;
    /**
     * Together with lastSoundIndex, a cache that lets selectPlayer reuse currentPlayer; both
     * change only after setVolume and realize succeed, so a failed attempt is retried on the next
     * call.
     */
    private int lastVolume;
    private int lastSoundIndex;
    protected TimerCanvas canvas;

    /**
     * The static choices and gauges used here are created in the static initializer, which runs
     * before any constructor. The static player list, sound names and record index are rebuilt on
     * every construction. getOpenLabel is called from here, before subclass fields are
     * initialized.
     */
    public BaseTimerScreen(RecordStoreAccess context)
    {
        super(context);
        this.startCommand = new Command("Start", 4, 1);
        this.pauseCommand = new Command("Pause", 4, 1);
        this.resumeCommand = new Command("Resume", 4, 1);
        this.stopCommand = new Command("Stop", 3, 2);
        this.openCommand = new Command(getOpenLabel(), 1, 2);
        this.vibrateControl = new ControlItem(0, 1, vibrateChoice);
        this.repeatsControl = new ControlItem(3, 1, repeatsItem);
        this.countdownControl = new ControlItem(1, 1, countdownChoice);
        this.volumeControl = new ControlItem(2, 50, volumeGauge);
        this.backlightControl = new ControlItem(80, 50, backlightGauge);
        new ControlItem(81, 1, backgroundChoice);
        this.displayModeControl = new ControlItem(83, 0, displayModeChoice);
        this.advertControl = new ControlItem(84, 0, fullAdvertChoice);
        new ControlItem(85, 0, locationChoice);
        // Only these five controls get defaults in onReset. Offset 2 is the volume read by
        // getSetting(2) throughout.
        this.controls = new ControlItem[] { this.volumeControl, this.vibrateControl, this.countdownControl, this.repeatsControl, this.backlightControl };
        this.timerMode = 1;
        this.currentSet = null;
        this.timer = null;
        this.pendingRefresh = false;
        this.advertPending = false;
        // A missing property leaves supportsMixing false.
        String mixing = System.getProperty("supports.mixing");
        if ((mixing != null) && (mixing.toLowerCase().equals("true")))
            supportsMixing = true;
        players = new AlertList();
        // Disabled players are removed by walking backwards, so each removal shifts only entries
        // already checked.
        registerSounds(players);
        for (int i = players.size() - 1; i >= 0; i--)
            if (!((SoundPlayer)players.elementAt(i)).isEnabled())
                players.removeElementAt(i);
        for (int i = players.size() - 1; i >= 0; i--)
        {
            SoundPlayer player = (SoundPlayer)players.elementAt(i);
            // Each remaining player gets its own listener that is bound to that player.
            player.setPlayerListener(new PlayerListener(player));
        }
        // Names are taken after filtering, so soundNames[i] always names players.elementAt(i).
        soundNames = players.getNames();
        defaultSoundIndex = players.indexOfName(defaultSoundName);
        if (defaultSoundIndex == -1)
            defaultSoundIndex = 0;
        // Entry 0 is "Default" and entry i+1 is soundNames[i]. For example, a stored setting 82 of
        // 3 selects players index 2 in selectPlayer, while 0 falls back to createDefaultPlayer.
        endSoundNames = new String[soundNames.length + 1];
        endSoundNames[0] = "Default";
        System.arraycopy(soundNames, 0, endSoundNames, 1, soundNames.length);
        endSoundChoice = new Choice("End Sound", LicenceManager.startMode, endSoundNames);
        this.endSoundControl = new ControlItem(82, 0, endSoundChoice);
        recordFields = Interval.ITEMS;
        recordIndex = new RecordIndex();
        // The "Interval" layout is registered once per construction, and its returned version is
        // kept as a byte.
        recordVersion = ((byte)recordIndex.add("Interval", Interval.ITEMS));
        // Icons are optional; when an image fails to load, the command simply keeps no icon.
        BitmapImage localBitMap = LicenceManager.loadImage("/images/ic_action_play.png");
        if (localBitMap != null)
        {
            this.startCommand.setIcon(localBitMap);
            this.resumeCommand.setIcon(localBitMap);
        }
        localBitMap = LicenceManager.loadImage("/images/ic_action_stop.png");
        if (localBitMap != null)
            this.stopCommand.setIcon(localBitMap);
        localBitMap = LicenceManager.loadImage("/images/ic_action_pause.png");
        if (localBitMap != null)
            this.pauseCommand.setIcon(localBitMap);
        localBitMap = LicenceManager.loadImage("/images/ic_action_accept.png");
        if (localBitMap != null)
        {
            MenuManager.okCommand.setIcon(localBitMap);
            MenuManager.confirmCommand.setIcon(localBitMap);
        }
        Object[] labels = HelpTexts.labels;
        // The labels alternate key and help text, so the loop steps by two and the array needs an
        // even length.
        for (int j = 0; j < labels.length; j += 2)
            ui.putHelp(labels[j], labels[(j + 1)]);
        this.frameTimer = new FrameTimer();
    }

    /**
     * Closes every listed player; a RuntimeException from one is ignored so the rest are still
     * closed.
     */
    private static void stopPlayers()
    {
        Enumeration e = players.elements();
        while (e.hasMoreElements())
            try
            {
                ((SoundPlayer)e.nextElement()).close();
            }
            catch (RuntimeException localRuntimeException)
            {
            }
    }

    /**
     * Any failure in stop or close is ignored. The finally block always clears currentPlayer,
     * which forces the next selectPlayer call to choose and realize a player again.
     */
    final void closePlayer()
    {
        if (this.currentPlayer != null)
            try
            {
                this.currentPlayer.stop();
                this.currentPlayer.close();
            }
            catch (Exception localException)
            {
            }
            finally
            {
                this.currentPlayer = null;
            }
    }

    /**
     * Saves the timer and then stops the ticker; the timer reference is cleared only when both
     * steps succeed, because either exception propagates first.
     */
    private void closeTimer()
    {
        if (this.timer != null)
        {
            try
            {
                this.timer.save();
            }
            catch (RuntimeException localRuntimeException1)
            {
                throw localRuntimeException1;
            }
            try
            {
                this.ticker.stop();
            }
            catch (RuntimeException localRuntimeException2)
            {
                throw localRuntimeException2;
            }
            this.timer = null;
        }
    }

    /**
     * Builds set names from the host's store list; a null list gives an empty Vector.
     */
    private Vector listSetNames()
    {
        String[] storeNames = host.listNames();
        Vector setNames = new Vector();
        if (storeNames != null)
            for (int i = 0; i < storeNames.length; i++)
            {
                String storeName = storeNames[i];
                // Only store names ending in " ST" count as sets, with the suffix removed; for
                // example, "Run ST" gives "Run". Stores ending in rsSuffix and all other
                // stores are skipped.
                if (!storeName.endsWith(rsSuffix))
                {
                    String setName = null;
                    if (storeName.endsWith(" ST"))
                        setName = storeName.substring(0, storeName.length() - " ST".length());
                    if (setName != null)
                        setNames.addElement(setName);
                }
            }
        return setNames;
    }

    /**
     * Plays only when setting 2 is above zero; if startPlayer throws, a host beep at the same
     * volume is played instead, and a null player does nothing.
     */
    void prepareSound(SoundPlayer player)
    {
        if (player != null)
        {
            byte volume = (byte)getSetting(2);
            if (volume > 0)
                try
                {
                    player.startPlayer();
                }
                catch (Exception localException)
                {
                    host.beep(SharedInstance.INSTANCE, volume);
                }
        }
    }

    /**
     * Returns the player for the current sound and volume, reusing currentPlayer when neither has
     * changed since the last successful setup.
     */
    final SoundPlayer selectPlayer()
    {
        SoundPlayer player;
        int endSound;
        byte volume = (byte)getSetting(2);
        // At volume 0 the current player is returned unchanged, possibly null, and the cache is
        // left as it is.
        if (volume == 0)
        {
            player = this.currentPlayer;
        }
        else
        {
            // -2 selects the configured end sound, or the default player when none is set
            int index = this.soundIndex;
            // Example: soundIndex -2 with setting 82 equal to 2 resolves to index 1; with setting
            // 82 equal to 0 it stays -2 and uses createDefaultPlayer.
            if (index == -2)
            {
                endSound = getSetting(82);
                if (endSound != 0)
                    index = endSound - 1;
            }
            if ((this.lastSoundIndex != index) || (this.lastVolume != volume) || (this.currentPlayer == null))
            {
                // createDefaultPlayer is called again on every reselection with index -2, so a
                // changed volume yields a new default player.
                if (index == -2)
                    player = createDefaultPlayer();
                else
                    player = (SoundPlayer)players.elementAt(index);
                // Without mixing support only one player is allocated at a time: the old one is
                // deallocated, or closed if deallocation throws, before the new one becomes
                // current.
                if ((player != this.currentPlayer) && (this.currentPlayer != null) && (!supportsMixing))
                    try
                    {
                        this.currentPlayer.deallocate();
                    }
                    catch (Exception localException1)
                    {
                        this.currentPlayer.close();
                    }
                this.currentPlayer = player;
                if ((player instanceof MidiSequencePlayer))
                    ((MidiSequencePlayer)player).useLinearVolume();
                // Setup errors are ignored and the player is still returned; because the cache is
                // not updated, the next call tries the setup again.
                try
                {
                    player.setVolume(volume);
                    player.realize();
                    this.lastVolume = volume;
                    this.lastSoundIndex = index;
                }
                catch (Exception localException2)
                {
                }
            }
            else
            {
                player = this.currentPlayer;
            }
        }
        return player;
    }

    // Next full-second boundary, shifted by the millisecond offset the timer was started at
    private long adjustTime(long now)
    {
        long next;
        // Before a phase is captured, the next tick is simply one second later.
        if (this.millisOffset == Integer.MIN_VALUE)
        {
            next = now + 1000L;
        }
        else
        {
            // Example: now 12345 and offset 400 give second 12000; 400 is above 345, so next is
            // 12400. With offset 300, 300 is not above 345, so next is 13300.
            long second = now / 1000L * 1000L;
            next = this.millisOffset > (int)(now - second) ? second : second + 1000L;
            next += this.millisOffset;
        }
        return next;
    }

    /**
     * Rebuilds the IntervalTimer only when there is none or it belongs to another set; in both
     * cases the set becomes current and the ticker is started.
     */
    private void openSet(String name)
    {
        RecordSetting store = null;
        try
        {
            if ((this.timer == null) || (!this.timer.getName().equals(name)))
            {
                RecordSetSelector selector = new RecordSetSelector(recordIndex, recordFields);
                store = new RecordSetting(host, name + " ST", recordVersion);
                // A set known to the subclass whose store holds no records is filled by
                // prepareRecords before the timer is built on it.
                Vector setNames = getSetNames();
                int empty;
                if (setNames.contains(name))
                {
                    Thread.yield();
                    store.open(selector);
                    // empty becomes 1 when the store has no records and 0 otherwise.
                    empty = store.getNumRecords() <= 0 ? 1 : 0;
                    store.close();
                    if (empty != 0)
                    {
                        ui.showLoading("Preparing " + name);
                        prepareRecords();
                    }
                }
                TimerSettings settings = new TimerSettings(store, selector, this.maxRecords);
                this.timer = new IntervalTimer(this, name, settings);
            }
            this.currentSet = name;
            this.ticker.start();
        }
        catch (Exception localException)
        {
            // On failure the store is closed and the exception passes on; currentSet and the
            // ticker stay untouched if the failure came first.
            if (store != null)
                store.close();
            throw localException;
        }
    }

    /**
     * Label of openCommand; it is read in the constructor, so an override must not depend on
     * subclass fields.
     */
    protected String getOpenLabel()
    {
        return "Open";
    }

    final boolean isAdvertWaiting()
    {
        return getSetting(83) == 1;
    }

    /**
     * The subclass's set names, used by openSet to decide whether to prepare records and by
     * onReset to rebuild stores.
     */
    protected abstract Vector getSetNames();

    /**
     * Fills stores with records; called from startApp when no sets exist and from openSet when a
     * known set is empty.
     */
    protected abstract void prepareRecords();

    /**
     * Set opened by startApp when no saved name is present; null opens nothing.
     */
    protected String getDefaultSet()
    {
        return null;
    }

    /**
     * Returns the canvas to screen mode 0 and requests a repaint; the repaint happens even without
     * a canvas.
     */
    protected final void showStopped()
    {
        if (this.canvas != null)
        {
            this.canvas.showScreenMode(0);
            this.canvas.invalidate();
        }
        super.requestRepaint();
    }

    public final byte getVolume()
    {
        return (byte)getSetting(2);
    }

    // A backlight setting above 0 keeps the screen on, so the app does not sleep in the background
    final boolean isKeepAwake()
    {
        return getSetting(80) > 0;
    }

    // The licence status label, for example "(Licensed)"
    @Override
    public String getStatusText(boolean full)
    {
        return getLabel();
    }

    protected abstract SoundPlayer createDefaultPlayer();

    /**
     * Does nothing when there is no timer or it has already stopped.
     */
    final void pauseTimer()
    {
        if ((this.timer != null) && (!this.timer.hasStopped()))
        {
            this.timer.setPaused(true);
            if (this.canvas != null)
            {
                this.canvas.showScreenMode(0);
                this.canvas.invalidate();
            }
            super.requestRepaint();
        }
    }

    final void resumeTimer()
    {
        if ((this.timer != null) && (!this.timer.hasStopped()))
        {
            this.timer.resume();
            if (this.canvas != null)
            {
                this.canvas.showScreenMode(0);
                this.canvas.invalidate();
            }
            super.requestRepaint();
        }
    }

    /**
     * The canvas is read here without a null check, so this requires a canvas created by handle.
     */
    final void nextPhase()
    {
        if ((this.timer != null) && (!this.timer.hasStopped()))
        {
            this.timer.next();
            if (this.canvas.isVisible())
                this.canvas.refresh();
        }
    }

    final void previousPhase()
    {
        if ((this.timer != null) && (!this.timer.hasStopped()))
        {
            this.timer.toggle();
            if (this.canvas.isVisible())
                this.canvas.refresh();
        }
    }

    /**
     * If handleCancel returns false the canvas is pushed. Otherwise the display is reset and
     * millisOffset is cleared, so the next running tick captures a new second phase before
     * refreshDisplay.
     */
    void handleStart()
    {
        if (this.timer != null)
            if (!this.timer.handleCancel())
                ui.pushDisplay(0, this.canvas);
            else
            {
                if (this.canvas != null)
                {
                    this.canvas.showScreenMode(0);
                    this.canvas.invalidate();
                }
                super.requestRepaint();
                this.millisOffset = Integer.MIN_VALUE;
                refreshDisplay();
            }
    }

    /**
     * With a ticker, the pause is scheduled and notify is called inside its monitor, as Java
     * requires; without one, the player is closed directly. The base isSelectable is always false,
     * so the canvas is always reset here.
     */
    void handleStop()
    {
        if (this.timer != null)
        {
            if (this.canvas != null)
                ui.setCommands(this.canvas, null, null, null);
            if (this.ticker != null)
                synchronized (this.ticker)
                {
                    this.ticker.schedulePause();
                    this.ticker.notify();
                }
            else
                closePlayer();
            this.timer.finish();
            if (!isSelectable(this.timer.getName()))
            {
                if (this.canvas != null)
                {
                    this.canvas.showScreenMode(0);
                    this.canvas.invalidate();
                }
                super.requestRepaint();
            }
        }
    }

    public final void requestAdvert()
    {
        this.advertPending = true;
    }

    /**
     * Number of settings this screen stores.
     */
    protected int getSettingsCount()
    {
        return 31;
    }

    /**
     * Per-tick driver: when stopped or not running, it only delegates; when running, it does trial
     * checks, the once-per-second timer update, sound scheduling and backlight flashing, then asks
     * the frame timer for the next delay.
     */
    @Override
    protected final void tick(long delay) throws Exception
    {
        long nextDelay = 0L;
        if (isStopped())
        {
            if (this.timer != null)
               System.currentTimeMillis();
            super.tick(delay);
        }
        else if (isRunning())
        {
            // Captures the current millisecond phase. Above 900 it waits out the second and uses
            // phase 0. Example: 950 gives a 50 ms align delay and offset 0, while 420 keeps offset
            // 420 with no delay.
            if (this.millisOffset == Integer.MIN_VALUE)
            {
                this.millisOffset = (int)(System.currentTimeMillis() % 1000L);
                long alignDelay;
                if (this.millisOffset > 900)
                {
                    alignDelay = 1000 - this.millisOffset;
                    this.millisOffset = 0;
                }
                else
                {
                    alignDelay = 0L;
                }
                this.frameTimer.beginFrame(alignDelay);
            }
            if (this.frameTimer != null)
                this.frameTimer.endFrame();
            long l3 = System.currentTimeMillis();
            long nextTick = adjustTime(l3);
            // Only state 1 does timer work; other states just pass the delay on.
            switch (state)
            {
            case 1:
                if (!isLicensed())
                {
                    // Trial: use is allowed on three distinct days, stored in settings 4 to 6
                    byte b2 = (byte)((byte)(int)(l3 / 86400000L % 100L) + 1);
                    int j;
                    // A free slot records today and shows the notice once; a slot matching today
                    // stops the search. j reaches 3 only when all three slots hold other days,
                    // which opens the licence menu.
                    for (j = 0; j < 3; j++)
                    {
                        byte b3 = (byte)getSetting(4 + j);
                        if (b3 == 0)
                        {
                            setSetting(4 + j, b2);
                            queueMessage("Information", "Use of " + getAppName() + " is restricted to 3 separate days during the trial period.");
                            break;
                        }
                        if (b3 == b2)
                            break;
                    }
                    if (j == 3)
                        showLicenceMenu();
                }
                if (this.advertPending)
                {
                    this.advertPending = false;
                    ControlItem[] advertControls = { this.advertControl, null };
                    super.runSetup(new Form("Advert Settings"), advertControls);
                }
                int priority = Thread.currentThread().getPriority();
                boolean timing = false;
                // The per-second work runs only when the timer exists and isActive() returns
                // false; otherwise a pending refresh is applied.
                if (this.timer != null)
                    if (!this.timer.isActive())
                        timing = true;
                    else if (this.pendingRefresh)
                    {
                        this.canvas.refresh();
                        this.pendingRefresh = false;
                    }
                if (timing)
                {
                    // Priority is raised by three, capped at MAX_PRIORITY, only from
                    // NORM_PRIORITY, and it is set back to NORM_PRIORITY on ticks that skip this
                    // block.
                    if (priority == Thread.NORM_PRIORITY)
                    {
                        Thread.currentThread().setPriority(Math.min(priority + 3, Thread.MAX_PRIORITY));
                    }
                    int second = (int)(l3 / 1000L);
                    if (second != this.lastSecond)
                    {
                        this.lastSecond = second;
                        int status = this.timer.update(l3);
                        // Without a ticker, time spent in selectPlayer is taken off the 200 ms
                        // pause. Example: 80 ms of setup leaves a 120 ms sleep, and more than 200
                        // ms means no sleep.
                        long alarmDelay = 200L;
                        if (status == 2)
                            if (this.ticker != null)
                                synchronized (this.ticker)
                                {
                                    this.ticker.scheduleStart();
                                    this.ticker.notify();
                                }
                            else
                            {
                                selectPlayer();
                                alarmDelay -= System.currentTimeMillis() - l3;
                            }
                        if (alarmDelay > 0L)
                            try
                            {
                                Thread.sleep(alarmDelay);
                            }
                            catch (Exception localException)
                            {
                            }
                        if ((this.canvas != null) && this.canvas.isVisible())
                            this.canvas.refresh();
                        // Status 2 starts the alarm after the refresh; status 1 only prepares the
                        // player without playing it. Other statuses just refresh.
                        if (status == 2)
                        {
                            if (this.ticker != null)
                                synchronized (this.ticker)
                                {
                                    this.ticker.scheduleAlarm();
                                    this.ticker.notify();
                                }
                            else
                                prepareSound(this.currentPlayer);
                        }
                        else if (status == 1)
                            if (this.ticker != null)
                                synchronized (this.ticker)
                                {
                                    this.ticker.scheduleStart();
                                    this.ticker.notify();
                                }
                            else
                                selectPlayer();
                        // When the backlight setting is 0 and the running timer is silent, with 6
                        // or 7 elapsed seconds and more than 10 left, a notice shows for two
                        // seconds and then the display is cleared and the app stopped.
                        if ((!isKeepAwake()) && (this.timer != null) && (!this.timer.hasStopped()) && (this.timer.isSilent()))
                        {
                            int elapsed = this.timer.getElapsedSeconds();
                            if ((elapsed > 5) && (elapsed <= 7) && (this.timer.getRemainingSeconds() > 10))
                            {
                                this.canvas.showMessage("Background sleep\nuntil next\nInterval");
                                try
                                {
                                    Thread.sleep(2000L);
                                }
                                catch (InterruptedException localInterruptedException)
                                {
                                    // The interrupt passes on unchecked through sneakyThrow.
                                    throw sneakyThrow(localInterruptedException);
                                }
                                host.setDisplayable((Displayable)null);
                                stopApp();
                            }
                        }
                        if (!this.timer.hasStopped())
                            if (!this.timer.isActive())
                            {
                                // With backlight above zero, the backlight flashes on every
                                // elapsed second divisible by ten, and any error from the flash is
                                // ignored.
                                int backlight = getSetting(80);
                                if ((backlight > 0) && (this.timer.getElapsedSeconds() % 10 == 0))
                                    try
                                    {
                                        host.flashBacklight(backlight);
                                    }
                                    catch (Throwable localThrowable)
                                    {
                                    }
                            }
                    }
                }
                else if (priority != Thread.NORM_PRIORITY)
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                // The target is recomputed after the work above, and the remaining delay is
                // clamped at zero.
                nextTick = adjustTime(l3);
                delay = nextTick - System.currentTimeMillis();
                if (delay < 0L)
                    delay = 0L;
                break;
            default:
                break;
            }
            // With a frame timer, its setDeadline result becomes the delay when non-negative,
            // otherwise 0; without one, the delay from above is used.
            if ((this.frameTimer == null) || ((delay = this.frameTimer.setDeadline(nextTick)) >= 0L))
                nextDelay = delay;
            super.tick(nextDelay);
        }
        else
        {
            super.tick(delay);
        }
    }

    /**
     * For the app-name key it returns either the set list or the timer canvas, together with its
     * commands. "New" and "Duplicate" return a name form, and every other key goes to the
     * superclass.
     */
    @Override
    public void handle(MenuEntry message2) throws Exception
    {
        String key = message2.key;
        if (key.equals(getAppName()))
        {
            if (this.timer == null)
            {
                Vector setNames = listSetNames();
                Vector sorted = sortVector(setNames);
                // The array is sized from the unsorted Vector and filled from the sorted one.
                String[] names = new String[setNames.size()];
                sorted.copyInto(names);
                ChoiceItem list = new ChoiceItem(key, names);
                if (list.getCount() == 0)
                {
                    // With no sets, a form saying "No Sets found" replaces the list.
                    Form form = new Form(key);
                    form.append(new TextItem(null, "No Sets found"));
                    this.currentDisplay = form;
                }
                else
                {
                    this.currentDisplay = list;
                    if (this.selectedSetName != null)
                        for (int i = 0; i < names.length; i++)
                            if (names[i].equals(this.selectedSetName))
                            {
                                list.setSelectedIndex(i);
                                break;
                            }
                }
            }
            else
            {
                // The canvas is created lazily on first use and is then bound to the current timer
                // each time.
                if (this.canvas == null)
                    this.canvas = createCanvas();
                else if (this.canvas.isVisible())
                    this.canvas.refresh();
                this.canvas.setTimer(this.timer);
                this.currentDisplay = this.canvas;
            }
            message2.value = this.currentDisplay;
            message2.extra = buildCommands();
        }
        else if ((key == "New") || (key == "Duplicate"))
        {
            // Names are limited to 28 characters, matching the 28-byte name field written by
            // onSave.
            this.nameItem = new EditItem("Set Name", "", 28, 0);
            message2.value = new FormItem[] { this.nameItem };
            message2.extra = new Object[] { MenuManager.okCommand, MenuManager.cancelCommand };
        }
        else
        {
            super.handle(message2);
        }
    }

    protected abstract void registerSounds(AlertList alerts);

    /**
     * Recreates the set's store from scratch, saves a fixed seven-value settings record, then adds
     * one record per entry. If anything fails, the store is deleted so no partial set remains; the
     * error is not reported to the caller.
     */
    protected final void writeSet(String name, String[] entries)
    {
        RecordSetting store = null;
        try
        {
            RecordSetSelector selector = new RecordSetSelector(recordIndex, recordFields);
            store = new RecordSetting(host, name + " ST", recordVersion);
            store.reset();
            store.open(selector);
            TimerSettings settings = new TimerSettings(store, selector, this.maxRecords);
            settings.saveValues(new int[] { 0, 0, 80, 1, 50, 1, 0 });
            for (int i = 0; i < entries.length; i++)
            {
                // Each entry is prefixed with its 1-based position as text, so entries[0] "Warmup"
                // is parsed as "1Warmup".
                FormItem[] fields = selector.parseFields(i + 1 + entries[i]);
                settings.addRecord(selector, fields);
            }
        }
        catch (Exception localException2)
        {
            // A set that could not be written completely is removed again
            if (store != null)
                try
                {
                    store.close();
                    store = null;
                    // store is cleared before the delete, so the finally block does not close it a
                    // second time.
                    host.deleteStore(name + " ST");
                }
                catch (Exception localException3)
                {
                }
        }
        finally
        {
            if (store != null)
                store.close();
        }
    }

    /**
     * Factory for the canvas, called lazily by handle; subclasses may return their own canvas.
     */
    protected TimerCanvas createCanvas()
    {
        return new TimerCanvas(this);
    }

    /**
     * A select on a ChoiceItem returns the chosen string; the other handled commands act and
     * return null. Commands other than Start and Select need an open timer, and anything unmatched
     * goes to the superclass.
     */
    @Override
    public String describe(MenuEntry message2) throws Exception
    {
        String command = message2.title;
        String result = null;
        if ((message2.source == ChoiceItem.SELECT_COMMAND) && ((message2.value instanceof ChoiceItem)))
        {
            ChoiceItem choice = (ChoiceItem)message2.value;
            result = choice.getString(choice.getSelectedIndex());
        }
        else
        {
            Displayable displayable;
            if ((command == "Start") || (command == ChoiceItem.SELECT_COMMAND.getLabel()))
            {
                displayable = this.currentDisplay;
                this.selectedSetName = null;
                if ((displayable instanceof ChoiceItem))
                {
                    ChoiceItem list = (ChoiceItem)displayable;
                    int index = list.getSelectedIndex();
                    // With no selection a message is shown and selectedSetName stays null, so no
                    // set is opened, though handleStart still runs on any existing timer.
                    if (index != -1)
                        this.selectedSetName = list.getString(index);
                    else
                        ui.showMessage("No selection");
                }
                // A set is opened only when a name was picked and it is not the current set.
                if ((this.selectedSetName != null) && (this.selectedSetName != this.currentSet))
                    openSet(this.selectedSetName);
                handleStart();
            }
            else
            {
                if ((this.timer != null) && (command == "Stop"))
                {
                    handleStop();
                }
                else if ((this.timer != null) && (command == "Back"))
                {
                    closeTimer();
                    if (this.canvas != null)
                    {
                        this.canvas.showScreenMode(0);
                        this.canvas.invalidate();
                    }
                    super.requestRepaint();
                }
                else if ((this.timer != null) && (command == "Pause"))
                {
                    if ((this.timer != null) && (!this.timer.hasStopped()))
                    {
                        this.timer.setPaused(true);
                        if (this.canvas != null)
                        {
                            this.canvas.showScreenMode(0);
                            this.canvas.invalidate();
                        }
                        super.requestRepaint();
                    }
                }
                else if ((this.timer != null) && (command == "Resume"))
                {
                    if ((this.timer != null) && (!this.timer.hasStopped()))
                    {
                        this.timer.resume();
                        if (this.canvas != null)
                        {
                            this.canvas.showScreenMode(0);
                            this.canvas.invalidate();
                        }
                        super.requestRepaint();
                    }
                }
                else if ((this.timer != null) && (command == "Volume +"))
                {
                    // Volume steps by 10 in either direction; adjustVolume clamps the result to 0
                    // to 100.
                    adjustVolume(10);
                }
                else if ((this.timer != null) && (command == "Volume -"))
                {
                    adjustVolume(-10);
                }
                else
                {
                    result = super.describe(message2);
                }
            }
        }
        return result;
    }

    /**
     * On a fresh start it fixes the record limit, seeds records when no sets exist and creates the
     * ticker. Then, on any start, it reopens the saved or default set and restores the timer;
     * errors there clear currentSet, and any other Throwable is reported.
     */
    @Override
    public void startApp(boolean resumed)
    {
        try
        {
            super.startApp(resumed);
            if (!resumed)
            {
                if (!isLicensed())
                    this.maxRecords = 999;
                else
                    this.maxRecords = 2147483647;
                if (listSetNames().size() == 0)
                    prepareRecords();
                this.ticker = new SessionTicker(this, this);
            }
            try
            {
                // Bytes 8 to 35 hold the name that onSave wrote; trim also removes the zero
                // padding.
                String setName = new String(data, 8, 28).trim();
                if (setName.length() == 0)
                    this.currentSet = getDefaultSet();
                else
                    this.currentSet = setName;
                if ((this.currentSet != null) && (this.timer == null))
                {
                    openSet(this.currentSet);
                    if (this.timer != null)
                    {
                        int[] saved = new int[4];
                        // Four saved ints are read at offsets 40, 44, 48 and 52, matching the
                        // layout onSave uses.
                        for (int i = 0; i < 4; i++)
                            saved[i] = ((int)super.getLong(40 + i * 4));
                        this.timer.restore(saved);
                    }
                }
            }
            catch (Exception localException)
            {
                this.currentSet = null;
            }
        }
        catch (Throwable localThrowable)
        {
            reportError("startApp", localThrowable);
        }
    }

    /**
     * Only records the index; unlike selectSound it does not reselect or prepare a player.
     */
    public final void setSoundIndex(int index)
    {
        this.soundIndex = index;
    }

    /**
     * Clamps the new volume to 0 to 100 and stores it as setting 2. Example: 95 + 10 gives 100 and
     * 5 - 10 gives 0. A step of 0 changes nothing.
     */
    public final void adjustVolume(int step)
    {
        int current = getSetting(2);
        if (step != 0)
        {
            int volume = Math.max(0, Math.min(current + step, 100));
            setSetting(2, volume);
            try
            {
                // Unless the player is in state 400 it is not adjusted in place; that case, a null
                // player or a failing setVolume falls to selectSound, which rebuilds it.
                if (this.currentPlayer.getState() != 400)
                    throw new Exception();
                this.currentPlayer.setVolume((byte)volume);
            }
            catch (Exception localException)
            {
                selectSound(this.soundIndex);
            }
            // The new volume is also written to the open set's preferences as text.
            if (this.timer != null)
                this.timer.getPrefs().put(TimerSettings.getKey(2), "" + volume);
        }
    }

    /**
     * Closes the timer, then the players, then the superclass stores; an exception from an earlier
     * step skips the later ones.
     */
    @Override
    protected final void closeStores()
    {
        try
        {
            closeTimer();
        }
        catch (RuntimeException localRuntimeException1)
        {
            throw localRuntimeException1;
        }
        try
        {
            stopPlayers();
        }
        catch (RuntimeException localRuntimeException2)
        {
            throw localRuntimeException2;
        }
        super.closeStores();
    }

    /**
     * With a ticker, player preparation is handed to it through a scheduled tick and notify;
     * without one, the player is selected and started on this thread.
     */
    void selectSound(int index)
    {
        this.soundIndex = index;
        if (this.ticker != null)
            synchronized (this.ticker)
            {
                this.ticker.scheduleTick();
                this.ticker.notify();
            }
        else
            prepareSound(selectPlayer());
    }

    @Override
    protected final void onOpen()
        throws RecordStoreNotOpenException
    {
        super.onOpen();
        // A stored end sound beyond the current list is reset to "Default". Example: three enabled
        // sounds give four names, so a stored 5 becomes 0.
        if (getSetting(82) >= endSoundNames.length)
            data[82] = 0;
    }

    /**
     * Base screens report no set as selectable, so handleStop always resets the canvas.
     */
    public boolean isSelectable(String name)
    {
        return false;
    }

    @Override
    protected final void onSave()
    {
        // The name field starts zero-filled; names over 28 bytes are cut to 28. Without a timer
        // the field stays zero and startApp reads an empty name.
        byte[] nameField = new byte[28];
        if (this.timer != null)
        {
            if (this.currentSet != null)
            {
                byte[] nameBytes = this.currentSet.getBytes();
                System.arraycopy(nameBytes, 0, nameField, 0, Math.min(nameBytes.length, 28));
            }
            // Each timer state value takes 4 bytes from offset 40 upward.
            int[] saved = this.timer.saveState();
            for (int i = 0; i < saved.length; i++)
                super.setLong(40 + i * 4, 4, saved[i]);
        }
        System.arraycopy(nameField, 0, data, 8, 28);
        super.onSave();
    }

    /**
     * Writes defaults for the five controls into a new 100-byte data block and closes the timer.
     * It then deletes and recreates each set's store empty, ignoring errors, so openSet later
     * refills it through prepareRecords.
     */
    @Override
    protected final void onReset()
    {
        super.onReset();
        data = new byte[100];
        for (int i = 0; i < this.controls.length; i++)
        {
            ControlItem control = this.controls[i];
            setLong(control.offset, control.size, control.range);
        }
        closeTimer();
        Vector setNames = getSetNames();
        for (int i = 0; i < setNames.size(); i++)
        {
            String storeName = (String)setNames.elementAt(i) + " ST";
            try
            {
                host.deleteStore(storeName);
            }
            catch (RecordStoreException localStoreException1)
            {
            }
            try
            {
                host.openStore(storeName).closeRecordStore();
            }
            catch (Exception localException)
            {
            }
        }
    }

    @Override
    public final void stopApp()
    {
        // The timer's paused flag is cleared before the app stops.
        if (this.timer != null)
            this.timer.setPaused(false);
        // All players are closed before the app is suspended, the default one among them.
        stopPlayers();
        closePlayer();
        super.stopApp();
    }

    /**
     * Base screens allow background running; subclasses may return false.
     */
    protected boolean supportsBackground()
    {
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    /**
     * Runs once at class load, before any constructor, so every screen instance binds its control
     * items to these same shared objects.
     */
    static
    {
        new Command("Select", 8, 0);
        vibrateChoice = new Choice("Vibrate", startMode, new String[] { "On", "Off" });
        backlightGauge = new ScaledGauge("Backlight", 11, 50, 0, 100);
        backgroundChoice = new Choice("Background", startMode, new String[] { "On", "Off" });
        fullAdvertChoice = new Choice("Full Size Advert", startMode, new String[] { "On Exit", "While Waiting" });
        locationChoice = new Choice("Location Service", startMode, new String[] { "Basic", "Use GPS" });
        displayModeChoice = new Choice("Display Mode", startMode, new String[] { "Countdown", "Timer" });
        countdownChoice = new Choice("Countdown", startMode, new String[] { "None", "First Only", "All" });
        volumeGauge = new ScaledGauge("Volume", 11, 50, 0, 100);
        // Repeats default to "1".
        repeatsItem = new EditItem("Repeats", "1", 3, 2);
        defaultSoundName = "";
        supportsMixing = false;
    }
}
