/*
 * Runs a background thread that carries out sound requests for a timer screen. Callers set
 * volatile flags through the schedule methods, starting the thread if needed, and run consumes one
 * flag per pass: start before tick before pause. A start selects a player through the owner and a
 * tick also prepares the current one; both move the idle deadline on. When a wait passes the
 * deadline a pause is scheduled, which closes the player. The loop lasts only while the running
 * thread is the one stored in thread and this object is still the owner's ticker, so start and
 * stop retire an old thread by replacing or clearing that field.
 */
package unnamed;

import java.util.Vector;

final class SessionTicker implements Runnable {
    private BaseTimerScreen owner;
    private int ticks;
    /**
     * Volatile because callers on other threads replace or clear it, and the loop compares against
     * it on every pass.
     */
    private volatile Thread thread;
    private boolean waiting;
    private final Integer zeroState;
    private Integer oneState;
    private Vector pending;
    private volatile boolean startPending;
    private volatile boolean tickPending;
    private volatile boolean pausePending;
    private Integer state;
    /**
     * Set by scheduleTick but not by scheduleAlarm. While it is set, the next tick leaves the
     * player's loop count alone.
     */
    private volatile boolean resetPending;
    private BaseTimerScreen screen;

    SessionTicker(BaseTimerScreen owner, BaseTimerScreen screen) {
        this.owner = owner;
        zeroState = new Integer(0);
        oneState = new Integer(1);
        pending = new Vector();
        startPending = false;
        tickPending = false;
        pausePending = false;
        state = zeroState;
        resetPending = false;
        this.screen = screen;
    }

    public final void start() {
        int i = 0;
        Thread previous = thread;
        thread = new Thread(this);
        // The previous thread is woken so that it sees it no longer matches thread, leaves its
        // loop and closes the player.
        if (previous != null)
            synchronized (this) {
                notifyAll();
            }
        waiting = false;
        thread.start();
        synchronized (this) {
            Thread started = thread;
            // Waits in 10 ms steps, at most 1000 ms in all, until run first reaches its wait and
            // sets waiting, or until another start replaces the thread.
            for (; i < 1000 && !waiting && thread == started; i += 10)
                try {
                    wait(10L);
                } catch (InterruptedException interruptedexception) {
                }
        }
    }

    public final void stop() {
        // Clearing thread breaks the loop's condition, and notifyAll wakes a waiting loop so it
        // exits and closes the player without sitting out its timeout.
        thread = null;
        synchronized (this) {
            notifyAll();
        }
    }

    final void scheduleStart() {
        if (thread == null)
            start();
        startPending = true;
    }

    final void scheduleTick() {

        // Set before tickPending, so the loop never sees the tick without its reset.
        resetPending = true;
        if (thread == null)
            start();
        tickPending = true;
    }

    final void scheduleAlarm() {
        if (thread == null)
            start();
        tickPending = true;
    }

    final void schedulePause() {
        if (thread == null)
            start();
        pausePending = true;
    }

    @Override
    public final void run() {
        // A state other than zeroState makes run a one-shot call: oneState schedules a start, any
        // other value a tick, and then state returns to zeroState.
        if (state != zeroState) {
            synchronized (pending) {
                if (state == oneState) {
                    if (thread == null)
                        start();
                    startPending = true;
                } else {
                    if (thread == null)
                        start();
                    tickPending = true;
                }
            }
            synchronized (this) {
                notify();
            }
            state = zeroState;
        } else {
            int idleTimeout;

            // Idle timeout in ms: 5000 when the loop count is 1, otherwise 300000.
            if (screen.timerMode != 1)
                idleTimeout = 300000;
            else
                idleTimeout = 5000;
            long deadline = 0L;
            while (Thread.currentThread() == thread && this == owner.ticker) {
                long now = System.currentTimeMillis();
                try {
                    // A pending start is handled before ticks and pauses, and then falls through
                    // to the deadline refresh at the end of the loop.
                    if (!startPending) {
                        if (tickPending) {
                            ticks++;
                            tickPending = false;
                            SoundPlayer sound = owner.selectPlayer();
                            // Only ticks scheduled without a reset apply the owner's loop count
                            // (-1 repeats until stopped), and only when soundIndex is -2.
                            if (resetPending == false && owner.soundIndex == -2 && owner.timerMode != 1) {
                                Player player = sound.getPlayer();
                                if (player != null)
                                    player.setLoopCount(owner.timerMode);
                            }
                            // A tick refreshes the deadline itself and continues, skipping the
                            // refresh at the loop end.
                            owner.prepareSound(owner.currentPlayer);
                            if (idleTimeout != 0)
                                deadline = idleTimeout + now;
                            resetPending = false;
                            continue;
                        }
                        if (pausePending) {
                            pausePending = false;
                            owner.closePlayer();
                            continue;
                        }
                        synchronized (this) {
                            waiting = true;
                            // Callers set a flag and notify under this lock, so one set since the
                            // tests above has already sent its notify and must not be waited out.
                            if (startPending || tickPending || pausePending)
                                continue;
                            // While deadline is still 0, nothing has been started, so the loop
                            // sleeps up to 60 s instead. Once a wait ends past the deadline a
                            // pause is scheduled; with timerMode 1 the player closes about 5 s
                            // after the last tick.
                            if (idleTimeout != 0 && now < deadline) {
                                wait(deadline - now);
                                long woke = System.currentTimeMillis();
                                if (woke >= deadline)
                                    pausePending = true;
                                continue;
                            }
                            wait(60000L);
                        }
                        continue;
                    }
                    ticks++;
                    startPending = false;
                    owner.selectPlayer();
                } catch (Exception exception) {
                    continue;
                } catch (Throwable e) {
                    LicenceManager.rethrowRuntime(e);
                    continue;
                }
                if (idleTimeout != 0)
                    deadline = idleTimeout + now;
            }

            // Reached once the loop ends, so a retired or stopped thread closes the player on its
            // way out.
            owner.closePlayer();
        }
    }
}
