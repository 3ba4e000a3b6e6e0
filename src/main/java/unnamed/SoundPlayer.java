package unnamed;

import java.io.IOException;

/**
 * This class provides the most common aspects of sound playback. It also
 * provides a function that can interrupt the pending start operation as well as
 * the current playback.
 *
 * It is assumed that the transitions in the player state machine always occur
 * whilst the player is locked, and that this class is the only one that
 * controls those transitions (except for close()).
 */
public abstract class SoundPlayer {
	/**
	 * The player object, or null if no player is open.
	 */
	private Player player;
	/**
	 * The VolumeControl object created, or null if no VolumeControl is
	 * associated with the player.
	 */
	private VolumeControl volumeControl;
	/**
	 * The PlayerListener object that is associated with the player when it is
	 * created. May be null.
	 */
	private PlayerListener playerListener;
	/**
	 * True if an error has been detected whilst starting up the player.
	 */
	private boolean errorFlag;

	/**
	 * True if rewinding the player has failed, so it is not attempted again.
	 */
	private boolean rewindFailed;

	/**
	 * The current volume setting for the player.
	 */
	protected byte volume = 100;

	/**
	 * True if the player is not disabled.
	 */
	private boolean enabled = true;

	private String name;
	private int loopCount;

	/**
	 * The loop count starts at 1; realize() passes it to each newly created player.
	 */
	protected SoundPlayer(String n) {
		name = n;
		loopCount = 1;
	}

