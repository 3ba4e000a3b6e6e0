/*
 * Holds a labelled, keyed rectangle stored as its left/top and right/bottom edges, from which
 * width and height are derived.
 */
package unnamed;

public final class HitArea {
	private String label;
	private int key, x, y, right, bottom;
	
	public HitArea(String label, int key, int x, int y, int w, int h) {
		this.label = label;
		this.key = key;
		this.x = x;
		this.y = y;
		right = x+w;
		bottom = y+h;
	}
	
	public final int getKey() {
		return key;
	}
	
	public final boolean contains(int hitX, int hitY) {
		// Hits up to 20 pixels outside any edge still count, so a 10x10 area at (0,0) accepts
		// (-20,30).
		final int maxError = 20;
		return x-maxError <= hitX && hitX <= right+maxError && 
			y-maxError <= hitY && hitY <= bottom+maxError;
	}
	
	public final int getX() {
		return x;
	}
	public final int getY() {
		return y;
	}
	public final int getRight() {
		return right;
	}
	public final int getBottom() {
		return bottom;
	}
	
	public final int getWidth() {
		return right-x;
	}

	public final int getHeight() {
		return bottom-y;
	}
	
	public final String getLabel() {
		return label;
	}
}
