/*
 * Keeps the timer's settings and a recently used value list in the record set's parameter map.
 * loadValues and saveValues map the seven KEYS, lower-cased, to ints, with DEFAULTS filling gaps;
 * the recent list loads lazily from qt0 to qt11, most recent first, and is written back on close
 * only after it changed.
 */
package unnamed;

import java.util.Vector;

public final class TimerSettings extends RecordSet {

  private final static String KEYS[] = new String[]{"Vibrate", "Countdown",
      "Volume", "Repeats", "Backlight", "Background", "End Sound"};

  /**
   * Parallel to KEYS, so a missing Volume reads as 50 and End Sound as 0.
   */
  private static int DEFAULTS[] = new int[]{1, 1, 50, 1, 50, 1, 0};

  private Vector recent;
  private Vector recentCache;

  private boolean dirty = false;

  public TimerSettings(final RecordStoreCore recordStoreCore, final RecordFormat format, final int maxRecords) {
    super(recordStoreCore, format, maxRecords);
  }

  public final Vector getRecent(final int itemCount) {

    // Rebuilt from the first itemCount entries only when missing or sized differently; recent must
    // already be loaded and hold that many.
    if (recentCache == null || (itemCount != recentCache.size())) {
      final Vector items = new Vector();

      synchronized (recent) {
        for (int i = 0; i < itemCount; ++i) {
          items.addElement(recent.elementAt(i));
        }
      }

      recentCache = LicenceManager.sortVector(items);
    }

    return recentCache;
  }

  public static String getKey(final int index) {
    return KEYS[index].toLowerCase();
  }

  public final void saveValues(final int[] values) {
    final ParamMap params = super.getParams();

    for (int i = 0; i < KEYS.length; ++i) {
      // values needs at least seven entries, in KEYS order.
      params.put(KEYS[i].toLowerCase(), "" + values[i]);
    }
  }

  @Override
  public final void close() {
    {
      if (dirty) {
        final ParamMap params = getParams();

        for (int i = 0; i < recent.size(); ++i) {
          params.put("qt" + i, recent.elementAt(i).toString());
        }

        dirty = false;
      }
    }

    super.close();
  }

  public final void addRecent(final int value) {
    loadRecent();

    synchronized (recent) {
      final Integer integer = new Integer(value);
      final int index = recent.indexOf(integer);

      // Index 0 means already first, so the list stays clean; adding 9 to [5, 3, 9] gives [9, 5,
      // 3].
      if (index != 0) {
        final boolean exists = index > 0;

        if (exists) {
          recent.removeElementAt(index);
        }

        recent.insertElementAt(integer, 0);
        dirty = true;
        recentCache = null;
      }

      while (recent.size() > 12) {
        recent.removeElementAt(12);
      }
    }
  }

  public final int[] loadValues() {
    final int[] values = new int[KEYS.length];
    final ParamMap params = super.getParams();

    for (int i = 0; i < values.length; i++) {
      try {
        values[i] = Integer.parseInt(params.get(KEYS[i].toLowerCase()));
      } catch (final Exception ex) {
        values[i] = DEFAULTS[i];
      }
    }

    return values;
  }

  public final Vector loadRecent() {

    if (recent == null) {
      recent = new Vector(12);
      final ParamMap params = getParams();

      for (int i = 0; i < 12; ++i) {
        final String value = params.get("qt" + i);

        if (value != null) {
          try {
            final int integer = Integer.parseInt(value);

            // Zero, negative and unparsable entries are skipped, so fewer than twelve may load.
            if (integer > 0) {
              recent.addElement(new Integer(integer));
            }

          } catch (final Exception ex) {

          }
        }
      }

      dirty = false;
    }

    return recent;
  }
}
