/*
 * Steps through timed entries read from TimerSettings records, with an optional lead-in countdown,
 * pausing, manual skipping and a repeat count for the whole list. The constructor loads the
 * settings and entries, passes the settings to the BaseTimerScreen and queues the first entry with
 * seek(). Each update() call counts down a running delay or lead-in, moves a queued nextIndex into
 * index, and starts the entry at index. It then asks checkCurrentCompletion whether that entry is
 * due, and a due entry queues the next one. update(), next(), toggle(), setPaused() and resume()
 * lock the instance; the other state-changing methods do not.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs a list of Interval entries loaded from the settings; update() advances it at most once per
 * wall-clock second.
 */
public final class IntervalTimer {
  private BaseTimerScreen player;
  private String name;
  private TimerSettings settings;
  private RecordFormat store;
  private ParamMap prefs;
  private Vector entries;

  /**
   * The entry being timed. It is null when none is running, which update() reads as the signal to
   * start the entry at index.
   */
  private Interval current;
  private Interval nextEntry;

  /**
   * Epoch second of the last setPaused call, or 0 when no pause is waiting to be counted by
   * resume().
   */
  private int pauseTime = 0;
  private boolean paused;
  private int lastSecond = -1;

  /**
   * In BLANK, update() times entries. ACTIVE makes update() return at once while loaded is set and
   * an entry is current. ENDED is turned back into BLANK by the next update().
   */
  private static final int BLANK = 0;
  private static final int ACTIVE = 1;
  private static final int ENDED = 2;

  private int state = BLANK;
  /**
   * Seconds the current entry spent paused; resume() adds to it and starting an entry resets it to
   * 0.
   */
  private int elapsedSeconds;

  /**
   * Set by clampIndex when a position ran off the end and restarted at 0. The code that commits
   * the position adds one to loops and clears it.
   */
  private boolean wrapped;
  /**
   * When set, starting an entry switches to ACTIVE instead of showing the entry's sound.
   */
  private boolean loaded;

  private int startTime;
  /**
   * Epoch second the run began, or Integer.MIN_VALUE when unset. stopTime is likewise
   * Integer.MIN_VALUE until the end is reached.
   */
  private int startedAt;
  private int stopTime;
  private int entryCount;

  /**
   * Countdown setting: 0 gives no lead-in, any other value a lead-in when playback opens, and 2
   * also a lead-in before each queued entry.
   */
  private int mode;
  /**
   * Position of the entry being timed: -10 before the first start, -9 after a manual step ends
   * during a lead-in, and entries.size() at the end position.
   */
  private int index;
  /**
   * Queued position that update() moves into index, or -1 when nothing is queued.
   */
  private int nextIndex;
  /**
   * Lead-in ticks left; 0 or less means none is running.
   */
  private int phase;

  private int loops;
  private int repeats;
  private int background;
  private int delayTicks;

  private int[] levels;

