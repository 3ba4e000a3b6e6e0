package unnamed;

import java.util.TimerTask;

/**
 * Runs on a Timer thread and dismisses the dialog whose id it was given.
 */
final class DismissDialogTask extends TimerTask
{
  private BaseActivity activity;
  private int dialogId;

  DismissDialogTask(BaseActivity activity, int dialogId)
  {
    this.activity = activity;
    this.dialogId = dialogId;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void run() 
  {
    activity.dismissDialog(dialogId);
  }
}
