/*
 * Keeps hit areas in insertion order in the vector itself and, by key, in a hashtable; the methods
 * declared here lock on the list.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HitAreaList extends Vector {
	private Hashtable byKey;
	
	public HitAreaList() {
		byKey = new Hashtable();
	}
	
	public final HitArea getArea(int index) {
		synchronized (this) {
			return (HitArea) elementAt(index);
		}
	}
	
	public final Integer findArea(int x, int y) {
		Integer key = null;
		int leastError = Integer.MAX_VALUE;
		synchronized (this) {
			for (int i = 0; i < size(); i++) {
				HitArea area = (HitArea) elementAt(i);
				if (area.contains(x, y)) {
					int dx = x - area.getX(),
						dy = y - area.getY();
					// dx and dy become twice the offset from the area's centre, e.g. x 10 in 0..40
					// gives 10-30=-20, so the containing area with the nearest centre wins; null
					// when none contains the point.
					dx += x - area.getRight();
					dy += y - area.getBottom();
					int error = dx*dx + dy*dy;
					if (error < leastError) {
						leastError = error;
						key = new Integer(area.getKey());
					}
				}
			}
		}
		return key;
	}
	
	public final void addArea(HitArea area) {
		synchronized (this) {
			addElement(area);
			byKey.put(new Integer(area.getKey()), area);
		}
	}
	
	@Override
	public final void setSize(int size) {
		synchronized (this) {
			super.setSize(size);
			// Only truncating to zero clears the key table; other sizes leave keys of removed
			// areas in it.
			if (size == 0)
				byKey.clear();
		}
	}
}