  public IntervalTimer(final BaseTimerScreen player, final String name, final TimerSettings settings) {

    startedAt = Integer.MIN_VALUE;
    stopTime = Integer.MIN_VALUE;
    delayTicks = 0;

    this.player = player;
    this.name = name;
    this.settings = settings;

    this.settings.open();
    store = this.settings.getFields();
    prefs = this.settings.getParams();

    // The values follow TimerSettings.KEYS order, so values[1] is Countdown, values[3] is Repeats
    // and values[5] is Background; they are passed to the screen in that same order.
    final int values[] = this.settings.loadValues();

    mode = values[1];
    background = values[5];
    this.player.setSetting(0, values[0]);
    this.player.setSetting(1, mode);
    this.player.setSetting(2, values[2]);
    this.player.setSetting(3, values[3]);
    this.player.setSetting(80, values[4]);
    this.player.setSetting(81, background);
    this.player.setSetting(82, values[6]);
    repeats = values[3];

    entries = new Vector();
    FieldComparator rc = null;

    // A comparator is built only when the format has a key field; with rc left null, records are
    // enumerated unsorted.
    final int keyIndex = store.findKeyIndex();

    if (keyIndex != -1) {
      rc = new FieldComparator(store);
      rc.setIndex(keyIndex);
    }

    {
      final Enumeration enumeration = this.settings.enumerate(rc);
      final FormItem[] items = store.getFields();

      while (enumeration.hasMoreElements()) {
        final Object o = enumeration.nextElement();

        // A record that fails to load is skipped silently, so current is the first record that did
        // load, not necessarily the first stored.
        try {
          this.settings.loadRecord(o, store, items);

          final Interval interval = new Interval(items);

          if (current == null) {
            current = interval;
          }

          entries.addElement(interval);

        } catch (final Exception ex) {

        }
      }
    }

    entryCount = entries.size();
    levels = new int[entryCount];

    for (int i = 0; i < entryCount; i++) {
      final Interval interval = (Interval) entries.elementAt(i);
      // Lead-in level 3 goes to the first entry when mode is non-zero, or to every entry when mode
      // is 2, and only if the entry lasts at least 5 s. For example, mode 1 with lengths {10, 10,
      // 3} gives levels {3, 0, 0}.
      final int level = ((mode != 0) && ((i == 0) || (mode == 2))) && (interval.length >= 5) ? 3 : 0;

      levels[i] = level;
    }

    loaded = this.player.isSelectable(name);
    // -10 marks a run that has not started; getPhase reports -1 for it.
    index = -10;

    // count the pass that wrapped around the list
    if (wrapped) {
      loops++;
      wrapped = false;
    }

    // loops starts at 1, the pass about to run, so repeats 1 plays the list once.
    loops = 1;
    // With index still -10, seek(0) gets phase 3 in mode 2 and 0 otherwise, which it stores as -1.
    // The screen shows the default sound or the first entry's sound to match.
    seek(0);
    // This overrides the phase that seek() set. Because index is still -10, the result is 3
    // whenever mode is non-zero, so playback opens with a three-tick lead-in.
    phase = computePhase(true);
  }

  private synchronized void beginPlayback() {
    state = ACTIVE;
    // Ready: the screen is rebuilt, so its commands become Start, Times and Clear again.
    player.requestRepaint();
  }

  private synchronized void markWaiting() {
    state = ENDED;
  }

  // skip to the next (forward==true) position or back (forward==false)
  private void step(final boolean forward) {
    // Dropping any pause and the current entry makes update() start the queued entry fresh once
    // the delay tick passes.
    pauseTime = 0;
    paused = false;
    current = null;

    // Moves from the queued position when there is one, otherwise from index. Stepping back from
    // index re-queues the same entry, so it restarts. For example index 4 with nothing queued
    // gives 5 forward and 4 back; with 6 queued it gives 7 and 5.
    final int base = (nextIndex != -1)
        ? (forward ? (nextIndex + 1) : (nextIndex - 1))
        : (forward ? (index + 1) : index);

    seek(base);
    // One delay tick makes the next second run the delay branch of update() instead of completing
    // or starting an entry.
    delayTicks = 1;
  }

  /**
   * Queues requestedIndex as the pending entry. A zero phase is turned into -1 so that update()
   * does not treat it as a lead-in countdown.
   */
  private void seek(final int requestedIndex) {
    nextIndex = clampIndex(requestedIndex);
    // computePhase reads index, which still holds the entry being left, not nextIndex.
    phase = computePhase(false);
    nextEntry = null;

    if (nextIndex < entries.size()) {
      nextEntry = (Interval) entries.elementAt(nextIndex);
    }

    // With a lead-in the screen shows the default sound. Without one it shows the queued entry's
    // sound, or -2 at the end position.
    final int displayedIndex = (phase == 0)
        ? (nextEntry != null ? nextEntry.soundIndex : -2)
        : BaseTimerScreen.defaultSoundIndex;

    if (phase == 0) {
      phase--;
    }
    player.setSoundIndex(displayedIndex);
  }

