package unnamed;

/**
 * This class provides the ability to play back an arbitrary tone sequence
 * 
 * The class has a default enabled and disabled setting based on whether
 * tone playback is supported or not.
 * 
 * It is assumed that the transitions in the player state machine always occur 
 * whilst the player is locked, and that this class is the only one that 
 * controls those transitions (except for close()).
 */
public final class ToneSequencePlayer extends SoundPlayer
{
	/** Used to store this device's detection value */
	private static Boolean toneSupported = null;
	/** The start time of the play operation */
	private long startTime;
	/** The duration of the tone in ms.*/
	private int duration;
	
	/**
	 * Constructor to create the play back specification
	 * @param name the name of the player.
	 * @param toneDuration the duration of the tone in ms.
	 */
	public ToneSequencePlayer(String name, int toneDuration)
	{	super(name);
		duration = toneDuration;
		// The try block always throws, so the first construction caches false and every instance
		// is disabled.
		if (toneSupported == null)
		{	try 
			{	throw new PlayerStateException("playTone not supported");
			} catch (Exception e) 
			{	toneSupported = new Boolean(false);
			}
		}
		super.setEnabled(toneSupported.booleanValue()); 
	}
	
	/**
	 * Overridden start method. The duration is limited to 1500 ms and the start
	 * time recorded, then the lack of tone support is reported.
	 */
	public final void start() 
	{	duration = Math.min(duration, 1500);
		startTime = System.currentTimeMillis();
        throw new PlayerStateException("playTone not supported");
	}

	/**
	 * Record the start time, then report the lack of tone support.
	 */
	public final void startPlayer() 
	{	startTime = System.currentTimeMillis();
		throw new PlayerStateException("playTone not supported");
	}

	/**
	 * Return a simulated state for the tone player: 400 while the tone would be
	 * playing, or else 100.
	 */
	public final int getState() 
	{	long checkTime = System.currentTimeMillis();
		// Before any start, startTime is 0, so this returns 100. After a start, it returns 400
		// only strictly inside the duration.
		return (startTime < checkTime && checkTime < startTime + duration) 
		? 400 : 100;
	}
	
	/**
	 * Overridden toString function to display the state of the player.
	 */
	public final String toString() 
	{	return super.toString() + " " + duration + "ms";
	}


}
