/*
 * Paces a loop to millisecond frame deadlines using a learned margin (adjust): it sleeps until
 * that margin before each deadline, then spins with yields to reach it exactly. A frame starts
 * with beginFrame or setDeadline, which store the deadline and return the time left minus the
 * margin. endFrame then waits out the rest, tunes the margin from early and late frames, clears
 * the deadline and returns the overshoot.
 */
package unnamed;

public final class FrameTimer {
	private long deadline;

	private int tolerance = 10;

	private int adjust = 0, maxAdjust;

	private long avgFrame = 0, frameCount = 0;

	static {
		// Yield until ten clock readings differ from the start time
		final long till = System.currentTimeMillis();
		for (int c = 0; c < 10;) {
			Thread.currentThread().yield();
			if (System.currentTimeMillis() != till) c++;
		}
	}

	public FrameTimer() {
		adjust = 20; maxAdjust = 250;
	}

	public final int endFrame() {
		int result = 0;
		// With no deadline set, as after the previous endFrame, this returns 0 and changes
		// nothing.
		if (deadline != 0) {
			long now = System.currentTimeMillis();
			frameCount++;
			if (frameCount > 100) frameCount = 100;
			int extra = (int) (now - deadline);
			int change = 0;
			if (extra <= 0) { // the deadline has not passed yet
				// sleep until MIN safe time before deadline
				long safeTime = deadline - adjust - now;
				if (safeTime > 0) {
					try {
						Thread.currentThread().sleep(safeTime);
					} catch (Exception ex) {
					}
					now = System.currentTimeMillis();
				} else if (-extra > adjust / 2) {
					// Woke with more than half the margin still left, so the margin shrinks by 1.
					change = -1;
				}
				// lag until the deadline, possibly yielding to the
				// scheduler
				while (now < deadline) {
					Thread.currentThread().yield();
					now = System.currentTimeMillis();
				}
				extra = (int) (now - deadline);

			} else if (extra <= 1000) {
				// the deadline passed by at most a second.
				avgFrame = ((avgFrame * (frameCount - 1)) + ((long) extra))
						/ frameCount;
				// Running mean of lateness over at most 100 frames, e.g. count 3, mean 6 and
				// lateness 15 give (12+15)/3=9, within tolerance, so adjust grows by 1; lateness
				// over a second is ignored.
				if (avgFrame <= (long) tolerance) {
					change = 1;
				} else if (adjust < maxAdjust) {
					change = 50;
				}
			}

			if (change != 0) {
				long oldAdjust = adjust;
				adjust += change;
				if (adjust > maxAdjust) {
					adjust = maxAdjust;
				} else if (adjust < 10) {
					adjust = 10;
				}
				// Rescales the mean by old over new margin, e.g. 20*9/21 gives 8.
				avgFrame = ((oldAdjust * avgFrame) / adjust);
			}
			deadline = 0;
			result = extra;
		}
		return result;
	}

	public final int beginFrame(long expected) {
		deadline = System.currentTimeMillis() + expected;
		return ((int) expected) - adjust;
	}

	public final int setDeadline(long newDeadline) {
		deadline = newDeadline;
		return (int) (newDeadline - System.currentTimeMillis() - adjust);
	}

	@Override
	public final String toString() {
		return "av:" + avgFrame + " y:" + adjust;
	}
}
