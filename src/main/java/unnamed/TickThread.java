/*
 * Repeats a held key on a worker thread: start records the command and either handles it once and
 * spawns the worker or wakes the running one. The worker re-sends the command with a shrinking
 * delay, and cancel or stop end the repeat with a reset and repaint.
 */
package unnamed;

/**
 * Key-repeat worker. Stopping clears thread and wakes it, and run() exits once thread no longer
 * matches.
 */
final class TickThread implements Runnable {
  private Thread thread;
  private int delay;
  private int ticks;
  private TimerCanvas owner;
  private int command;

  TickThread(final TimerCanvas owner) {
    this.owner = owner;
    command = 0;
  }

  public final void stop() {
    thread = null;
    synchronized (this) {
      notifyAll();
    }
  }

  public final void start(final int value) {

    synchronized (this) {
      command = value;
      // The first repeat waits at least 500 ms, more when painting is slow: an m_maxPaintTime of
      // 400 gives 600.
      delay = Math.max(500, owner.m_maxPaintTime + 200);
      ticks = 0;

      if (thread == null) {
        if (command != 0) {

          owner.handleKey(command);
          ++ticks;
        }

        thread = new Thread(this);
        thread.start();

      } else {
        notifyAll();
      }
    }
  }

  public final int getTicks() {
    return ticks;
  }

  public final void cancel() {
    synchronized (this) {
      command = 1;
      notifyAll();
    }
  }

  @Override
  public final void run() {

    try {
      while (thread == Thread.currentThread() && (ticks <= 100)) {
        synchronized (this) {
          wait(delay);
        }

        // stop() wakes the wait: a released key is not handled again.
        if (thread != Thread.currentThread()) {
          break;
        }

        if (command == 0) {
          // A zero delay makes the next wait block until start, cancel or stop notifies.
          delay = 0;

        } else if (command == 1) {
          TimerCanvas.resetPressedKey(owner);
          owner.requestRepaint();
          command = 0;

        } else {
          owner.handleKey(command);
          ++ticks;
          // Waits run 500, 400, 300, 200, 100, 100 and so on, and the loop ends once ticks passes
          // 100.
          delay -= 100;

          if (delay < 100) {
            delay = 100;
          }
        }
      }
    } catch (final Exception ex) {

    } catch (final Throwable throwable) {
      LicenceManager.rethrowRuntime(throwable);
    }

    synchronized (this) {
      // A thread that start() has already replaced leaves the new key's repeat alone.
      if (thread == null || thread == Thread.currentThread()) {
        command = 0;

        TimerCanvas.resetPressedKey(owner);
        owner.requestRepaint();
      }
    }

    if (thread == Thread.currentThread()) {
      thread = null;
    }
  }
}
