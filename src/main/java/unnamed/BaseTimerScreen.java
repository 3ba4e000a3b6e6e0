package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseTimerScreen extends StoredSettingsPlayer
{
    protected static SoundPlayer soundPlayer;
    private static Choice endSoundChoice;
    private static String[] endSoundNames;
    private static AlertList players;
    private static RecordIndex recordIndex;
    private static FormItem[] recordFields;
    private static byte recordVersion;
    public static String[] soundNames;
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
    private static boolean supportsMixing;
    protected int timerMode;
    private Displayable currentDisplay;
    private String currentSet;
    private String selectedSetName;
    protected Timer2 timer;
    boolean pendingRefresh;
    private boolean advertPending;
    private FrameTimer frameTimer;
    SoundPlayer currentPlayer;
    protected ControlItem endSoundControl;
    SessionTicker ticker;
    private int lastSecond;
    private int millisOffset;
    private EditItem nameItem;
    private int maxRecords;
    int soundIndex;
    private int lastVolume;
    private int lastSoundIndex;
    protected TimerCanvas canvas;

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
        String s1 = System.getProperty("supports.mixing");
        if ((s1 != null) && (s1.toLowerCase().equals("true")))
            supportsMixing = true;
        players = new AlertList();
        registerSounds(players);
        AlertList localAlertList1 = players;
        // Removal walks backwards so that removing an element does not shift the ones still to be
        // checked.
        for (int i = localAlertList1.size() - 1; i >= 0; i--)
            if (!((SoundPlayer)localAlertList1.elementAt(i)).isEnabled())
                localAlertList1.removeElementAt(i);
        AlertList localAlertList2 = players;
        for (int i = localAlertList2.size() - 1; i >= 0; i--)
        {
            SoundPlayer localSoundPlayer = (SoundPlayer)localAlertList2.elementAt(i);
            localSoundPlayer.setPlayerListener(new PlayerListener(localSoundPlayer));
        }
        soundNames = players.getNames();
        // An unknown default name falls back to the first player.
        defaultSoundIndex = players.indexOfName(defaultSoundName);
        if (defaultSoundIndex == -1)
            defaultSoundIndex = 0;
        // This is soundNames shifted by one, with "Default" at 0. For example, three sounds give
        // four end-sound names.
        endSoundNames = new String[soundNames.length + 1];
        endSoundNames[0] = "Default";
        System.arraycopy(soundNames, 0, endSoundNames, 1, soundNames.length);
        endSoundChoice = new Choice("End Sound", LicenceManager.startMode, endSoundNames);
        this.endSoundControl = new ControlItem(82, 0, endSoundChoice);
        recordFields = Interval.ITEMS;
        recordIndex = new RecordIndex();
        recordVersion = ((byte)recordIndex.add("Interval", Interval.ITEMS));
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
        Object[] arrayOfObject = HelpTexts.labels;
        // The labels are taken in pairs, with the key at even indexes and its value right after
        // it.
        for (int j = 0; j < arrayOfObject.length; j += 2)
            ui.putHelp(arrayOfObject[j], arrayOfObject[(j + 1)]);
        this.frameTimer = new FrameTimer();
    }

    private static void stopPlayers()
    {
        // Close failures are ignored so that one failing player does not keep the rest open.
        Enumeration localEnumeration = players.elements();
        while (localEnumeration.hasMoreElements())
            try
            {
                ((SoundPlayer)localEnumeration.nextElement()).close();
            }
            catch (RuntimeException localRuntimeException)
            {
            }
    }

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
                // The reference is cleared even when stop or close throws.
                this.currentPlayer = null;
            }
    }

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

    private Vector listSetNames()
    {
        String[] arrayOfString = host.listNames();
        Vector localVector1 = new Vector();
        if (arrayOfString != null)
            for (int i = 0; i < arrayOfString.length; i++)
            {
                String str1 = arrayOfString[i];
                // Only store names ending in " ST" count as sets, with the suffix removed; for
                // example, "Run ST" gives "Run". Stores ending in rsSuffix and all other
                // stores are skipped.
                if (!str1.endsWith(rsSuffix))
                {
                    String str2 = null;
                    if (str1.endsWith(" ST"))
                        str2 = str1.substring(0, str1.length() - " ST".length());
                    if (str2 != null)
                        localVector1.addElement(str2);
                }
            }
        return localVector1;
    }

    void prepareSound(SoundPlayer localSoundPlayer)
    {
        if (localSoundPlayer != null)
        {
            byte b1 = (byte)getSetting(2);
            // At volume 0 no sound is started. If starting fails, a platform beep at the same
            // volume is used instead.
            if (b1 > 0)
                try
                {
                    localSoundPlayer.startPlayer();
                }
                catch (Exception localException)
                {
                    host.beep(SharedInstance.INSTANCE, b1);
                }
        }
    }

    final SoundPlayer selectPlayer()
    {
        SoundPlayer localSoundPlayer;
        int i;
        byte b1 = (byte)getSetting(2);
        if (b1 == 0)
        {
            localSoundPlayer = this.currentPlayer;
        }
        else
        {
            // -2 selects the configured end sound, or the default player when none is set
            int b2 = this.soundIndex;
            if (b2 == -2)
            {
                i = getSetting(82);
                // Setting 82 indexes endSoundNames, whose entry 0 is "Default". Its value k
                // therefore maps to players entry k - 1; for example, 3 selects entry 2.
                if (i != 0)
                    b2 = i - 1;
            }
            // The player is rebuilt only when the sound index or volume changed, or when there is
            // none yet. Otherwise the realized player is reused.
            if ((this.lastSoundIndex != b2) || (this.lastVolume != b1) || (this.currentPlayer == null))
            {
                if (b2 == -2)
                    localSoundPlayer = createDefaultPlayer();
                else
                    localSoundPlayer = (SoundPlayer)players.elementAt(b2);
                // Without mixing support, the old player is released before switching. If
                // deallocate fails, it is closed instead.
                if ((localSoundPlayer != this.currentPlayer) && (this.currentPlayer != null) && (!supportsMixing))
                    try
                    {
                        this.currentPlayer.deallocate();
                    }
                    catch (Exception localException1)
                    {
                        this.currentPlayer.close();
                    }
                this.currentPlayer = localSoundPlayer;
                if ((localSoundPlayer instanceof MidiSequencePlayer))
                    ((MidiSequencePlayer)localSoundPlayer).useLinearVolume();
                try
                {
                    localSoundPlayer.setVolume(b1);
                    localSoundPlayer.realize();
                    // The cache is updated only after setVolume and realize both succeed, so a
                    // failed attempt is retried on the next call.
                    this.lastVolume = b1;
                    this.lastSoundIndex = b2;
                }
                catch (Exception localException2)
                {
                }
            }
            else
            {
                localSoundPlayer = this.currentPlayer;
            }
        }
        return localSoundPlayer;
    }

    // Next full-second boundary, shifted by the millisecond offset the timer was started at
    private long adjustTime(long paramLong)
    {
        long l;
        // Integer.MIN_VALUE means the offset has not been measured yet, so the next tick is simply
        // one second from now.
        if (this.millisOffset == -2147483648)
        {
            l = paramLong + 1000L;
        }
        else
        {
            long l1 = paramLong / 1000L * 1000L;
            // Rounds down to the current second and lands on the offset in that second if still
            // ahead, otherwise in the next one. For example, with an offset of 300, 12450 gives
            // 13300 and 12100 gives 12300.
            l = this.millisOffset > (int)(paramLong - l1) ? l1 : l1 + 1000L;
            l += this.millisOffset;
        }
        return l;
    }

    private void openSet(String paramString)
    {
        RecordSetting localObject1 = null;
        try
        {
            // An already open timer with the same name is reused. The ticker is still restarted.
            if ((this.timer == null) || (!this.timer.getName().equals(paramString)))
            {
                RecordSetSelector localRecordSetSelector = new RecordSetSelector(recordIndex, recordFields);
                byte b1 = recordVersion;
                localObject1 = new RecordSetting(host, paramString + " ST", b1);
                Vector localVector = getSetNames();
                int j;
                if (localVector.contains(paramString))
                {
                    Thread.yield();
                    localObject1.open(localRecordSetSelector);
                    // An existing set whose store has no records yet is filled by prepareRecords
                    // before the timer is built.
                    j = localObject1.getNumRecords() <= 0 ? 1 : 0;
                    localObject1.close();
                    if (j != 0)
                    {
                        ui.showLoading("Preparing " + paramString);
                        prepareRecords();
                    }
                }
                TimerSettings localTimerSettings = new TimerSettings(localObject1, localRecordSetSelector, this.maxRecords);
                this.timer = new Timer2(this, paramString, localTimerSettings);
            }
            this.currentSet = paramString;
            this.ticker.start();
        }
        catch (Exception localException)
        {
            // The record table is closed before the exception propagates, so a failed open does
            // not leave the store open.
            if (localObject1 != null)
                localObject1.close();
            throw localException;
        }
    }

    protected String getOpenLabel()
    {
        return "Open";
    }

    final boolean isAdvertWaiting()
    {
        return getSetting(83) == 1;
    }

    protected abstract Vector getSetNames();

    protected abstract void prepareRecords();

    protected String getDefaultSet()
    {
        return null;
    }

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
                // The MIN_VALUE sentinel makes the next process call measure a new millisecond
                // offset.
                this.millisOffset = -2147483648;
                refreshDisplay();
            }
    }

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
            // The home screen is shown after stopping only for sets that isSelectable rejects,
            // which is every set unless a subclass overrides it.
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

    protected int getSettingsCount()
    {
        return 31;
    }

    @Override
    protected final void tick(long paramLong) throws Exception
    {
        long l1 = 0L;
        if (isStopped())
        {
            if (this.timer != null)
               System.currentTimeMillis();
            super.tick(paramLong);
        }
        else if (isRunning())
        {
            // The offset is measured once per start and then kept, so every tick lands on the same
            // millisecond within the second. An offset above 900 waits out the rest of the second
            // and aligns to 0 instead. For example, at 950 the frame is delayed by 50 ms.
            if (this.millisOffset == -2147483648)
            {
                this.millisOffset = (int)(System.currentTimeMillis() % 1000L);
                long l2;
                if (this.millisOffset > 900)
                {
                    l2 = 1000 - this.millisOffset;
                    this.millisOffset = 0;
                }
                else
                {
                    l2 = 0L;
                }
                this.frameTimer.beginFrame(l2);
            }
            if (this.frameTimer != null)
                this.frameTimer.endFrame();
            long l3 = System.currentTimeMillis();
            long l4 = adjustTime(l3);
            switch (state)
            {
            case 1:
                if (!isLicensed())
                {
                    // Trial: use is allowed on three distinct days, stored in settings 4 to 6
                    byte b2 = (byte)((byte)(int)(l3 / 86400000L % 100L) + 1);
                    int j;
                    // A day already stored in a slot passes. A new day takes the first empty slot
                    // and shows the alert. If the loop finds all three slots holding other days, j
                    // reaches 3.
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
                    ControlItem[] arrayOfControlItem = { this.advertControl, null };
                    super.runSetup(new Form("Advert Settings"), arrayOfControlItem);
                }
                int k = Thread.currentThread().getPriority();
                boolean bool = false;
                if (this.timer != null)
                    if (!this.timer.isActive())
                        bool = true;
                    else if (this.pendingRefresh)
                    {
                        this.canvas.refresh();
                        this.pendingRefresh = false;
                    }
                if (bool)
                {
                    // Priority is raised only from NORM_PRIORITY, to 8, capped at 10. The else
                    // branch below puts it back once this path is no longer taken.
                    if (k == Thread.NORM_PRIORITY)
                    {
                        int min = Math.min(k + 3, 10);
                        Thread.currentThread().setPriority(min);
                    }
                    // Work below runs at most once per wall-clock second, even though process may
                    // be called many times within it.
                    int j = (int)(l3 / 1000L);
                    if (j != this.lastSecond)
                    {
                        this.lastSecond = j;
                        int m = this.timer.update(l3);
                        long l5 = 200L;
                        // A result of 2 arms the sound first and then fires the alarm after the
                        // pause and redraw. A result of 1 only arms it.
                        if (m == 2)
                            if (this.ticker != null)
                                synchronized (this.ticker)
                                {
                                    this.ticker.scheduleStart();
                                    this.ticker.notify();
                                }
                            else
                            {
                                selectPlayer();
                                // Without a ticker, the time spent selecting the player is
                                // subtracted, so about 200 ms passes between the update and the
                                // alarm whatever the player setup cost.
                                l5 -= System.currentTimeMillis() - l3;
                            }
                        if (l5 > 0L)
                            try
                            {
                                Thread.currentThread();
                                Thread.sleep(l5);
                            }
                            catch (Exception localException)
                            {
                            }
                        if ((this.canvas != null) && this.canvas.isVisible())
                            this.canvas.refresh();
                        if (m == 2)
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
                        else if (m == 1)
                            if (this.ticker != null)
                                synchronized (this.ticker)
                                {
                                    this.ticker.scheduleStart();
                                    this.ticker.notify();
                                }
                            else
                                selectPlayer();
                        if ((!isKeepAwake()) && (this.timer != null) && (!this.timer.hasStopped()) && (this.timer.isSilent()))
                        {
                            int n = this.timer.getElapsedSeconds();
                            // The window covers elapsed seconds 6 and 7 of a silent interval with
                            // more than 10 seconds left. The message shows for 2 seconds before
                            // the display is dropped and the app suspends.
                            if ((n > 5) && (n <= 7) && (this.timer.getRemainingSeconds() > 10))
                            {
                                this.canvas.showMessage("Background sleep\nuntil next\nInterval");
                                Thread.currentThread();
                                try
                                {
                                    Thread.sleep(2000L);
                                }
                                catch (InterruptedException localInterruptedException)
                                {
                                    throw sneakyThrow(localInterruptedException);
                                }
                                host.setDisplayable((Displayable)null);
                                stopApp();
                            }
                        }
                        if (!this.timer.hasStopped())
                            if (!this.timer.isActive())
                            {
                                int i1 = getSetting(80);
                                // Flashing happens on every tenth elapsed second only while the
                                // backlight setting is above 0. Any failure from the platform is
                                // ignored.
                                if ((i1 > 0) && (this.timer.getElapsedSeconds() % 10 == 0))
                                    try
                                    {
                                        host.flashBacklight(i1);
                                    }
                                    catch (Throwable localThrowable)
                                    {
                                    }
                            }
                    }
                }
                else if (k != Thread.NORM_PRIORITY)
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                l4 = adjustTime(l3);
                // The wait is the time until the next aligned second, never negative.
                paramLong = l4 - System.currentTimeMillis();
                if (paramLong < 0L)
                    paramLong = 0L;
                break;
            default:
                break;
            }
            // When the frame timer returns a negative deadline, the wait becomes 0 instead.
            if ((this.frameTimer == null) || ((paramLong = this.frameTimer.setDeadline(l4)) >= 0L))
                l1 = paramLong;
            super.tick(l1);
        }
        else
        {
            super.tick(paramLong);
        }
    }

    @Override
    public void handle(MenuEntry message2) throws Exception
    {
        String s1 = message2.key;
        if (s1.equals(getAppName()))
        {
            if (this.timer == null)
            {
                Vector localVector1 = listSetNames();
                Vector localVector2 = sortVector(localVector1);
                String[] arrayOfString = new String[localVector1.size()];
                localVector2.copyInto(arrayOfString);
                ChoiceItem localChoiceItem = new ChoiceItem(s1, arrayOfString);
                // With no sets, a plain form with a message replaces the empty choice list.
                if (localChoiceItem.getCount() == 0)
                {
                    Form localForm = new Form(s1);
                    localForm.append(new TextItem(null, "No Sets found"));
                    this.currentDisplay = localForm;
                }
                else
                {
                    this.currentDisplay = localChoiceItem;
                    // The previously chosen set is selected again when it is still in the list.
                    if (this.selectedSetName != null)
                        for (int i = 0; i < arrayOfString.length; i++)
                            if (arrayOfString[i].equals(this.selectedSetName))
                            {
                                localChoiceItem.setSelectedIndex(i);
                                break;
                            }
                }
            }
            else
            {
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
        else if ((s1 == "New") || (s1 == "Duplicate"))
        {
            this.nameItem = new EditItem("Set Name", "", 28, 0);
            message2.value = new FormItem[] { this.nameItem };
            message2.extra = new Object[] { MenuManager.okCommand, MenuManager.cancelCommand };
        }
        else
        {
            super.handle(message2);
        }
    }

    protected abstract void registerSounds(AlertList paramAlertList);

    protected final void writeSet(String paramString, String[] paramArrayOfString)
    {
        RecordSetting localRecordSetting = null;
        try
        {
            RecordSetSelector localRecordSetSelector = new RecordSetSelector(recordIndex, recordFields);
            byte b1 = recordVersion;
            localRecordSetting = new RecordSetting(host, paramString + " ST", b1);
            // The store is cleared before writing, so the set holds only the defaults and the
            // entries given here.
            localRecordSetting.reset();
            localRecordSetting.open(localRecordSetSelector);
            TimerSettings localTimerSettings = new TimerSettings(localRecordSetting, localRecordSetSelector, this.maxRecords);
            localTimerSettings.saveValues(new int[] { 0, 0, 80, 1, 50, 1, 0 });
            for (int i = 0; i < paramArrayOfString.length; i++)
            {
                // Each field key is its 1-based position followed by the name; for example, entry
                // 0 "Warm" gives "1Warm".
                FormItem[] j = localRecordSetSelector.parseFields(i + 1 + paramArrayOfString[i]);
                localTimerSettings.addRecord(localRecordSetSelector, j);
            }
        }
        catch (Exception localException2)
        {
            // A set that could not be written completely is removed again
            if (localRecordSetting != null)
                try
                {
                    localRecordSetting.close();
                    // It is cleared so that the finally block does not close it a second time.
                    localRecordSetting = null;
                    host.deleteStore(paramString + " ST");
                }
                catch (Exception localException3)
                {
                }
        }
        finally
        {
            if (localRecordSetting != null)
                localRecordSetting.close();
        }
    }

    protected TimerCanvas createCanvas()
    {
        return new TimerCanvas(this);
    }

    @Override
    public String describe(MenuEntry message2) throws Exception
    {
        String localObject1 = message2.title;
        String str1 = null;
        if ((message2.source == ChoiceItem.SELECT_COMMAND) && ((message2.value instanceof ChoiceItem)))
        {
            ChoiceItem localObject2 = (ChoiceItem)message2.value;
            str1 = ((ChoiceItem)localObject2).getString(((ChoiceItem)localObject2).getSelectedIndex());
        }
        else
        {
            Displayable displayable;
            if ((localObject1 == "Start") || (localObject1 == ChoiceItem.SELECT_COMMAND.getLabel()))
            {
                displayable = this.currentDisplay;
                this.selectedSetName = null;
                if ((displayable instanceof ChoiceItem))
                {
                    ChoiceItem localChoiceItem = (ChoiceItem)displayable;
                    // An index of -1 means nothing is chosen. The message is shown, and no set is
                    // opened.
                    int j = localChoiceItem.getSelectedIndex();
                    if (j != -1)
                        this.selectedSetName = localChoiceItem.getString(j);
                    else
                        ui.showMessage("No selection");
                }
                if ((this.selectedSetName != null) && (this.selectedSetName != this.currentSet))
                    openSet(this.selectedSetName);
                handleStart();
            }
            else
            {
                int i;
                if ((this.timer != null) && (localObject1 == "Stop"))
                {
                    handleStop();
                }
                else if ((this.timer != null) && (localObject1 == "Back"))
                {
                    closeTimer();
                    if (this.canvas != null)
                    {
                        this.canvas.showScreenMode(0);
                        this.canvas.invalidate();
                    }
                    super.requestRepaint();
                }
                else if ((this.timer != null) && (localObject1 == "Pause"))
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
                else if ((this.timer != null) && (localObject1 == "Resume"))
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
                else if ((this.timer != null) && (localObject1 == "Volume +"))
                {
                    i = 10;
                    adjustVolume(i);
                }
                else if ((this.timer != null) && (localObject1 == "Volume -"))
                {
                    i = -10;
                    adjustVolume(i);
                }
                else
                {
                    str1 = super.describe(message2);
                }
            }
        }
        return str1;
    }

    @Override
    public void startApp(boolean paramBoolean)
    {
        try
        {
            super.startApp(paramBoolean);
            // Record limits, first-run set creation and the ticker are set up only on a fresh
            // start, not on a resume.
            if (!paramBoolean)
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
                // This reads the same 28-byte field that onSave writes, with padding trimmed.
                String str = new String(data, 8, 28).trim();
                if (str.length() == 0)
                    this.currentSet = getDefaultSet();
                else
                    this.currentSet = str;
                if ((this.currentSet != null) && (this.timer == null))
                {
                    openSet(this.currentSet);
                    if (this.timer != null)
                    {
                        int[] arrayOfInt = new int[4];
                        for (int i = 0; i < 4; i++)
                            arrayOfInt[i] = ((int)super.getLong(40 + i * 4));
                        this.timer.restore(arrayOfInt);
                    }
                }
            }
            catch (Exception localException)
            {
                // A set that cannot be reopened is dropped, and startup continues without a timer.
                this.currentSet = null;
            }
        }
        catch (Throwable localThrowable)
        {
            reportError("startApp", localThrowable);
        }
    }

    public final void setSoundIndex(int paramInt)
    {
        this.soundIndex = paramInt;
    }

    public final void adjustVolume(int paramInt)
    {
        int i = getSetting(2);
        if (paramInt != 0)
        {
            // The volume is clamped to 0 to 100; for example, 95 plus 10 gives 100.
            int j = Math.max(0, Math.min(i + paramInt, 100));
            setSetting(2, j);
            try
            {
                // In any state other than 400, the volume is applied by reselecting the sound
                // instead.
                if (this.currentPlayer.getState() != 400)
                    throw new Exception();
                this.currentPlayer.setVolume((byte)j);
            }
            catch (Exception localException)
            {
                selectSound(this.soundIndex);
            }
            if (this.timer != null)
                this.timer.getPrefs().put(TimerSettings.getKey(2), "" + j);
        }
    }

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

    void selectSound(int paramInt)
    {
        this.soundIndex = paramInt;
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
        // endSoundNames holds only the enabled players plus "Default". A stored index beyond that
        // list falls back to 0, which is "Default".
        if (getSetting(82) >= endSoundNames.length)
            data[82] = 0;
    }

    public boolean isSelectable(String paramString)
    {
        return false;
    }

    @Override
    protected final void onSave()
    {
        // The name field is bytes 8 to 35 of data, zero-filled when there is no timer. startApp
        // then reads it as empty and falls back to getDefaultSet.
        byte[] arrayOfByte = new byte[28];
        if (this.timer != null)
        {
            if (this.currentSet != null)
            {
                byte[] nameBytes = this.currentSet.getBytes();
                System.arraycopy(nameBytes, 0, arrayOfByte, 0, Math.min(nameBytes.length, 28));
            }
            int[] arrayOfInt = this.timer.saveState();
            for (int i = 0; i < arrayOfInt.length; i++)
                super.setLong(40 + i * 4, 4, arrayOfInt[i]);
        }
        System.arraycopy(arrayOfByte, 0, data, 8, 28);
        super.onSave();
    }

    @Override
    protected final void onReset()
    {
        super.onReset();
        // Settings start again from a fresh 100-byte block before the control defaults are written
        // into it.
        data = new byte[100];
        for (int i = 0; i < this.controls.length; i++)
        {
            ControlItem localControlItem = this.controls[i];
            setLong(localControlItem.offset, localControlItem.size, localControlItem.range);
        }
        // The timer is closed before its store is deleted below.
        closeTimer();
        Vector localVector = getSetNames();
        for (int i = 0; i < localVector.size(); i++)
        {
            String str = (String)localVector.elementAt(i) + " ST";
            try
            {
                // Each set's store is deleted and then reopened empty. A failure on one store does
                // not stop the others.
                host.deleteStore(str);
            }
            catch (RecordStoreException localStoreException1)
            {
            }
            try
            {
                host.openStore(str).closeRecordStore();
            }
            catch (Exception localException)
            {
            }
        }
    }

    @Override
    public final void stopApp()
    {
        if (this.timer != null)
            this.timer.setPaused(false);
        // All players are closed before the app is suspended, the default one among them.
        stopPlayers();
        closePlayer();
        super.stopApp();
    }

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
     * This runs before any constructor, so the settings objects exist when the constructor wraps
     * them in ControlItems.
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
        repeatsItem = new EditItem("Repeats", "1", 3, 2);
        defaultSoundName = "";
        supportsMixing = false;
    }
}
