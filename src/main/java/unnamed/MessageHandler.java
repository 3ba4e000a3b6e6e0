/*
 * Forwards only what 1 and 2 to BaseActivity.dispatchMessage and ignores every other message.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the activity's view changes on the UI thread: what 1 shows a new displayable (in obj),
 * what 2 redraws the current one. What 3 is posted by onDestroy and draws nothing.
 */
final class MessageHandler extends Handler {
    private final BaseActivity activity;

    MessageHandler(BaseActivity activity) {
        // Binding to the main looper means messages sent from any thread are handled on the UI
        // thread.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
            case 2:
                activity.dispatchMessage(message);
                break;
            default:
                break;
        }
    }
}
