/*
 * Builds a Session for the given context on its own thread and stores it in the activity's session
 * field.
 */
package unnamed;

final class SessionInitThread extends Thread
{
  private BaseActivity activity;
  private BaseActivity context;
  SessionInitThread(BaseActivity activity, BaseActivity context)
  {
    this.activity = activity;
    this.context = context;
  }

  @Override
  public final void run() 
  {
    activity.session = new Session(context);
  }
}