  /**
   * Past the end, this wraps to 0 and sets wrapped. The exception is when repeats is non-zero and
   * loops has reached it: then it returns entries.size() as the end marker. A repeats value of 0
   * repeats forever. Negative indexes become 0.
   */
  private int clampIndex(final int rawIndex) {
    // For example, with 4 entries and repeats 2, position 4 gives 4 once loops is 2. While loops
    // is 1 it gives 0 and sets wrapped.
    if (rawIndex >= entries.size()) {
      if ((repeats != 0) && (loops >= repeats)) {
        return entries.size();
      }

      wrapped = true;
      return 0;
    }

    if (rawIndex < 0) {
      return 0;
    }

    return rawIndex;
  }

  public final TimerSettings getSettings() {
    return settings;
  }

  public final int getEntryCount() {
    return entries.size();
  }

  /**
   * Returns 0 when nothing changed, otherwise 1 or 2. Work happens only on the first call within a
   * new second, and nothing advances while paused.
   */
  public final synchronized int update(final long timeMillis) {
    int nextResult = -2;
    int status = 0;

    final int currentTime = (int) (timeMillis / 1000L);

    if (!paused) {
      if (loaded && (current != null)) {
        // Nothing advances while ACTIVE; in this class only handleCancel leaves that state.
        if (state == ACTIVE) {
          return status;
        }

        // After ENDED the current entry's timing restarts from this second.
        if (state == ENDED) {
          state = BLANK;
          startTime = currentTime;
        }
      }

      if (currentTime != lastSecond) {
        lastSecond = currentTime;

        // When the last delay tick passes with a lead-in pending, index -9 lies outside the list,
        // so getLevel() gives 3 for that countdown.
        if (delayTicks > 0) {
          --delayTicks;

          if ((delayTicks == 0) && (phase > 0)) {
            player.setSoundIndex(BaseTimerScreen.defaultSoundIndex);
            status = 1;
            index = -9;

            // count the pass that wrapped around the list
            if (wrapped) {
              loops++;
              wrapped = false;
            }
          }

        } else {

          // Completion is checked only when no lead-in is running and no entry is pending;
          // checkCurrentCompletion queues the next entry through seek().
          final boolean phaseComplete = (phase <= 0)
              && (nextIndex == -1)
              && (current != null)
              && checkCurrentCompletion(currentTime);

          if (!phaseComplete) {

            // Lead-in tick: status 2 when phase equals the level, and 1 on the last tick, when the
            // coming entry's sound is shown; otherwise 0. With level 3, phases 3, 2, 1 return 2,
            // 0, 1.
            if (phase > 0) {
              final int level = getLevel();
              final boolean levelShift = phase == level;
              status = levelShift ? 1 : status;

              if (levelShift) {
                player.setSoundIndex(BaseTimerScreen.defaultSoundIndex);
                status = 2;
              }

              if (phase == 1) {
                // Besides finding the upcoming entry, clampIndex can set wrapped here.
                final int nextCursor = clampIndex(index + 1);
                final int visibleIndex = nextCursor < entries.size()
                    ? ((Interval) entries.elementAt(nextCursor)).soundIndex
                    : nextResult;

                player.setSoundIndex(visibleIndex);
                status = 1;
              }

              --phase;

              return status;
            }

            // Committing the queued position here and clearing current lets the block below start
            // that entry in this same call.
            if (nextIndex != -1) {
              index = nextIndex;

              // count the pass that wrapped around the list
              if (wrapped) {
                loops++;
                wrapped = false;
              }

              current = null;
              phase = -1;
              nextEntry = null;
              nextIndex = -1;
            }

            // index == entries.size() is the end position. The ++index below moves past it, so the
            // end is handled only once.
            if ((index >= 0) && (index <= entries.size())) {
              // startedAt is set once per run and cleared only by handleCancel.
              if (startedAt == Integer.MIN_VALUE) {
                startedAt = elapsedSeconds + currentTime;
              }

              if (current == null) {
                int sound;

                if (index < entries.size()) {
                  current = (Interval) entries.elementAt(index);

                  sound = current.soundIndex;
                  elapsedSeconds = 0;
                  startTime = currentTime;

                  // sound -1 skips the screen update, so status stays 0 for an ACTIVE start.
                  if (loaded) {
                    beginPlayback();
                    sound = -1;
                  }
                } else {
                  stopTime = currentTime;
                  ++index;

                  player.showStopped();
                  player.pendingRefresh = true;
                  sound = -2;
                }

                if (sound != -1) {
                  player.setSoundIndex(sound);
                  status = 2;
                }
              }
            }
          } else {
            // checkCurrentCompletion has already queued the next entry; update() commits it on a
            // later second.
            status = 1;
          }

        }
      }
    }

    return status;
  }

