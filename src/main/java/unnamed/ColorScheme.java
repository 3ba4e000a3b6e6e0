/*
 * Loads the theme's background, highlight and shadow colours once, falling back to white and
 * black, and paints a filled, optionally outlined frame with them.
 */
package unnamed;

public final class ColorScheme {
	private static boolean needsInit = true;

	public static int highlight;

	private static int background;

	private static int shadow;

	
	public static void initColors() {
		if (needsInit) {
			background = ThemeColors.getColor(0);
			highlight = ThemeColors.getColor(1);
			// Theme colours are kept only if they differ in the top bit of some channel, e.g.
			// 0x202020 and 0x404040 fail this test and the defaults are used.
			if (background != highlight &&
					((background & 0x808080) != (highlight & 0x808080))) {
				shadow = ThemeColors.getColor(4);
				needsInit = false;
			}
		}
		if (needsInit) {
			if (needsInit) {
				background = 0xffffff;
				highlight = 0x000000;
				shadow = 0x000000;
			}
			needsInit = false;
		}
	}
	
	public static void drawFrame(Graphics g, int w, int h, int stroke) {
		// Uses the defaults without clearing needsInit, so a later initColors can still load the
		// theme.
		if (needsInit) {
			background = 0xffffff;
			highlight = 0x000000;
			shadow = 0x000000;
		}
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		if (stroke > 0) {
			g.setColor(shadow);
			g.strokeRect(0, 0, w-1, h-1);
		}
	}
}
