package unnamed;

/**
 * A class that supplies the branding: the logo images, the copyright text and
 * the licence check site.
 */
public abstract class BrandedScreen extends LicenceManager {
	/** Licence check for the site referenced here */
	private LicenseCheck homepage;

	/**
	 * Constructor - just build the licence check object
	 */
	public BrandedScreen(RecordStoreAccess access) {
		super(access);
		homepage =
			new LicenseCheck(
				"publisher.example");
	}

	/**
	 * Return the path of the logo image, in colour or in black and white.
	 */
	public String getLogoPath(boolean colour) {
		// true gives "/images/islogob.png", and false gives "/images/islogobBW.png".
		return "/images" + "/islogo" +
			(colour
				? "b.png" : "bBW.png");
	}

	/**
	 * Get the copyright text.
	 */
	protected final String getCopyright() {
		return "\nCopyright (c) " + "2" + "0" + "1" + "5" + "\n" + "Example Software Ltd."
			+ "\n" + "All rights reserved\n";
	}

	public final String getHomepage() {
		return homepage.getDomain();
	}

	/**
	 * Return the licence check object.
	 */
	protected final LicenseCheck createLicenceForm() {
		// Every call returns the same object that the constructor created.
		return homepage;
	}
}