  private boolean checkCurrentCompletion(final int currentTime) {
    // advanceTime is the lead-in from computePhase(false), so it is 0 unless mode is 2.
    final int advanceTime = computePhase(false);
    final int currentDuration = current.length;
    // When counting down, a length of 0 is treated as 604800 s (seven days). Paused seconds in
    // elapsedSeconds push the deadline later, and the lead-in makes it earlier. For example,
    // startTime 100, length 30, elapsedSeconds 0 and no lead-in finish at second 129.
    final boolean fixedDuration = player.isAdvertWaiting() && (current.length == 0);
    final int duration = fixedDuration ? 604800 : currentDuration;
    final boolean done = currentTime >= ((startTime + duration + elapsedSeconds) - advanceTime) - 1;

    if (done) {
      // seek queues the next entry, or the end position once repeats are used up.
      seek(index + 1);
      return true;
    }

    return false;
  }

  public final String getCurrentDescription() {
    return current == null ? "" : current.description;
  }

  public final String getNextDescription() {
    return nextEntry == null ? "" : " ... " + nextEntry.description;
  }

  public final int getLevel() {
    // Positions outside the list, such as -10, -9 or the end position, count as level 3.
    return ((index < 0) || (index >= entryCount)) ? 3 : levels[index];
  }

  public final int getElapsedSeconds() {
    // -1 before timing starts. Paused seconds are excluded.
    if ((startTime == 0) || (current == null)) {
      return -1;
    }

    // Counts only up to lastSecond, so it moves only as update() runs. For example, startTime 100,
    // lastSecond 130 and 5 paused seconds give 25.
    return (lastSecond - startTime) - elapsedSeconds;
  }

  public final int getRemainingSeconds() {
    if (current == null) {
      return -1;
    }

    final int remaining = current.length - getElapsedSeconds();
    return (remaining >= 0) ? remaining : 0;
  }

  /**
   * forward=true applies the lead-in for any non-zero mode; false applies it only in mode 2. Any
   * index outside the list yields 3.
   */
  public final int computePhase(final boolean forward) {
    if (forward) {
      if (mode != 0) {
        return ((index >= 0) && (index < entryCount)) ? levels[index] : 3;
      }
    } else {
      if (mode == 2) {
        return ((index >= 0) && (index < entryCount)) ? levels[index] : 3;
      }
    }

    return 0;
  }

  public final int getPhase() {
    return index == -10 ? -1 : phase;
  }

  public final void adjustInterval(final int delta) {
    if (current != null) {
      // current is the same object held in entries, so the new length also applies when the list
      // comes round again.
      current.length += delta;

      // Length never drops below 0.
      if (current.length < 0) {
        current.length = 0;
      }
    }
  }

  public final int getStartTime() {
    return startedAt;
  }

  public final int getRunningSeconds() {
    return ((current != null) && (startedAt != Integer.MIN_VALUE)) ? (lastSecond - startedAt) : -1;
  }

  /**
   * Order matches saveState(). Saved state older than 86400 s (one day) is ignored.
   */
  public final void restore(final int[] savedValues) {
    final int saved = savedValues[0];
    // saved times are in seconds
    if (((System.currentTimeMillis() / 1000L) - saved) <= 86400L) {
      // The saved index is taken as it is; current and nextIndex are left unchanged.
      startedAt = saved;
      index = savedValues[1];

      // count the pass that wrapped around the list
      if (wrapped) {
        loops++;
        wrapped = false;
      }

      startTime = savedValues[2];
      pauseTime = savedValues[3];
    }
  }