	/**
	 * Start playing a sound, ensuring that the playback closes down if exception arises
	 */
	public static boolean startPlayback(SoundPlayer player, int howLoud) {
		boolean started = false;
		try {
			// The int is narrowed to a byte, so only values 0..127 keep their meaning.
			player.setVolume((byte) howLoud);
			player.realize();
			player.start();
			started = true;
		} catch (Throwable t) {
		} finally {
			if (player != null)
				player.close();
		}
		return started;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Set the volume of sound playback. This a percentage from 0..100. If this
	 * differs from the current volume, then the applyVolume method is called to
	 * check if the player needs to be closed and re-opened, and this is
	 * done if necessary.
	 *
	 * @param vol the new volume setting
	 */
	public final void setVolume(byte vol) {
		// The byte is compared with the stored value, so setting the same volume again does
		// nothing.
		if (vol != volume) {
			volume = vol;
			// The subclass decides whether the volume can be applied in place (false) or needs a
			// rebuilt player (true).
			if (applyVolume(volume) && player != null) {
				// 400 is the started state of the player
				boolean started = (player.getState() == 400);

				// The started state is read before close(), because close() sets player to null. A
				// player that was playing is rewound and restarted after it is rebuilt.
				synchronized (this) {
					close();
					try {
						realize();
						if (started) {
							player.rewind();
							startPlayer();
						}
					} catch (Throwable t) {
						// If rebuilding fails, the player is left closed (null) and the next start
						// re-creates it.
						close();
					}
				}
			}
		}
	}

	/**
	 * Set the PlayerListener object to be associated with the player
	 *
	 * @param listener the PlayerListener object to be associated with the
	 * player
	 */
	public final void setPlayerListener(PlayerListener listener) {
		playerListener = listener;
	}

	/**
	 * Set a value to determine whether the playback is enabled.
	 */
	public final void setEnabled(boolean pmRequired) {
		enabled = pmRequired;
	}

	/**
	 * If the instance contains a reference to a Player object, return it.
	 */
	public final Player getPlayer() {
		synchronized (this) {
			return player;
		}
	}

	/**
	 * Take the current value of the volume field, and use this to create (or
	 * re-create) the VolumeControl object associated with the current player.
	 *
	 * This method returns false if a call to realize() is not required (i.e. if
	 * the existing Player object may be used to supply the new volume
	 * setting). This indicates that the applyVolume call has already been
	 * done.
	 *
	 * @return boolean. True if the volume needs to be applied using a Player
	 * that has not been realized.
	 */
	protected boolean applyVolume(byte value) {
		// The new level is applied to the current VolumeControl when there is one. Returning false
		// means no re-realize is needed.
		if (player != null && volumeControl != null) {
			volumeControl.setVolume(value);
		}
		return false;
	}

	/**
	 * Construct (create) the required Player object from scratch. Default
	 * returns null.
	 */
	protected Player createPlayer() throws IOException {
		return null;
	}

	/**
	 * Return the current enabled setting.
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * If the player is null, then a call the the createPlayer method is made.
	 * If this is successful, then the playerListener field is checked to see
	 * if it is not null, and if not so, is associated with the player.
	 *
	 * The player is then realized if it is not already, and prefetched. If the
	 * player supports VolumeControl, then a reference to the VolumeControl
	 * object is set up and the volume applied. On failure the player is closed.
	 */
	public final void realize() {
		try {
			String tag = "";
			if (player == null) {
				// A fresh player gets a fresh chance to rewind in start().
				rewindFailed = false;
				tag = "createPlayer";
				player = createPlayer();
				if (player != null) {
					// its all new... reconnect the player listener & set the loop count
					if (playerListener != null) {
						player.setListener(playerListener);
					}
					player.setLoopCount(loopCount);
				}
			}
			if (player != null) {
				errorFlag = false;
				try {
					// realize the player unless it is already realized (state 200)
					if (player.getState() != 200) {
						tag = "realize";
						if (player != null) {
							// a prepared (300) or started (400) player is released first
							player.close();
							player.realize();

							// now retrieve the VolumeControl object
							volumeControl = null;
							Control ctl[] = player.getControls();
							if (ctl != null) {
								for (int i = 0; i < ctl.length; i++) {
									Control c = ctl[i];
									if (c instanceof VolumeControl)
										volumeControl = (VolumeControl) c;
								}
							}
						}
					}
					// prepare() and the volume are applied on every call, even when realize was
					// skipped.
					tag = "prefetch";
					player.prepare();
					if (volumeControl != null)
						volumeControl.setVolume(volume);
				} catch (Exception ex) {
					// The message names the stage that failed, for example "AudioSound prefetch
					// got ...". The player is closed before the exception is rethrown.
					tag = "AudioSound " + tag + " got " + ex;
					close();
					throw new Exception(tag);
				} catch (Throwable t) {
					close();
					throw t;
				}
			}
		} catch (Throwable t) {
			// Checked exceptions escape through sneakyThrow without a throws clause.
			throw sneakyThrow(t);
		}
	}

	/**
	 * If the player is not closed, then a stop.
	 */
	public final void deallocate() {
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * Attempt to get the player into the started state. This method continues
	 * to attempt to start the player until it either signals the error, or
	 * leaves the started state, or a period of 1.5 seconds has elapsed.
	 */
	public void start() {
		// Polling runs for at most 1500 ms. It stops early with an exception if requestStop() set
		// errorFlag, or returns once the state leaves 400. If the player is still started when
		// time runs out, it is paused.
		try {
			if (player == null)
				realize();
			player.prepare();
			long endTime = System.currentTimeMillis() + 1500; // 1500ms
			int gotState = player.getState();
			try {
				if (player == null)
					realize();
				// Rewind is tried only until it fails once; after that, rewindFailed skips it until
				// a new player is created.
				if (player != null && !rewindFailed) {
					try {
						player.rewind();
					} catch (Exception ex) {
						rewindFailed = true;
					}
				}
			} catch (Exception ex) {
			}
			startPlayer();
			while (System.currentTimeMillis() < endTime) {
				try {
					synchronized (this) {
						// wait() releases the lock for up to 10 ms, so another thread can call
						// requestStop() or getPlayer() between polls.
						wait(10);
					}
				} catch (Exception ex) {
				}
				if (errorFlag) {
					// The flag is cleared before throwing, so the next start() is not stopped by a
					// stale request.
					errorFlag = false;
					throw new Exception("Audio Player Error");
				}

				// getState() gives 100 once close() on another thread has cleared the player
				gotState = getState();
				if (player == null || gotState != 400) {
					return;
				}
			}
			if (player != null) {
				try {
					if (player != null) {
						player.pause();
					}
				} catch (Exception e) {
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void startPlayer() {
		if (player == null)
			realize();
		player.start();
	}

	/**
	 * If the player is not closed, then a pause.
	 */
	public final void stop() {
		if (player != null) {
			player.pause();
		}
	}

	/**
	 * Stop and close the player, setting the player reference to be null. Any
	 * more calls to the start method will attempt to re-create the player.
	 */
	public void close() {
		if (player != null)
			player.close();
		player = null;
	}

	/**
	 * This method is called to interrupt the playback. It sets the error flag
	 * so that the playback does not continue.
	 */
	public final void requestStop() {
		// This only sets a flag; it takes effect at the next 10 ms poll in start().
		errorFlag = true;
	}

	/**
	 * Return the state of the player, after acquiring the lock, or 100 if there
	 * is no player.
	 */
	public int getState() {
		// 100 stands for "no player"; the lock keeps player from going null between the check and
		// the call.
		int state = 100;
		synchronized (this) {
			if (player != null)
				state = player.getState();
		}
		return state;
	}

	public String toString() {
		return name + " v:" + volume;
	}

	/**
	 * Rethrow any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the compiler accepts an
		// unchecked throw. The declared return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
