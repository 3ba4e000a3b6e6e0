package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs on a Timer thread, dismisses the dialog whose id it was given and ends the Timer.
 */
final class DismissDialogTask extends TimerTask
{
  private BaseActivity activity;
  private int dialogId;
  private Timer timer;

  DismissDialogTask(BaseActivity activity, int dialogId, Timer timer)
  {
    this.activity = activity;
    this.dialogId = dialogId;
    this.timer = timer;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void run() 
  {
    activity.dismissDialog(dialogId);
    timer.cancel();
  }
}
