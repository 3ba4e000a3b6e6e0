/*
 * Android activity entry point. As its controller it hands back a QuickTimerPage built on an
 * AndroidPlatform that wraps the given activity. It also reports background mode as enabled and
 * gives an empty app title.
 */
package uk.co.zenleza.android.qt;

import unnamed.AndroidPlatform;
import unnamed.BaseActivity;
import unnamed.LicenceManager;

public class QuickTimer extends BaseActivity {
    @Override
    protected final LicenceManager createController(BaseActivity activityArg) {
        // The returned page is the controller object the base activity gets from this factory
        // method.
        QuickTimerPage page = new QuickTimerPage(new AndroidPlatform(activityArg));
        StringBuffer signature = new StringBuffer();

        return page;
    }

    @Override
    protected final boolean isBackgroundEnabled() {
        return true;
    }

    @Override
    protected final String getAppTitle() {
        return "";
    }
}
