package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The application's access to the platform, over one BaseActivity: record stores, the screen
 * shown, the device id, links, sound and backlight. The static part holds the context that views
 * are made with and the display metrics.
 */
public final class AndroidPlatform implements RecordStoreAccess {
    /**
     * Set by BaseActivity.onCreate before anything builds a view, cleared by onDestroy.
     */
    public static Context context;
    public static float scaledDensity = 1f;
    private static DisplayMetrics metrics;

    private final BaseActivity activity;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator tone;
    private int toneVolume;

    private final Runnable backlightOn = new Runnable() {
        @Override
        public void run() {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private final Runnable backlightOff = new Runnable() {
        @Override
        public void run() {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    public AndroidPlatform(BaseActivity activity) {
        this.activity = activity;
        name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * The metrics read by the last refreshMetrics, or else those of the context's resources.
     */
    public static DisplayMetrics getDisplayMetrics() {
        if (metrics == null) {
            return context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    public static void refreshMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        metrics = dm;
        scaledDensity = dm.scaledDensity;
    }

    /**
     * The application's name; the record stores are named after it.
     */
    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setDisplayable(Displayable displayable) {
        activity.setDisplayable(displayable);
    }

    @Override
    public final Displayable getDisplayable() {
        return activity.getDisplayable();
    }

    @Override
    public final String labelOf(Displayable displayable) {
        return displayable.getLabel();
    }

    @Override
    public final RecordStore openStore(String storeName) {
        return SqliteRecordStore.openRecordStore(activity, storeName);
    }

    /**
     * Deletes the named record store.
     */
    @Override
    public final void deleteStore(String storeName) throws RecordStoreException {
        SqliteRecordStore.deleteRecordStore(activity, storeName);
    }

    @Override
    public final String[] listNames() {
        return SqliteRecordStore.listRecordStoreNames(activity);
    }

    /**
     * Ends the activity.
     */
    @Override
    public final void close() {
        activity.finish();
    }

    /**
     * Opens the address with whatever the device views it with; false when nothing can.
     */
    @Override
    public final boolean openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The device id (ANDROID_ID), or null when there is none.
     */
    @Override
    public final String getLabel() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fills ThemeColors from the activity's theme.
     */
    @Override
    public final ThemeColors applyTheme() {
        ThemeColors.applyTheme(activity);
        return null;
    }

    @Override
    public final String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * The application's package name.
     */
    @Override
    public final String getProductId() {
        return activity.getPackageName();
    }

    @Override
    public final RegistrationInfo newRegistrationInfo() {
        return new RegistrationInfo();
    }

    /**
     * Sounds a short beep at the volume (0 to 100) when an alarm sound cannot be played. Returns
     * false when the device has no tone generator to give.
     */
    @Override
    public final boolean beep(Object type, int volume) {
        try {
            synchronized (this) {
                if (tone == null || toneVolume != volume) {
                    if (tone != null) {
                        tone.release();
                    }
                    tone = null;
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
                    toneVolume = volume;
                }
                return tone.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Keeps the screen on for 15 seconds from now; called every 10 seconds while a timer runs
     * with the backlight setting on.
     */
    @Override
    public final void flashBacklight(int mode) {
        handler.removeCallbacks(backlightOff);
        handler.post(backlightOn);
        handler.postDelayed(backlightOff, 15000L);
    }
}