  public final boolean handleCancel() {
    boolean result = false;

    final boolean active = state == ACTIVE;
    int remainingSeconds = -1;

    // An active cancel records the time left in the recent list and switches to ENDED; an inactive
    // cancel rewinds to the first entry.
    if (active) {
      if (current == null) {
        remainingSeconds = -1;
      } else {
        final int elapsed = getElapsedSeconds();
        final int remaining = current.length - elapsed;
        remainingSeconds = (remaining >= 0) ? remaining : 0;
      }

      // Only a positive remainder is recorded. With none left, ENDED is still set if the screen
      // reports an advert waiting; otherwise only the times below change.
      final boolean canRecord = remainingSeconds > 0;
      if (canRecord) {
        settings.addRecent(remainingSeconds);
        markWaiting();
        result = true;
      } else if (player.isAdvertWaiting()) {
        markWaiting();
        result = true;
      }
    } else {
      // seek(0) queues the first entry and update() commits it on a later second; loops is not
      // reset.
      seek(0);
      result = true;
    }

    // Both are cleared on every cancel, so hasStopped() turns false and the next entry start sets
    // startedAt again.
    startedAt = Integer.MIN_VALUE;
    stopTime = Integer.MIN_VALUE;

    return result;
  }

  public final boolean hasStopped() {
    return stopTime != Integer.MIN_VALUE;
  }

  public final void finish() {
    // Only when an entry is loaded and not ACTIVE. Setting index to entries.size() puts the timer
    // at the end position.
    if ((current != null) && ((state == ACTIVE) ? 1 : 0) == 0) {
      pauseTime = 0;
      paused = false;
      current = null;

      index = entries.size();

      if (wrapped) {
        loops++;
        wrapped = false;
      }

      nextIndex = -1;
      // stopTime takes the last handled second, so hasStopped() is true at once.
      stopTime = lastSecond;
    }
  }

  public final int[] saveState() {
    return new int[]{startedAt, index, startTime, pauseTime};
  }

  public final void recordDuration(final int seconds) {
    settings.addRecent(seconds);
  }

  /**
   * The time is stamped on every call, including unpausing; resume() turns it into paused seconds.
   */
  public final synchronized void setPaused(final boolean paused) {
    pauseTime = (int) (System.currentTimeMillis() / 1000L);
    this.paused = paused;
  }

  public final boolean isSilent() {
    return background == 0;
  }

  public final ParamMap getPrefs() {
    return prefs;
  }

  public final String getName() {
    return name;
  }

  public final int getIndex() {
    return index;
  }

  final int getCount() {
    return loops;
  }

  final int getRepeats() {
    return repeats;
  }

  public final boolean isActive() {
    return state == ACTIVE;
  }

  public final boolean isPaused() {
    return paused;
  }

  public final boolean hasPausedTime() {
    // True after any setPaused call, even setPaused(false), until resume() clears the stamp.
    return pauseTime != 0;
  }

  public final synchronized void resume() {
    if (pauseTime != 0) {
      final int now = (int) (System.currentTimeMillis() / 1000L);
      // Adding the pause length to elapsedSeconds shifts the completion deadline by the same
      // amount. Setting lastSecond to now keeps update() from acting in this same second.
      elapsedSeconds += now - pauseTime;
      lastSecond = now;
      pauseTime = 0;
    }

    paused = false;
  }

  public final synchronized void next() {
    step(true);
  }

  public final synchronized void toggle() {
    // A pending pause is resumed; otherwise this steps back.
    if (pauseTime != 0) {
      resume();
    } else {
      step(false);
    }
  }

  public final void save() {
    settings.close();
  }

  /**
   * Returns the recent-durations list from settings, not the interval entries.
   */
  public final Vector getEntries() {
    return settings.loadRecent();
  }

  public final int getFinishTime() {
    return stopTime;
  }
}
