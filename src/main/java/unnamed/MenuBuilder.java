/*
 * Collects the About screen's items into a Vector in display order and returns them as an array
 * mixing ImageItem and String objects.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds the content of the About screen: the logo, the application name with its licence status,
 * the home page, the copyright text and how long the licence lasts.
 */
public final class MenuBuilder {
	private LicenceManager manager;

	public MenuBuilder(LicenceManager manager) {
		this.manager = manager;
	}

	public final Object[] build() {
		Vector content = new Vector();
		BitmapImage logo = LicenceManager.getImage(manager.getLogoPath(true));
		// Without a logo, the list simply starts with the name line.
		if(logo != null) {
			content.addElement(new ImageItem(null, logo));
		}
		content.addElement(manager.getAppName() + " " + manager.getLabel());
		// The leading newline puts the home page on its own line.
		content.addElement("\n" + manager.getHomepage());
		content.addElement(manager.getCopyright());
		manager.addLicenceInfo(content);
		Object[] items = new Object[content.size()];
		content.copyInto(items);
		return items;
	}
}
