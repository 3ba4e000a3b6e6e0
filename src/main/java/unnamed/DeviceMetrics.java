package unnamed;

import android.util.DisplayMetrics;

/**
 * Physical size of the screen, read from the display metrics.
 */
final class DeviceMetrics {
    private DisplayMetrics metrics;

    DeviceMetrics() {
        prepare();
    }

    /**
     * Reads the display metrics again, so a changed display is taken into account.
     */
    final void prepare() {
        metrics = AndroidPlatform.getDisplayMetrics();
    }

    /**
     * Horizontal dots per inch over the 2.54 cm of an inch: 160 dpi gives 62.
     */
    final int getDotsPerCm() {
        return (int) (metrics.xdpi / 2.54f);
    }
}
