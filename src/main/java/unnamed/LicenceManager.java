/*
 * Keeps an application's licence state in a small byte record held in a record store, and runs the
 * worker thread that shows licence prompts and menus around the application. startApp opens the
 * store, reads record 1 or its copy in record 4, passes the bytes through initRecord to decode or
 * migrate them, works out daysLeft and queues notices. It then starts a thread whose run loop
 * calls tick, which dispatches on the shared state field. handle builds the form for a key and
 * describe reacts to the chosen command. Licence keys typed in or returned by the registration
 * server go through applyCode, which splits the decoded key into short commands that handleCode
 * applies to licenceData. saveAll writes the record back through rebuildRecord, and purchase
 * reference, pending key and email are kept apart in record 3.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class LicenceManager implements EventHandler, Runnable {
	/**
	 * Milliseconds to sleep per tick while stopped, and the delay run passes to tick, which
	 * becomes the menu-loop wait in state 1.
	 */
	private static int pollDelay = 1000;
	/**
	 * Starts at 4 and becomes 1 only when the platform property contains one particular vendor
	 * string; it is used as the type of unlockAltCommand.
	 */
	private static int platformCode;
	private static final Command exitCommand;
	private static final Command aboutCommand;
	public static final Command yesCommand;
	private static Command noCommand;
	private static Command backCommand;
	protected static final Command setupCommand;
	private static final Command licenceMenuCommand;
	protected static final Command resetCommand;
	protected static final Command lockCommand;
	protected static final Command unlockCommand;
	private static final Command unlockAltCommand;
	/**
	 * Image cache keyed by resource name or URL; getImage fills it on demand and putImage adds
	 * entries directly.
	 */
	private static Hashtable imageCache;
	public static int startMode;
	/**
	 * Indexed by licence type byte 35 in getLabel, so the valid types run from 0 to 5.
	 */
	private static String[] statusNames;

	/**
	 * 86,400,000 fits in an int; day numbers everywhere are the current time in milliseconds
	 * divided by this value, giving whole days since the epoch.
	 */
	private static final int DAY_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Size of the recentTimes ring used to detect four About requests in a row.
	 */
	private static final int LAST_TIMES = 4;

	protected RecordStoreAccess host;
	protected MenuManager ui;
	private MenuBuilder menuBuilder;
	// Licence record: 0 format 'v', 1-2 version, 3-10 creation time, 15 status code,
	// 16-19 device hash, 20-27 last message time, 29-30 expiry day, 31-34 uninstall code,
	// 35 licence type, 36-37 last status check day
	private byte[] licenceData;
	/**
	 * Zero means not yet computed; uninstallLicence clears it after rewriting the device hash so
	 * that the phone code is derived again.
	 */
	private int phoneCodeCache;
	/**
	 * Created only in a full startApp; tick drains it in state 1, so messages queued here appear
	 * on the worker thread.
	 */
	private Vector pendingMessages;
	/**
	 * Expiry day minus today. The application counts as expired only once daysLeft + 3 <= 0, which
	 * gives three days of grace.
	 */
	private int daysLeft;
	/**
	 * The thread allowed to run the loop; run and tick do nothing on any other thread, so setting
	 * this to null or to a new thread ends the current loop.
	 */
	private Thread worker;
	/**
	 * 0 while working, 1 while sleeping because stopped, 2 while inside runMenuLoop;
	 * refreshDisplay wakes the UI only in state 2.
	 */
	private int busyState;
	private boolean stopped;
	private String imei;
	/**
	 * Lazily set to FALSE by isFreeAdverts and cleared to null when the adverts licence is chosen.
	 */
	private Boolean freeAdverts;
	private EditItem codeField;
	private EditItem purchaseRefField;
	private EditItem emailField;
	private ChoiceItem licenceMenu;
	/**
	 * When set, the run loop rebuilds and shows the main form on its next pass.
	 */
	protected boolean dirty;
	private String purchaseRef;
	/**
	 * Key held back by the server (reply flag bit 1); while non-empty, status checks skip the
	 * server and licence requests are redirected to Set Licence Key.
	 */
	private String pendingKey;
	/**
	 * Set when the licence menu is forced on by expiry; the menu then offers no Back command.
	 */
	private boolean hasFullLicence;
	private String email = null;
	/**
	 * Gate for writeLicenceRecord; it stays true after a failed write so a later call retries.
	 */
	private boolean pendingSave = false;
	/**
	 * Day of the last status check, so that tick starts at most one check per day.
	 */
	private int lastCheckDay = 0;
	protected boolean checkDue = false;
	/**
	 * Times of the last four About requests, oldest first.
	 */
	private long[] recentTimes = new long[LAST_TIMES];
	/**
	 * Open stores by name; readRecord, writeRecord and closeStores only see stores registered here
	 * through openStore.
	 */
	private Hashtable recordStores = new Hashtable();
	protected String rsSuffix = " RS";
	protected String ersSuffix = "ERS";
	private boolean locked = false;
	/**
	 * Milliseconds to wait after a failed code or request. It grows by half on each failure up to
	 * 60000 and returns to 2000 after a good code.
	 */
	private int retryDelay = 2000;
	/**
	 * Worker state: 1 main loop, 2 restart, 3 engineer mode, 7 licence menu, 10 uninstall screen;
	 * any other value only sleeps.
	 */
	protected int state = 1;
	private boolean running = false;
	/**
	 * Time of the last full start; startTimed does a quick start within a day of it.
	 */
	private long lastStart = 0L;
	/**
	 * Mirrors byte 15 of the licence record.
	 */
	private byte statusCode = 0;
	private String recordName;

	static {
		// Message texts are looked up by number through Messages.get; the table is installed once
		// for the whole process.
		Messages messages = new Messages();
		messages.put(1, "Error");
		messages.put(1010, //
				"Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
		messages.put(10, "Service unavailable, please try later");
		messages.put(32, "Registration failed to process your details, please contact vendor");
		messages.put(3207, //
				"Network access permission was denied. We can not issue licence keys directly to your phone, without network access. Please configure your connectivity and try again.");
		messages.put(3251, "Temporary licence key issued");
		messages.put(3201, "Licence has expired or has been installed on another device, please contact vendor");
		messages.put(3204, "Bad licence code");
		messages.put(3205, "Missing purchase reference");
		messages.put(3252, "A temporary licence has already been issued");
		messages.put(3203, "Registration for this product is not possible, please contact vendor");
		messages.put(3202, "Email address must be the same as that used for purchase");
		messages.put(3208, "Invalid Phone Code");
		messages.put(3260, "Please enter your email address");
		messages.put(3253, //
				"and your Purchase Reference.");
		messages.put(3261, //
				"if you would like a trial key to be sent to you");
		messages.put(3263, "Get your anonymous free trial key?");
		messages.put(3262, "You can also request a key at");
		messages.put(3254, "Full licences can be purchased from");
		messages.put(3255, //
				"This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");
		messages.put(3257, "A temporary licence has been issued pending completion of purchase");
		messages.put(3206, "Purchase not completed successfully");
		messages.put(3258, "Licence key issued");
		messages.put(3259, "Licence key reissued");
		messages.put(3266, "Licence status updated");
		messages.put(3264, //
				"The trial period has ended and we hope that you have found this usefull. We do not provide free applications, but instead charge a fee, kept to a small fraction of the cost of a mobile phone device or phone operator payment plan. " +
				"This enables us to continually improve our products, provide support for new devices and develop new applications.");
		messages.put(3265, "Update to full version now?");
		messages.put(34, "");
		messages.put(3402, "");
		messages.put(39, "");
		messages.put(3901, "Please visit our shop");
		messages.put(3902, "Please contact vendor");
		messages.put(3903, "by email to");
		messages.put(3904, //
				"Please check your email and follow the instructions given");
		Messages.table = messages;

		// The default is set before the property check, so a missing property or any other
		// platform keeps code 4.
		platformCode = 4;
		String platform = System.getProperty("microedition.platform");
		if(platform != null) {
			if(platform.toLowerCase().indexOf("sonyericsson") >= 0) {
				platformCode = 1;
			}
		} else {
			platformCode = 4;
		}

		exitCommand = new Command("Exit", Command.BACK, 99);
		aboutCommand = new Command("About", 5, 31);
		// yesCommand is the same object as MenuManager.okCommand, so a reply of okCommand also
		// compares equal to yesCommand.
		yesCommand = MenuManager.okCommand;
		new Command("Yes", 4, 1);
		noCommand = new Command("No", 3, 1);
		backCommand = MenuManager.backCommand;
		setupCommand = new Command("Setup", 1, 20);
		licenceMenuCommand = new Command("Licence Menu", 1, 21);
		new Command("Uninstall Licence", 1, 21);
		resetCommand = new Command("Reset to defaults", 5, 25);
		lockCommand = new Command("Lock", 1, 20);
		unlockCommand = new Command("Unlock", 1, 1);
		// Same label as unlockCommand but with the platform-dependent type; describe compares the
		// reply from the unlock prompt against this object.
		unlockAltCommand = new Command("Unlock", platformCode, 1);
		new Command("Advert", 1, 1);
		new Command("Advert Settings", 1, 20);
		new Command("Licence", 4, 1);
		new Command("Buy App Now", 1, 1);

		Calendar.getInstance();
		imageCache = new Hashtable();
		new CodeUtils();
		startMode = 1;
		statusNames = new String[]{
				"Unlicensed",
				"Licensed",
				"Subs",
				"Trial",
				"Impl",
				"With Adverts"
		};
	}

	{
		new Command("Upgrade", 1, 21);
	}

	private LicenceManager() {
	}

	/**
	 * Field initialisers run before this body, so ersSuffix is already "ERS" when the record name
	 * is built: the application title when non-empty, otherwise the host name.
	 */
	protected LicenceManager(RecordStoreAccess recordStoreAccess) {
		this.host = recordStoreAccess;
		String name = host.getName();
		recordName = (AppInfo.title.length() > 0 ? AppInfo.title : name) + ersSuffix;
		ui = MenuManager.getInstance(this);
		menuBuilder = new MenuBuilder(this);
		ui.putHelp("Licence Menu", Messages.get(3255));
		try {
			host.getName();
		} catch(Throwable e) {
			reportError("load", e);
		}
	}

	public static void touch() {
		System.currentTimeMillis();
	}

	/**
	 * Record bytes from index 40 on are overwritten with random values on every save, so anything
	 * written there (for instance by a "w" code) does not survive. The step is the absolute random
	 * value modulo 8, so it may be 0 and rewrite the same byte. The record is then wrapped in an
	 * Envelope with a random nonce, encoded and written to records 1 and 4.
	 */
	private void rebuildRecord() throws Exception {
		if(licenceData != null) {
			Random seq = new Random();
			int j;
			for(int i = 40; i < licenceData.length; i += j % 8) {
				j = seq.nextInt();
				licenceData[i] = (byte)(j % 2 == 0 ? 0 : j);
				if(j < 0) {
					j = -j;
				}
			}

			Envelope envelope = new Envelope(new Random().nextLong(), licenceData);
			byte[] obj = new Packet().encode(envelope);
			int[] indices = new int[]{1, 4};
			RecordStoreException err = null;
			for(int k = 0; k < indices.length; k++) {
				try {
					writeRecord(recordName, indices[k], obj);
					// err is cleared after each good write, so only a failure of the last copy
					// (record 4) is rethrown.
					err = null;
				} catch(RecordStoreException e1) {
					err = e1;
				}
			}
			if(err != null) {
				throw err;
			}
		}
	}

	/**
	 * Runs only while email is null, so record 3 is read at most once unless the read fails. The
	 * layout is reference in 0-19, pending key in 20-83 and email from 84; trim also removes the
	 * zero padding left by writeLicenceRecord. Any failure, including a record shorter than 84
	 * bytes, leaves all three as empty strings, so callers never see null.
	 */
	private void loadLicenceRecord() {
		if(email == null) {
			try {
				byte[] data = readRecord(recordName, 3);
				String s = new String(data);
				purchaseRef = s.substring(0, 20).trim();
				pendingKey = s.substring(20, 84).trim();
				email = s.substring(84).trim();
			} catch(Exception e) {
				purchaseRef = "";
				email = "";
				pendingKey = "";
			}
		}
	}

	/**
	 * Builds the fixed 211-byte record 3 (20 + 64 + 127) read back by loadLicenceRecord. Field
	 * widths are not checked here; the edit fields limit the reference to 19 and the email to 127
	 * characters.
	 */
	private void writeLicenceRecord() {
		if(pendingSave) {
			try {
				byte[] data = new byte[211];

				if(purchaseRef != null) {
					byte[] bytes = purchaseRef.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 0, bytes.length);
				}
				if(pendingKey != null) {
					byte[] bytes = pendingKey.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 20, bytes.length);
				}
				if(email != null) {
					byte[] bytes = email.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 84, bytes.length);
				}
				writeRecord(recordName, 3, data);
				pendingSave = false;
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Called on the worker thread itself. Clearing worker makes the current run loop end after
	 * this returns, stopApp saves, and startTimed starts a new worker.
	 */
	private void restartApp() {
		worker = null;
		ui.showLoading("Restarting");
		stopApp();
		try {
			startTimed();
		} catch(Throwable e) {
			reportError("restart", e);
		}
	}

	/**
	 * Returns true only when an online check applied a key and restarted the application; tick
	 * then skips its menu loop. With a pending key it returns false without contacting the server.
	 * Today's day number is written to bytes 36-37 after an online attempt, whether it succeeded
	 * or failed, so the next check is counted from today.
	 */
	private boolean checkStatus() {
		boolean change = true;
		int endDay = (int)(System.currentTimeMillis() / DAY_MILLIS);
		try {
			loadLicenceRecord();
			if(pendingKey.length() == 0) {
				boolean registered = registerOnline(false, 8, email, "Checking application status");
				writeLong(endDay, licenceData, 36, 2);
				if(registered) {
					restartApp();
					return change;
				}
				dirty = true;
			}
			change = false;
		} catch(Exception e) {
			writeLong(endDay, licenceData, 36, 2);
			dirty = true;
			change = false;
		}
		return change;
	}

	/**
	 * The first time, with no uninstall code yet and a valid licence, it rewrites the device hash,
	 * derives the uninstall code from the new phone code and the application name, sets the expiry
	 * day to today (daysLeft 0) and clears the licence type. Once bytes 31-34 are non-zero, tick
	 * keeps entering state 10, so this screen returns until the user picks the licence menu or
	 * exits.
	 */
	private void uninstallLicence() {
		int actualUnlock = (int)readLong(licenceData, 31, 4);
		if((actualUnlock == 0) && isLicensed()) {
			if(!confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + host.getName() + ", confirm?")) {
				state = 1;
				return;
			}
			byte[] data = licenceData;
			phoneCodeCache = 0;
			storeDeviceHash(data);
			int seed = getPhoneCode();
			new CodeUtils();
			actualUnlock = CodeUtils.mixWithName(seed, host.getName());
			writeLong(actualUnlock, data, 31, 4);
			updateDayCount(0, data);
			licenceData[35] = 0;
		}
		if(actualUnlock != 0) {
			String title = "Licence Removed";
			FormItem[] items = new FormItem[]{
					new TextItem(host.getName(), null),
					new TextItem("Phone Code", "2" + getPhoneCode()),
					new TextItem("Uninstall Code", actualUnlock + "\n")
			};
			Command[] cmds = new Command[]{
					licenceMenuCommand,
					exitCommand,
					backCommand
			};
			Command option = ui.showMenu(title, items, cmds);
			if(option == licenceMenuCommand) {
				hasFullLicence = false;
				state = 7;
			} else if(option == exitCommand) {
				// Exit path: clear the display, close stores, close the host, then unwind the
				// worker with AbortSignal.
				host.setDisplayable(null);
				shutdown();
				host.close();
				throw new AbortSignal();
			}
		}
	}

	/**
	 * Returns null when the label is missing or made only of zeros and spaces, so a blank label
	 * such as "000000" counts as no device id.
	 */
	private String getDeviceId() {
		String id = getImei();
		if(id == null) {
			id = null;
		}
		if((id == null) || (id.replace('0', ' ').trim().length() == 0)) {
			id = null;
		}
		return id;
	}

	/**
	 * Derived from the device hash in bytes 16-19. Java's % keeps the sign, so the value lies
	 * between -999998 and 999998; it is always shown prefixed with "2". A result of 0 is
	 * recomputed on every call.
	 */
	private int getPhoneCode() {
		if(phoneCodeCache == 0) {
			phoneCodeCache = CodeUtils.mix((int)readLong(licenceData, 16, 4), 6) % 999999;
		}
		return phoneCodeCache;
	}

	private void showRegistrationFailed() {
		Object[] objects = {
			Messages.get(3207),
			Messages.get(593086),
			"\nhttp://licensing.example"
		};
		ui.showMenu("Registration", objects, MenuManager.confirmCommand);
	}

	/**
	 * A positive argument is an absolute day number; zero or a negative one is an offset from
	 * today. With today at day 19000, -30 gives 19030, 0 gives 19000 (daysLeft 0), and 1 gives day
	 * 1, far in the past, so the application is expired. Only two bytes are stored, so day numbers
	 * above 65535 lose their high bits.
	 */
	private int updateDayCount(int days, byte[] data) {
		int day = (int)(System.currentTimeMillis() / DAY_MILLIS);
		days = days > 0 ? days : day + -days;
		writeLong(days, data, 29, 2);
		daysLeft = days - day;
		return days;
	}

	/**
	 * Little-endian: byte offs is the lowest 8 bits. Lengths up to 8 bytes fit the long.
	 */
	public static long readLong(byte[] data, int offs, int length) {
		long v = 0;
		for(int i = 0; i < length; i++, offs++) {
			v += ((long)(((int)data[offs]) & 255)) << (i << 3);
		}
		return v;
	}

	/**
	 * Only String keys can be loaded on a miss; other keys come only from putImage. A failed load
	 * is not cached, so it is retried on the next call.
	 */
	public static BitmapImage getImage(Object key) {
		BitmapImage image = (BitmapImage)imageCache.get(key);
		if(image == null && key instanceof String) {
			String name = (String)key;
			image = loadImage(name);
			if(image != null) {
				imageCache.put(name, image);
			}
		}
		return image;
	}

	public static String getShortName(Class c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * A code starting "gpj" whose next up to three characters parse to 1 returns the phone code
	 * and a seed checksum without changing anything. Any other code is decoded with the seed and
	 * phone code, and a code that does not decode is tried again as a decimal number converted by
	 * CodeUtils.toCode. Any failure, including codes shorter than three characters or errors
	 * thrown by handleCode, becomes RemoteException 3204; commands already applied stay applied.
	 */
	private final String applyCode(String phoneCode, String code) throws RemoteException {
		try {
			String result = null;
			String lower = code.toLowerCase();
			char[] chars = lower.toCharArray();
			if(chars[1] == 'p' && chars[2] == 'j' && chars[0] == 'g') {
				switch(Integer.parseInt(lower.substring(3, Math.min(lower.length(), 6)))) {
				case 1:
					String phone = "2" + getPhoneCode();
					return phone + " " + CodeUtils.checksum(getSeed());
				default:
					break;
				}
			}
			String decoded;
			try {
				decoded = new KeyDecoder(createLicenceForm()).decode(getSeed(), phoneCode, lower);
			} catch(Exception e) {
				decoded = null;
				try {
					String numeric = CodeUtils.toCode(Long.parseLong(lower));
					decoded = new KeyDecoder(createLicenceForm()).decode(getSeed(), phoneCode, numeric);
				} catch(Exception e1) {
				}
				if(decoded == null) {
					throw e;
				}
			}
			// each command in the decoded key starts with a character that has the high bit set
			String commands = decoded + "\u0080";
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < commands.length(); i++) {
				char c = commands.charAt(i);
				if((c & 0x80) == 128) {
					if(buffer.length() > 0) {
						handleCode(buffer.toString());
						buffer.setLength(0);
					}
					c &= 0x7f;
				}
				buffer.append(c);
			}
			return result;
		} catch(Throwable e) {
			throw new RemoteException(3204, null);
		}
	}

	/**
	 * Sends the registration fields in a fixed order inside an Envelope with a random nonce. The
	 * server URL can be overridden with the licence.url system property. The call waits 5 seconds
	 * first, then shows a cancellable wait message and polls once a second about fifty more times.
	 * The reply must be an Envelope for which matches(envelope) holds, and its body is returned as
	 * a Vector.
	 */
	private Vector sendRegistration(RegistrationInfo info, String status) throws Exception {
		RequestHandle request = new RequestHandle();
		Vector fields = new Vector();
		fields.addElement(info.phoneCode);
		fields.addElement(info.keyType);
		fields.addElement(info.keyName);
		fields.addElement(info.deviceId);
		fields.addElement(info.email);
		fields.addElement(info.reference);
		fields.addElement(host.getDeviceInfo());
		fields.addElement(null);
		Envelope envelope = new Envelope(new Random().nextLong(), fields);
		Vector message = new Vector();
		message.addElement(new Integer(8));
		message.addElement(new Long(ProductHash.compute(host.getProductId())));
		message.addElement(new Byte((byte)1));
		message.addElement(envelope);
		request.dispatch(System.getProperty("licence.url", "http://licensing.example/servlet/registration?AC=D"), message);
		Packet reply = request.waitForResult(5000L);
		if(reply == null) {
			MenuManager.showWaitMessage(status, MenuManager.createAlert("\n\nPress Cancel, to ignore for now and try again later"));
			MenuManager.dismissWait();
			for(int i = 0; i < 50000; i += 1000) {
				reply = request.waitForResult(0L);
				if(reply != null || ui.waitForCommand(null, 1000) == MenuManager.cancelCommand) {
					break;
				}
			}
		}
		if(reply == null) {
			throw new Exception("Connection timeout or cancelled");
		}
		Envelope answer;
		try {
			answer = (Envelope)reply.readObject();
		} catch(ClassCastException e) {
			throw new Exception("OTA registration failure 1");
		}
		if(!answer.matches(envelope)) {
			throw new Exception("OTA registration failure 2");
		}
		return (Vector)answer.getBody();
	}

	/**
	 * Little-endian counterpart of readLong; bits above length * 8 are dropped, so writing 70000
	 * into two bytes stores 4464.
	 */
	public static void writeLong(long v, byte[] data, int offs, int length) {
		for(int i = 0; i < length; i++, offs++) {
			data[offs] = (byte)(255 & v);
			v >>>= 8;
		}
	}

	protected static void putImage(Object key, BitmapImage image) {
		imageCache.put(key, image);
	}

	/**
	 * Rethrows unchecked throwables unchanged; a checked exception makes it return normally.
	 */
	public static void rethrowRuntime(Throwable e) {
		if(e instanceof Error) {
			throw (Error)e;
		}
		if(e instanceof RuntimeException) {
			throw (RuntimeException)e;
		}
	}

	/**
	 * The reply vector is [key, notice, flags]. With flag bit 1 the key is only stored as pending
	 * and the call returns false; otherwise the key is applied at once and true is returned. A
	 * notice is shown when notifyMask is 0 or shares a bit with flags, so checkStatus, passing 8,
	 * shows only notices flagged 8.
	 */
	private boolean registerOnline(boolean trial, int notifyMask, String mail, String status) throws Exception {
		String reference = trial ? "TRIAL" : purchaseRef;
		LicenseCheck check = createLicenceForm();
		check.setKey(getKeyOverride());
		String phoneCode = "2" + getPhoneCode();
		Integer keyType = new Integer(check.getVersion());
		String keyName = check.getKey();
		String deviceId = getDeviceId();
		String device = deviceId == null ? "" : deviceId;
		String platform = System.getProperty("microedition.platform");
		ui.showLoading(status);
		RegistrationInfo info = host.newRegistrationInfo();
		info.set(phoneCode, keyType, keyName, device, mail, reference, platform, "8", host.getProductId());
		Vector reply = sendRegistration(info, status);
		String key = (String)reply.elementAt(0);
		Object notice = reply.elementAt(1);
		int flags = ((Integer)reply.elementAt(2)).intValue();
		boolean registered;
		if(key != null) {
			if((flags & 1) != 0) {
				pendingKey = key;
				pendingSave = true;
				writeLicenceRecord();
				registered = false;
			} else {
				try {
					applyCode("2" + getPhoneCode(), key);
					registered = true;
				} catch(Exception e) {
					throw new Exception("OTA registration failure 3");
				}
			}
		} else {
			registered = false;
		}
		if(notice != null && (notifyMask == 0 || (flags & notifyMask) != 0)) {
			ui.runMenu(new MenuEntry("Registration", notice, MenuManager.backCommand, (byte)0));
		}
		return registered;
	}

	/**
	 * Does nothing once stopped or with no open stores. The licence record is written before the
	 * subclass's onSave, and a failure in either is only shown and does not stop the other.
	 */
	private void saveAll() {
		if((recordStores.size() == 0) || stopped) {
			return;
		}
		try {
			rebuildRecord();
		} catch(Exception e) {
			ui.showLoading("Save ERS failed");
			e.printStackTrace();
		}
		try {
			onSave();
		} catch(Exception e) {
			ui.showLoading("Save RS failed");
			e.printStackTrace();
		}
	}

	/**
	 * Reverses the first 8 bytes in place; the array needs at least 8 bytes.
	 */
	public static void reverseBytes(byte[] bytes) {
		for(int i = 0; i < 4; i++) {
			byte swap = bytes[i];
			bytes[i] = bytes[7 - i];
			bytes[7 - i] = swap;
		}
	}

	private boolean confirm(String title, String text) {
		return ui.showMenu(title, text, new Command[]{yesCommand, noCommand}) == yesCommand;
	}

	// bubble sort: integers by value, anything else by its text ignoring case
	public static Vector sortVector(Vector vector) {
		int size = vector.size();
		Object[] items = new Object[size];
		vector.copyInto(items);
		for(int last = items.length - 1; last > 0; last--) {
			boolean swapped = false;
			for(int i = 0; i < last; i++) {
				Object left = items[i];
				Object right = items[i + 1];
				boolean greater;
				if(left instanceof Integer) {
					// Integer elements are compared by value, so all elements must be Integers
					// when the first one is; the input vector itself is left unchanged.
					greater = ((Integer)left).intValue() > ((Integer)right).intValue();
				} else {
					greater = left.toString().toLowerCase().compareTo(right.toString().toLowerCase()) > 0;
				}
				if(greater) {
					Object tmp = items[i + 1];
					items[i + 1] = items[i];
					items[i] = tmp;
					swapped = true;
				}
			}
			// A pass with no swap means the array is sorted, so the remaining passes are skipped.
			if(!swapped) {
				break;
			}
		}
		Vector sorted = new Vector(size);
		for(int i = 0; i < size; i++) {
			sorted.addElement(items[i]);
		}
		return sorted;
	}

	/**
	 * Integer.MAX_VALUE marks that no hash could be made, either because there is no device id or
	 * because the digest failed. A random value is then written instead, so the phone code differs
	 * from one fresh record to the next.
	 */
	private void storeDeviceHash(byte[] data) {
		String deviceId = getDeviceId();
		int hash;

		if(deviceId != null) {
			deviceId = CodeUtils.normalize(deviceId);
			String seed = getSeed();
			try {
				hash = CodeUtils.digest(seed.hashCode() % 47547, deviceId);
			} catch(Exception e) {
				hash = Integer.MAX_VALUE;
			}
		} else {
			hash = Integer.MAX_VALUE;
		}
		writeLong((hash == Integer.MAX_VALUE ? (hashCode() + new Random().nextInt()) : hash), data, 16, 4);
	}

	/**
	 * Names containing "://" are opened as URLs, all others as bundled resources. Any failure,
	 * including an undecodable stream, gives null.
	 */
	protected static BitmapImage loadImage(String name) {
		BitmapImage image = null;
		try {
			if(name.indexOf("://") == -1) {
				Bitmap bitmap = BitmapFactory.decodeStream(ResourceLoader.instance.open(name));
				if(bitmap != null) {
					image = new BitmapImage(bitmap);
				}
			} else {
				Bitmap bitmap = BitmapFactory.decodeStream(new URL(name).openStream());
				if(bitmap != null) {
					image = new BitmapImage(bitmap);
				}
			}
		} catch(Exception e) {
		}
		return image;
	}

	/**
	 * Expects yyyyMMdd, optionally followed by a separator and HH?mm with an optional ?ss, where
	 * the separators sit at positions 8, 11 and 14. The date is built in the default time zone,
	 * and any parse failure becomes a RuntimeException naming the text.
	 */
	public static Date parseDate(String text) {
		int second = 0;
		String s = text.trim();
		try {
			int year = Integer.parseInt(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(4, 6));
			int day = Integer.parseInt(s.substring(6, 8));
			int hour;
			int minute;
			if(s.length() > 8) {
				hour = Integer.parseInt(s.substring(9, 11));
				minute = Integer.parseInt(s.substring(12, 14));
				if(s.length() > 15) {
					second = Integer.parseInt(s.substring(15, 17));
				}
			} else {
				hour = 0;
				minute = 0;
			}
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		} catch(Exception e) {
			throw new RuntimeException("Date format incorrect, " + s);
		}
	}

	/**
	 * Applies a system property as a code with a fixed phone code. A bad value queues a message
	 * and then blocks the calling thread for 30 seconds.
	 */
	private void checkInitProperty(String name) {
		String value = System.getProperty(name);
		if(value != null) {
			try {
				applyCode("2475475", value);
			} catch(Exception e) {
				MenuEntry message2 = new MenuEntry("", "Invalid Initialization code 1", MenuManager.confirmCommand, (byte)0);
				pendingMessages.addElement(message2);
				try {
					Thread.sleep(30000L);
				} catch(InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Codes: d deletes and rebuilds the record, s saves, ul uninstalls, v shows bytes, w writes
	 * bytes, l/sl/t set licence types 1/2/3, u sets the status byte. Type strings are compared
	 * with ==, which holds because they are always the same literals assigned here.
	 */
	private final void handleCode(String code) throws Exception {
		if(licenceData == null) {
			throw new Exception("Missing ERS");
		}
		if(code.equals("d")) {
			// The store is closed and dropped from recordStores before the delete, so later reads
			// and writes of this name fail until it is opened again.
			closeRecord(recordName);
			host.deleteStore(recordName);
			licenceData = initRecord(null);
		} else if(code.equals("s")) {
			rebuildRecord();
		} else if(code.equals("ul")) {
			uninstallLicence();
		} else if(code.startsWith("v")) {// View Regs
			// The first two hex digits give the address and the third the count: "v103" shows 3
			// bytes starting at index 0x10.
			String arg = code.substring("v".length());
			int adr = Integer.parseInt(arg.substring(0, 2), 16);
			int len = Integer.parseInt(arg.substring(2, 3), 16);
			StringBuffer bb = new StringBuffer();
			for(int i = adr; i < adr + len; i++) {
				int value = licenceData[i] & 255;
				bb.append((value < 16 ? " 0" : " ") + Integer.toHexString(value));
			}
			FormItem[] items = new FormItem[]{
					new TextItem(Integer.toHexString(adr), bb.toString())
			};
			ui.showMenu("Engineer View", items, MenuManager.confirmCommand);
		} else if(code.startsWith("w")) {// Write Reg
			// After the two-digit hex address, each following pair is one byte: "w10ab02" sets
			// index 0x10 to 0xab and 0x11 to 0x02.
			String arg = code.substring("w".length());
			int adr = Integer.parseInt(arg.substring(0, 2), 16);

			for(int i = 2; i < arg.length(); i = i + 2) {
				String hex = arg.substring(i);
				if(hex.length() > 2) {
					hex = hex.substring(0, 2);
				}
				int value = Integer.parseInt(hex, 16);
				licenceData[adr] = (byte)value;
				adr = adr + 1;
			}
		} else if(code.startsWith("l") || code.startsWith("sl") || code.startsWith("t")) {
			String type = "l";
			if(code.startsWith("sl")) {
				type = "sl";
			} else if(code.startsWith("t")) {
				type = "t";
			}
			// Without a two-character day code the expiry becomes day 32767. A bare "l" also
			// resets the status byte, and "l" plus one character sets it to that character; "t"
			// and "sl" need a day code.
			int days = 32767;
			if(code.equals("l")) {
				statusCode = 0;
				licenceData[15] = statusCode;
			} else {
				String arg = code.substring(type.length());
				if(arg.length() == 2) {
					days = CodeUtils.parseCode(arg);
				} else if(type == "l" && arg.length() == 1) {
					statusCode = (byte)arg.charAt(0);
					licenceData[15] = statusCode;
				} else {
					throw new Exception("Invalid code");
				}
			}
			// Trial codes leave any uninstall code in place; the other types clear it.
			if(type != "t") {
				writeLong(0, licenceData, 31, 4);
			}
			writeLong((type == "l" ? 1 : (type == "t" ? 3 : 2)), licenceData, 35, 1);
			writeLong((int)(System.currentTimeMillis() / DAY_MILLIS), licenceData, 36, 2);
			updateDayCount(days, licenceData);
		} else if(code.startsWith("u")) {
			// A bare "u" sets status 127; otherwise the second character becomes the status.
			byte status = 127;
			if(!code.equals("u")) {
				status = (byte)code.charAt(1);
			}
			statusCode = status;
			licenceData[15] = status;
		} else {
			throw new Exception("Invalid code");
		}
	}

	/**
	 * Default seed; subclasses override it, and the seed feeds key decoding, the device hash and
	 * the short pending-key code.
	 */
	protected String getSeed() {
		return "?";
	}

	public final String getAppName() {
		return host.getName();
	}

	public final boolean isLocked() {
		return locked;
	}

	public final void unlock() {
		locked = false;
	}

	/**
	 * A leading "imei" in any case is dropped before trimming. Only a non-null result is cached,
	 * so a missing label is asked for again on each call.
	 */
	final String getImei() {
		if(imei == null) {
			imei = host.getLabel();

			if(imei != null) {
				if(imei.toLowerCase().startsWith("imei")) {
					imei = imei.substring(4);
				}
				imei = imei.trim();
				if(imei.length() == 0) {
					imei = null;
				}
			}
		}
		return imei;
	}

	/**
	 * Relies on auto-unboxing; nothing here sets anything but FALSE.
	 */
	protected final boolean isFreeAdverts() {
		if(freeAdverts == null) {
			freeAdverts = Boolean.FALSE;
		}
		return freeAdverts;
	}

	protected int getTrialDays() {
		return 0;
	}

	/**
	 * Registering the store lets readRecord, writeRecord and closeStores find it; opening the same
	 * key again replaces the earlier entry.
	 */
	protected final RecordStore openStore(String key) throws RecordStoreException {
		RecordStore store = host.openStore(key);
		recordStores.put(key, store);
		return store;
	}

	public abstract String getStatusText(boolean full);

	/**
	 * Only the worker thread may run a step; other callers return at once.
	 */
	protected void tick(long delay) throws Exception {
		if(worker != Thread.currentThread()) {
			return;
		}
		busyState = 0;
		if(delay < 0) {
			delay = 0;
		}
		if(stopped) {
			busyState = 1;
			Thread.sleep(pollDelay);
			busyState = 0;
		} else {
			switch(state) {
			case 1:
				if(pendingMessages.size() > 0) {
					while(pendingMessages.size() > 0) {
						MenuEntry mess = (MenuEntry)pendingMessages.elementAt(0);

						pendingMessages.removeElementAt(0);
						ui.runMenu(mess);
						// Each shown message stamps the current time into bytes 20-27.
						writeLong(System.currentTimeMillis(), licenceData, 20, 8);
					}
					state = 1;
				}

				int uninstallCode = (int)readLong(licenceData, 31, 4);

				if(uninstallCode != 0) {
					state = 10;
				} else {
					int expired = daysLeft + 3;
					int endDay = (int)(System.currentTimeMillis() / DAY_MILLIS);

					int maxTrialDeviance = getTrialDays();
					if((maxTrialDeviance > 0) && isLicensed() && endDay != lastCheckDay) {
						int curLicenceDay = (int)readLong(licenceData, 36, 2);
						// The check is due when stored day + trial days <= today, or when the
						// stored day is later than today. With stored day 19000, 7 trial days and
						// today 19007, it is due.
						if(curLicenceDay != 65535) { // if time known
							checkDue = ((curLicenceDay + maxTrialDeviance) <= endDay) || (curLicenceDay > endDay);
						}
					}
					if(checkDue) {
						lastCheckDay = endDay;
						checkDue = false;
						// A successful check has already restarted the application, so this old
						// loop skips its menu pass.
						if(checkStatus()) {
							break;
						}
					}
					// Past the grace days the licence menu is forced and its Back command is
					// hidden.
					if(expired <= 0) {
						hasFullLicence = true;
						state = 7;
					}
				}
				// The menu loop needs a wait of at least 1 ms.
				long wait = delay < 1 ? 1 : delay;
				busyState = 2;
				ui.runMenuLoop((int)wait);
				busyState = 0;
				break;
			case 2:
				state = 1;
				restartApp();
				break;
			case 3:
				ui.navigateTo(this, "Engineer Mode");
				dirty = true;
				state = 1;
				break;
			// State 7 stays set, so the menu is shown again on each tick until a command moves the
			// state on.
			case 7:
				ui.navigateTo(this, "Licence Menu");
				break;
			case 10:
				uninstallLicence();
				break;
			default:
				Thread.sleep(delay);
				break;
			}
		}
	}

	/**
	 * Fills the entry for the form named by its key. Apart from the host name, keys are compared
	 * by reference, so callers must pass these same literal strings.
	 */
	@Override
	public void handle(MenuEntry message2) throws Exception {
		EditItem noReference = null;
		String formId = message2.key;

		if(formId.equals(host.getName())) {
			message2.value = new Form(host.getName());
			Vector commands = new Vector();
			if(locked) {
				commands.addElement(unlockCommand);
			} else {
				addCommands(commands);
			}
			message2.extra = commands;
			message2.label = host.getName();
		} else if(formId == "About") {
			long val = System.currentTimeMillis();
			for(int i = 0; i < recentTimes.length - 1; i++) {
				recentTimes[i] = recentTimes[i + 1];
			}
			recentTimes[recentTimes.length - 1] = val;
			// four About requests within a minute unlock the engineer mode entry
			message2.extra = new Object[]{
					((val - recentTimes[0]) < 60000L) ? "Engineer Mode" : null,
					backCommand,
					null
			};
			message2.value = menuBuilder.build();
		} else if(formId == "Licence Menu") {
			licenceMenu = new ChoiceItem("Licence Menu");
			licenceMenu.append("Request Trial Key", null);
			licenceMenu.append("Request Licence Key", null);
			licenceMenu.append("Set Licence Key", null);

			message2.value = licenceMenu;
			if(hasFullLicence) {
				message2.extra = new Object[]{"About", exitCommand};
			} else {
				message2.extra = new Object[]{"About", backCommand, exitCommand};
			}
			message2.text = "Licence Menu";
		} else if((formId == "Engineer Mode") || (formId == "Set Licence Key") || (formId == "Upgrade")) {
			String codeUse = (formId == "Engineer Mode") ? "Code" : "Licence Key";

			TextItem phoneItem = new TextItem("Phone Code ", "2" + getPhoneCode());

			BoundedTextField field = new BoundedTextField(codeUse, "", 64, 524288);
			// Earlier text is refilled only while retryDelay is below 5000; after three failures
			// in a row (2000, 3000, 4500, then 6750) the field starts empty.
			if((retryDelay < 5000) && (codeField != null)) {
				field.setText(codeField.getValue());
			}
			codeField = field;
			Vector items = new Vector();
			items.addElement(codeField);
			items.addElement(host.getName());
			items.addElement(phoneItem);
			items.addElement(yesCommand);

			Object[] content = new Object[items.size()];
			items.copyInto(content);
			message2.value = content;

			Object[] cmds = {yesCommand, backCommand};
			message2.extra = cmds;
		} else if((formId == "Request Licence Key") || (formId == "Request Trial Key")) {
			boolean isTrial = formId == "Request Trial Key";
			loadLicenceRecord();
			// An anonymous trial is tried only when the subclass allows trials, no licence type is
			// set and a device id exists; the request uses an email address built from that id.
			if(isTrial && allowTrial() && licenceData[35] == 0) {
				String deviceId = getDeviceId();
				if(deviceId != null) {
					String anonEmail = deviceId + "@anon.licensing.example";
					ui.showMenu("Request Trial Key", new Object[]{Messages.get(3263), yesCommand}, yesCommand);
					try {
						if(registerOnline(true, 0, anonEmail, "Requesting key")) {
							state = 1;
							restartApp();
							return;
						}
					} catch(SecurityException e) {
						showRegistrationFailed();
						host.setDisplayable(null);
						shutdown();
						host.close();
						throw new AbortSignal();
					}
				}
			}
			// The stored reference is cut to the 19 characters the field accepts.
			if(purchaseRef.length() > 19) {
				purchaseRef = purchaseRef.substring(0, 19);
			}
			purchaseRefField = new BoundedTextField("Purchase Reference", purchaseRef, 19, 524288);
			emailField = new BoundedTextField("Email", email, 127, 1);
			String details = Messages.get(527548) +
					(isTrial ? Messages.get(527549) : Messages.get(527541));

			EditItem referenceItem = isTrial ? noReference : purchaseRefField;
			message2.value = new Object[]{
					emailField,
					referenceItem,
					yesCommand,
					details,
					Messages.get(593086),
					new Integer(3401),
					"http://licensing.example",
					Messages.get(593078),
					new Integer(3401),
					"http://shop.example/shop.html"
			};

			Object[] cmds = {MenuManager.okCommand, MenuManager.backCommand};
			message2.extra = cmds;
		}
	}

	/**
	 * Index -1 appends. An index below the store's next record id overwrites that record;
	 * otherwise empty records are added until the id is reached. With next id 2 and index 4,
	 * records 2 and 3 are added empty and the data becomes record 4.
	 */
	public final void writeRecord(String key, int index, byte[] data) throws Exception {
		RecordStore rs = (RecordStore)recordStores.get(key);
		if(rs == null) {
			throw new RecordStoreNotOpenException(key + " not known to midlet");
		} else {
			try {
				int length = ((data != null) ? data.length : 0);
				int actual = rs.getNextRecordId();
				if(index == -1) {
					index = actual;
				}
				if(actual > index) {
					rs.setRecord(index, data, length);
				} else {
					while(actual < index) {
						rs.addRecord(null, 0);
						actual++;
					}
					rs.addRecord(data, length);
				}
			} catch(RecordStoreException rsex) {
				throw rsex;
			}
		}
	}

	/**
	 * The message is shown the next time the worker reaches state 1.
	 */
	protected final void queueMessage(String title, Object ob) {
		MenuEntry message2 = new MenuEntry(title, ob, MenuManager.confirmCommand, (byte)0);
		pendingMessages.addElement(message2);
	}

	/**
	 * Always throws: checked exceptions are wrapped in an Error carrying their text.
	 */
	public final void reportError(String context, Throwable error) {
		ui.showException(host.getName() + " " + context, error);
		if(error instanceof Error) {
			throw (Error)error;
		} else if(error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else {
			throw new Error(error.toString());
		}
	}

	/**
	 * Adds an expiry line only for a set licence type with 1 to 3649 days left; the date is now
	 * plus daysLeft whole days.
	 */
	public final void addLicenceInfo(Vector info) {
		if((licenceData[35] > 0) && ((daysLeft < 3650) && (daysLeft > 0))) {
			Date date = new Date();
			date.setTime(date.getTime() + (daysLeft * 1000 * 60 * 1440L));
			info.addElement("\nLicensed until " + date);
		}
	}

	public final byte[] readRecord(String key, int index) throws RecordStoreNotOpenException, RecordStoreException {
		RecordStore rs = (RecordStore)recordStores.get(key);
		if(rs == null) {
			throw new RecordStoreNotOpenException(key + " not yet open");
		}
		return rs.getRecord(index);
	}

	/**
	 * A null input makes a fresh 100-byte record: format 'v', version 4, creation time, byte 39
	 * set, device hash. Its expiry day stays 0, which startApp turns into day 1, so a new record
	 * starts expired. licenceData is assigned before the init property is applied because
	 * handleCode needs it.
	 */
	protected byte[] initRecord(byte[] data) {
		byte[] data2;

		if(data == null) {
			data2 = new byte[100];
			writeLong('v', data2, 0, 1);
			writeLong(4, data2, 1, 2);
			writeLong(0, data2, 11, 4);
			writeLong(System.currentTimeMillis(), data2, 3, 8);
			data2[39] = 1;
			storeDeviceHash(data2);
			licenceData = data2;
			checkInitProperty("IslColdValue");
		} else {
			try {
				data2 = (byte[])((Envelope)new Packet().decode(data)).getBody();
			} catch(Exception e) {
				// Bytes that do not decode as an Envelope are still used as they are if they start
				// with the format byte.
				if((int)readLong(data, 0, 1) != 'v') {
					data2 = initRecord(null);
				} else {
					data2 = data;
				}
			}
			int version = (int)readLong(data2, 1, 2);
			// Records below version 2 are replaced. Older versions run through the migration steps
			// up to 4, and at step 3 bytes 38-47 are cleared.
			if(version < 2) {
				data2 = initRecord(null);
			} else {
				for(; version < 4; version++) {
					switch(version) {
					case 3:
						writeLong(0, data2, 38, 10);
						break;
					default:
						break;
					}
				}
				writeLong(4, data2, 1, 2);
			}
			// An advert licence (type 5) is not kept across loads; it falls back to unlicensed
			// with expiry day 1.
			if(data2[35] == 5) {
				writeLong(0, data2, 31, 4);
				updateDayCount(1, data2);
				data2[35] = 0;
			}
			licenceData = data2;
			checkInitProperty("IslWarmValue");
		}
		return data2;
	}

	protected final RecordStore getRecord(String name) {
		return(RecordStore)recordStores.get(name);
	}

	/**
	 * Acts on the command chosen in a form and returns the name of the form to show next, or null
	 * to stay.
	 */
	@Override
	public String describe(MenuEntry message2) throws Exception {
		String next = null;
		String cmdName = message2.title;
		String messageTitle = message2.key;

		if(cmdName == "Lock") {
			locked = true;
			dirty = true;
		} else if(cmdName == "Unlock") {
			String prompt = null;
			// The unlock prompt has a 5-second default; only the platform-typed Unlock command
			// clears the lock.
			if(ui.showMenuWithDefault(prompt, "\n\nUnlock screen?", unlockAltCommand, 5000) == unlockAltCommand) {
				locked = false;
				dirty = true;
			}
		} else if(cmdName == "Exit") {
			host.setDisplayable(null);
			shutdown();
			host.close();
			throw new AbortSignal();
		} else if(message2.source == MenuManager.goCommand) {
			FormItem item = message2.owner;
			if((item != null) && (item instanceof TextItem)) {
				TextItem viewItem = (TextItem)item;
				String text = viewItem.getText();
				host.openUrl(text);
			}
		} else if(cmdName == "Uninstall Licence") {
			uninstallLicence();
		} else if(cmdName == "Stop Demo") {
		} else if(cmdName == "Setup") {
			onSetup();
			dirty = true;
			return null;
		} else if((messageTitle == "Licence Menu") && ((cmdName == "OK") || (message2.source == ChoiceItem.SELECT_COMMAND))) {
			int index = licenceMenu.getSelectedIndex();
			next = licenceMenu.getString(index);
			loadLicenceRecord();
			// With a pending key, a request choice shows a notice whose Set Licence Key button
			// redirects; the label of whichever command is picked becomes the next form.
			if(next != "Set Licence Key" && next != "Free Licence with Adverts" && pendingKey.length() > 0) {
				StringBuffer buffer = new StringBuffer().append(
						Messages.get(3252) + "\n").append(
						Messages.get(3904) + "\n\n");

				Command setKeyCommand = new Command("Set Licence Key", 1, 21);

				final Object[] elements = new Object[]{
						buffer.toString(),
						setKeyCommand
				};

				next = ui.showMenu("Licence Menu", elements, new Object[]{
						setKeyCommand,
						next}).getLabel();
			}
		} else if(((messageTitle == "Engineer Mode") || (messageTitle == "Set Licence Key") || (messageTitle == "Upgrade")) && (cmdName == "OK")) {
			String result = null;
			String label = codeField.getLabel();
			String code = codeField.getValue();
			if(code.length() == 0) {
				return "Back";
			}
			// A numeric entry equal to the low 16 bits of the pending key's digest stands for the
			// whole pending key, so users can confirm with a short number.
			if(messageTitle == "Set Licence Key") {
				// a short numeric entry may confirm the pending key
				try {
					int shortCode = Integer.parseInt(code);
					loadLicenceRecord();
					if(pendingKey.length() > 0) {
						String key = pendingKey;
						if((CodeUtils.digest(getSeed().hashCode() % 47547 & 0xffff, key) & 0xffff) == shortCode) {
							code = pendingKey;
						}
					}
				} catch(Exception e) {
				}
			}
			try {
				String reply = applyCode("2" + getPhoneCode(), code);
				// A good code clears the stored reference and pending key, and a restart (state 2)
				// follows unless in engineer mode.
				retryDelay = 2000;
				purchaseRef = "";
				pendingKey = "";
				pendingSave = true;
				writeLicenceRecord();
				if(message2.key != "Engineer Mode") {
					state = 2;
					next = "Main";
				} else {
					next = "Back";
				}
				result = reply == null ? label + " OK" : reply;
			} catch(Exception e) {
				String msg = "Invalid " + label + "!\n";
				// The current delay is used for this wait before it grows: 2000, then 3000, 4500,
				// and so on up to 60000 ms.
				int wait = retryDelay;
				if(wait > 5000) {
					msg = msg + "WARNING Invalid entries may damage the application";
				}
				retryDelay = (retryDelay * 3) / 2;
				if(retryDelay > 60000) {
					retryDelay = 60000;
				}
				Displayable screen = ui.prepareDisplay(new MenuEntry(messageTitle, msg));
				ui.pushDisplay(8, screen);
				Thread.sleep(wait);
				next = "Back";
			}
			if(result != null) {
				if(result.trim().equalsIgnoreCase("ok")) {
					ui.showError(result);
					Thread.sleep(500L);
					return next;
				}
				ui.showMenu(messageTitle, result, MenuManager.confirmCommand);
			}
		} else if((messageTitle == "Update Software") && (cmdName == "OK")) {
			host.setDisplayable(null);
			shutdown();
			host.close();
			throw new AbortSignal();
		} else if(cmdName.equals("Buy App Now")) {
		} else if(((messageTitle == "Request Licence Key") || (messageTitle == "Request Trial Key")) && (cmdName == "OK")) {
			boolean isTrial = messageTitle == "Request Trial Key";
			String requestReference = purchaseRefField.getValue().trim();
			String requestEmail = emailField.getValue().trim();
			try {
				// Changed details are written to record 3 before the request, so they are kept
				// even if the request fails.
				if(!requestReference.equals(purchaseRef) || !requestEmail.equals(email)) {
					purchaseRef = requestReference;
					email = requestEmail;
					pendingSave = true;
					writeLicenceRecord();
				}
				if(registerOnline(isTrial, 0, requestEmail, "Requesting key")) {
					String msg = Messages.get(3266);
					ui.showMenu(messageTitle, msg, MenuManager.confirmCommand);
					restartApp();
				}
			} catch(Exception e) {
				// The deadline uses the delay before it grows, so the pause after the error covers
				// only what is left of it.
				long deadline = System.currentTimeMillis() + retryDelay;
				retryDelay = (retryDelay * 3) / 2;
				if(retryDelay > 60000) {
					retryDelay = 60000;
				}

				if(e instanceof SecurityException) {
					showRegistrationFailed();
					host.setDisplayable(null);
					shutdown();
					host.close();
					throw new AbortSignal();
				}
				RemoteException exception;
				// Errors that are not RemoteExceptions are shown as code 32.
				if(e instanceof RemoteException) {
					exception = (RemoteException)e;
				} else {
					e.printStackTrace();
					exception = new RemoteException(32, e);
				}
				ui.showException("OTA registration", exception);

				int wait = (int)(deadline - System.currentTimeMillis());
				if(wait > 0) {
					ui.showLoading(null);
					Thread.sleep(wait);
				}
			}
			next = "Back";
		} else if(cmdName == "Free Licence with Adverts") {
			// Type 5 with expiry day 32767; initRecord drops this type when the record is next
			// loaded.
			byte[] data = licenceData;
			writeLong(0, data, 31, 4);
			writeLong(5, data, 35, 1);
			updateDayCount(32767, data);
			freeAdverts = null;

			Object[] message = {"Adverts have been enabled", yesCommand};
			ui.showMenu("Free Licence with Adverts", message, yesCommand);
			state = 2;
			next = "Main";
		} else if(cmdName == "Timeout") {
		} else {
			state = 1;
		}
		return next;
	}

	/**
	 * The licence menu command appears when unlicensed or when fewer than 14 days remain.
	 */
	protected void addCommands(Vector commands) {
		commands.addElement(setupCommand);
		if(!locked) {
			commands.addElement(lockCommand);
		}
		commands.addElement(aboutCommand);
		if((!isLicensed()) || daysLeft < 14) {
			commands.addElement(licenceMenuCommand);
		}
		commands.addElement(exitCommand);
	}

	/**
	 * With auto set, the store, record and expiry are left as they are and only the UI and the
	 * worker thread are restarted.
	 */
	public void startApp(boolean auto) {
		String recoveryText = null;
		if(!auto) {
			ui.showLoading("Loading");
		}
		ui = ui.restart();
		ui.setMenuHandler(this);
		if(!auto) {
			pendingMessages = new Vector();
			byte[] data;
			try {
				RecordStore rs = openStore(recordName);
				try {
					// Record 1 is read first and record 4, the second copy written by
					// rebuildRecord, is the fallback; with neither, a fresh record is made.
					data = rs.getRecord(1);
				} catch(RecordStoreException ex) {
					try {
						data = rs.getRecord(4);
					} catch(RecordStoreException e1) {
						ui.showLoading("Initializing");
						data = null;
					}
				}
			} catch(RecordStoreException e) {
				String msg = "Create ERS failed - " + e;
				MenuEntry m = new MenuEntry("Information", msg, MenuManager.confirmCommand, (byte)0);
				pendingMessages.addElement(m);
				data = null;
			}
			licenceData = initRecord(data);
		}
		if(!auto) {
			int deadline = (int)readLong(licenceData, 29, 2);
			if(deadline == 0) {
				deadline = updateDayCount(1, licenceData);
			}
			daysLeft = deadline - (int)(System.currentTimeMillis() / DAY_MILLIS);

			byte lic = licenceData[35];

			if(!checkDue) {
				// Notices: inside the three grace days ask for a licence; under 7 days warn unless
				// the type is 2; otherwise note an unlicensed state.
				if(daysLeft <= 0) {
					if((daysLeft + 3) > 0) {
						recoveryText = "To continue using this application, a licence is required.";
					}
				} else if(daysLeft < 7) {
					if(lic != 2) {
						String statusText = "This application will stop working in " + daysLeft + " day" + (daysLeft == 1 ? "." : "s.");
						recoveryText = statusText;
					}
				} else if(!isLicensed()) {
					recoveryText = "This application is not yet licenced. Functionality may be restricted.";
				}
			}
			if(recoveryText != null) {
				Object[] msg = new Object[]{
						recoveryText + "\n\nLicences can be obtained from ",
						new Integer(3401),
						"http://shop.example/shop.html"
				};
				MenuEntry message2 = new MenuEntry("Information", msg, MenuManager.confirmCommand, (byte)0);
				pendingMessages.addElement(message2);
			}
			statusCode = licenceData[15];
		}
		state = 1;
		stopped = false;
		// The new thread replaces worker, so any earlier loop stops at its next check.
		worker = new Thread(this);
		worker.start();
	}

	public final RecordStoreAccess getPlatform() {
		return host;
	}

	protected final void closeRecord(String name) {
		RecordStore rs = (RecordStore)recordStores.get(name);
		if(rs != null) {
			try {
				rs.closeRecordStore();
			} catch(Exception e) {
			}
			recordStores.remove(name);
		}
	}

	/**
	 * Clearing worker ends the run loop, and Errors thrown while closing are ignored.
	 */
	public final boolean shutdown() {
		worker = null;
		try {
			closeStores();
		} catch(Error e) {
		}
		return true;
	}

	/**
	 * Everything is saved before the stores are closed, and the menu handler is released last.
	 */
	protected void closeStores() {
		try {
			saveAll();
			String key;
			for(Enumeration keys = recordStores.keys(); keys.hasMoreElements();) {
				key = (String)keys.nextElement();
				RecordStore rs = (RecordStore)recordStores.get(key);
				if(rs != null) {
					try {
						rs.closeRecordStore();
					} catch(Exception e) {
					}
					recordStores.remove(key);
				}
			}
			ui.setMenuHandler(null);
		} catch(RuntimeException ex) {
			throw ex;
		}
	}

	protected void onOpen() throws RecordStoreNotOpenException {
	}

	protected void onSave() {
	}

	protected void onReset() {
	}

	/**
	 * A start within 24 hours of the last full start is a quick one. lastStart moves only on a
	 * full start, so a full reload happens at least once a day. running is false during startApp,
	 * so the new worker waits in 50 ms sleeps until it is set.
	 */
	public final void startTimed() {
		try {
			running = false;
			boolean immed = false;
			long time = System.currentTimeMillis();
			if(time <= (lastStart + DAY_MILLIS)) { // < 24hrs
				immed = true;
			}
			startApp(immed);
			if(!immed) {
				lastStart = time;
			}
		} finally {
			running = true;
		}
	}

	/**
	 * Byte 35 must be 0 to 5; the label is never empty, so it is always in parentheses.
	 */
	public final String getLabel() {
		StringBuffer buffer = new StringBuffer();
		byte b = licenceData[35];
		buffer.append(statusNames[b]);
		return buffer.length() > 0 ? "(" + buffer.toString().trim() + ")" : "";
	}

	public final boolean isRunning() {
		return(worker == null) || !running ? false : true;
	}

	/**
	 * Expired once daysLeft reaches -3: -2 is still in grace, -3 is not.
	 */
	public final boolean isExpired() {
		return (daysLeft + 3) <= 0;
	}

	/**
	 * A zero or negative type byte counts as unlicensed.
	 */
	protected final boolean isLicensed() {
		return licenceData[35] > 0 & !isExpired();
	}

	protected String getKeyOverride() {
		return null;
	}

	/**
	 * Runs once until startApp clears stopped; later calls do nothing.
	 */
	public void stopApp() {
		if(!stopped) {
			saveAll();
			ui.restart();
			stopped = stopped | true;
		}
	}

	public final boolean isStopped() {
		return stopped;
	}

	/**
	 * A confirmed reset calls onReset and restarts through state 2.
	 */
	protected final void resetDefaults() {
		if(confirm("Reset to defaults", "Do you want to reset all settings?")) {
			ui.showLoading(null);
			onReset();
			state = 2;
		} else {
			state = 1;
		}
	}

	public final void requestRepaint() {
		dirty = true;
	}

	/**
	 * Loops while this thread is the worker. After each tick, a dirty flag rebuilds the main form
	 * through handle with the host name, marks it with flag 0x10 and executes it. AbortSignal
	 * outside state 1 returns to state 1 and continues; in state 1 it ends the loop. Other
	 * throwables are shown, a SecurityException also offers exit, and the loop returns to state 1
	 * with a redraw.
	 */
	@Override
	public void run() {
		dirty = true;
		while(worker == Thread.currentThread()) {
			try {
				if((worker != null) && running) {
					tick(pollDelay);
					busyState = 0;
					if((worker == Thread.currentThread()) && dirty) {
						dirty = false;
						if(!stopped) {
							MenuEntry message2 = new MenuEntry(host.getName());
							try {
								handle(message2);
								message2.flags |= 0x10;
								ui.execute(message2);
							} catch(Exception e) {
								ui.showException(message2.key, e);
							}
						}
					}
				} else {
					Thread.sleep(50L);
				}
			} catch(AbortSignal e) {
				if(state != 1) {
					state = 1;
					continue;
				}
				break;
			} catch(Throwable e) {
				if(worker == Thread.currentThread()) {
					if(e instanceof java.lang.SecurityException) {
						String msg = MenuManager.describeException(e);
						msg += "\n\nRestart and try again or consider changing system settings or application setup";
						if(ui.showMenu("Exception", msg, new Object[]{yesCommand, exitCommand}) == exitCommand) {
							try {
								host.setDisplayable(null);
								shutdown();
								// The AbortSignal is caught at once; shutdown has cleared worker,
								// so the loop ends at its next check.
								host.close();
								throw new AbortSignal();
							} catch(AbortSignal ex) {
							}
						}
					} else {
						String msg = "process " + state;
						try {
							ui.showException(msg, e);
						} catch(Exception ee) {
							System.out.println("run exception " + e);
						}
					}
					state = 1;
					dirty = true;
				}
			}
		}
	}

	/**
	 * Builds the same command list as the main form in handle.
	 */
	protected final Vector buildCommands() {
		Vector commands = new Vector();
		if(locked) {
			commands.addElement(unlockCommand);
		} else {
			addCommands(commands);
		}
		return commands;
	}

	protected final void showLicenceMenu() {
		state = 7;
	}

	/**
	 * Only wakes the UI while the worker waits in runMenuLoop; while sleeping or working nothing
	 * is done.
	 */
	public final void refreshDisplay() {
		if(busyState != 1) {
			if(busyState == 2) {
				ui.wakeUp();
			}
		}
	}

	protected void onSetup() {
	}

	protected abstract String getCopyright();

	public abstract String getLogoPath(boolean colour);

	public abstract String getHomepage();

	/**
	 * Supplies the version and key sent at registration and the object that key decoding is built
	 * on.
	 */
	protected abstract LicenseCheck createLicenceForm();

	/**
	 * Default false, so anonymous trial requests are off unless a subclass allows them.
	 */
	protected boolean allowTrial() {
		return false;
	}
}
