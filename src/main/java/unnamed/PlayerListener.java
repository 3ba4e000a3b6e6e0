/*
 * Wakes a sound worker waiting on itself for every player event, and on an error also asks it to
 * stop first.
 */
package unnamed;

public final class PlayerListener {

    private SoundPlayer worker;

    public PlayerListener(SoundPlayer worker) {
        this.worker = worker;
    }

    public final void notifyEvent(String event) {
        if (event == "error") {
            worker.requestStop();
        }
        synchronized (worker) {
            worker.notify();
        }
    }


}
