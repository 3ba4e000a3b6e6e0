package unnamed;

/**
 * This class is used as the base for any screens which have configuration
 * settings that need to be persisted. These settings are stored in a record
 * within the player.
 *
 * The record store is named after the application name with a suffix. This
 * name is referred to as the "uniqueName".
 *
 * As a subclass of BrandedScreen, this class also incorporates helper
 * functionality for handling application specific integration with the
 * environment handling element.
 */
public abstract class StoredSettingsPlayer extends BrandedScreen {

	/**
	 * Storage for user settings / preferences.
	 */
	protected byte[] data;

	/**
	 * Form to be used for application setup
	 */
	private Form setupTask;

	/**
	 * Name of the settings record.
	 */
	private String storeName;

	/**
	 * Constructor.
	 */
	public StoredSettingsPlayer(RecordStoreAccess rms) {
		super(rms);

		new Command("OK", 2, 1);

		// The record store name is the application name plus rsSuffix.
		storeName = getAppName() + rsSuffix;
	}

	private void applyControls(ControlItem[] ctls)
	{
		// Only controls whose value changed are written. A string that does not parse, or a value
		// that is neither Integer nor String, is written as 0.
		for (int i = 0; i < ctls.length; i++)
		{
			ControlItem ci = ctls[i];
			if (ci != null)
			{
				Object val = ci.getValue();
				if (val != null)
				{
					int v = 0;
					if (val instanceof Integer)
						v = ((Integer) val).intValue();
					else {
						try {
							v = Integer.parseInt((String) val);
						}
						catch (Exception ex) {
						}
					}
					int o = ci.offset;
					int s = ci.size;
					writeLong(v, data, o, s);
				}
			}
		}
	}

	/**
	 * Retrieve a setting as an integer from within data
	 *
	 * @param offset int
	 * @return int
	 */
	public final int getSetting(int offset) {
		// The byte is sign-extended, so a stored 200 reads back as -56.
		return data[offset];
	}

	/**
	 * Assign a value to a setting within data
	 *
	 * @param offset int
	 * @param value int
	 */
	public final void setSetting(int offset, int value) {
		// Only the low 8 bits are kept.
		data[offset] = (byte) value;
	}

	/**
	 * Assign a value to a setting within data
	 *
	 * @param offset int
	 * @param size int
	 * @param value long
	 */
	public final void setLong(int offset, int size, long value) {
		writeLong(value, data, offset, size);
	}

	/**
	 * Builds the form from the array of controls, and executes it.
	 */
	protected final void runSetup(Form f, ControlItem[] ctls)
	{
    	try {
			// Null entries in ctls leave null slots and add nothing to the form.
			FormItem[] ctliArray = new FormItem[ctls.length];
			for (int i = 0; i < ctls.length; i++)
			{
				ControlItem ci = ctls[i];
				if (ci != null)
				{	int o = ci.offset;
					int s = ci.size;
					int val = (int) readLong(data, o, s);
					FormItem cti =  ci.getControl();
					// An EditItem is loaded with its current text; every other control gets the
					// stored number.
					ctliArray[i] = ci.setValue(!(cti instanceof EditItem)
							? (Object) new Integer(val) : (Object) ((EditItem) cti).getText());
					f.append(ctliArray[i]);
				}
			}

			Object[] coms = new Object[2];
			coms[0] = MenuManager.confirmCommand;
			// The reset command is offered only on the shared setup form.
			if (f == setupTask)
				coms[1] = resetCommand;
			MenuEntry msg = new MenuEntry(null, f, coms, (byte) 0);
			msg.flags = 6;
			Object comStart = ui.execute(msg);

			// Choosing reset skips applyControls, so edits on the form are discarded.
			if (comStart == resetCommand)
				resetDefaults();
			else
			{	ui.setCommands(f, null, null, null);
				applyControls(ctls);
				ui.popAndShow();
			}
    	}
    	finally
    	{	while (f.size() > 0)
    			f.removeItem(f.size() - 1);
    	}
	}

	/**
	 * Run the setup form with the supplied controls, creating the form on
	 * first use.
	 */
	protected final void setup(ControlItem[] ctls)
	{
		// The setup form is created once and reused for every later setup.
		if (setupTask == null)
		{
			setupTask = new Form("Setup");
		}
		runSetup(setupTask, ctls);
	}

	public final long getLong(int offset) {
		// This always reads 4 bytes.
		return readLong(data, offset, 4);
	}

	/**
	 * Retrieve the data from the last saved record.
	 */
	public void startApp(boolean resumed) {
		super.startApp(resumed);
		// --------- Recover the configuration data ----------
		boolean recovered = false;
		if (getRecord(storeName) == null) {
			try {
				// routine open the rms store
				openStore(storeName);
				try {
					onOpen();
					recovered = true;
				} catch (RecordStoreException ex) {
					closeRecord(storeName);
					try {
						host.deleteStore(storeName);
					} catch (Exception e) {
					}
					openStore(storeName);
				}
			} catch (Exception ex) {
			}

			// Data shorter than 100 bytes is treated as unusable and reset.
			if (!recovered || data == null || data.length < 100) {
				onReset();
			}
		}
	}

	protected void onOpen() throws RecordStoreNotOpenException {
		super.onOpen();
		// --------- Recover the configuration data ----------
		try {
			data = readRecord(storeName, 1);
		} catch (RecordStoreNotOpenException ex) {
			throw ex;
		} catch (RecordStoreException ex) {
			// Passed on as the one exception onOpen declares, so startApp recreates the store.
			throw new RecordStoreNotOpenException(ex.getMessage());
		}
	}

	protected void onSave() {
		super.onSave();
		try {
			writeRecord(storeName, 1, data);
		} catch (Exception ex) {
			// Passed on unchecked, so the caller reports the failed save.
			throw new RuntimeException(ex.toString());
		}
	}
}
