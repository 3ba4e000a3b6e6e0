/*
 * Shows one Displayable at a time and routes menus and keys to its OptionsMenuManager.
 * setDisplayable shows Alerts as dialogs; other values are stored with their commands and posted
 * as message 1 to messageHandler. updateDisplay, which dispatchMessage forwards to, then sets the
 * title, the content view and a button row or the action-bar state. onCreate builds messageHandler
 * and sets AndroidPlatform.context before createController; onStart starts a thread running the
 * controller, onStop stops it and onDestroy shuts it down.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Timer;

public abstract class BaseActivity extends Activity implements Runnable
{
  private Thread pollThread;
  private View currentView;
  /**
   * Last non-Alert value given to setDisplayable; Alerts never replace it.
   */
  private Displayable displayable = null;
  private MessageHandler messageHandler;
  Session session;
  /**
   * Commands of the current displayable, or null; the menu, context-menu and key handlers consult
   * it first.
   */
  private OptionsMenuManager commandList;
  private LicenceManager controller;

  /**
   * Called once from onCreate, after messageHandler and AndroidPlatform.context are ready.
   */
  protected abstract LicenceManager createController( BaseActivity app );


  protected String getAppTitle()
  {
    return "";
  }

  public final void setDisplayable(Displayable displayable)
  {
    // An Alert is shown as a dialog keyed by its id and leaves displayable and commandList as they
    // are.
    if (displayable instanceof Alert)
    {
      Alert alert = (Alert) displayable;
      int alertId = alert.getId();
      showDialog(alertId);

      // Schedule completion
      int timeout = alert.getTimeout();

      // A timeout of -2 leaves the dialog up; any other value is the delay in milliseconds before
      // DismissDialogTask closes it.
      if (timeout != -2)
      {
        Timer timer = new Timer();

        // Time out; the task cancels the timer, so its thread ends.
        timer.schedule(new DismissDialogTask(this, alertId, timer), timeout);
      }
    }
    else
    {
      this.displayable = displayable;
      // The fields change before the message is handled, so updateDisplay can tell whether the
      // message is still current.
      commandList = (displayable == null) ? null : displayable.getPeer();
      Message message = Message.obtain(messageHandler, 1, displayable);
      messageHandler.sendMessage(message);
    }
  }

  public final void dispatchMessage(Message message)
  {
    updateDisplay(message);
  }

  public final void updateDisplay(Message message)
  {
    Displayable newDisplayable = (Displayable)message.obj;    
    OptionsMenuManager newCommandList = null;
    // A null payload, as in requestRefresh's message 2, means redraw the current displayable with
    // its current commands.
    if(newDisplayable == null)
    {
      newDisplayable = displayable;
      newCommandList = commandList;
    }
    else
    {
      newCommandList = newDisplayable.getPeer();
    }

    if (newDisplayable == null)
    {
      setVisible(false);
      return;
    }
    // Only the latest request is drawn: after setDisplayable(A) then setDisplayable(B), A's
    // message finds displayable == B and is skipped, and B's message draws B.
    if((newDisplayable == displayable) && (newCommandList == commandList))
    {
      String title = newDisplayable.getLabel();

      if(title == null)
      {
        setTitle(null);
      }
      else
      {
        setTitle(title);
      }

      if (newDisplayable instanceof Widget)
      {
        ((Widget) newDisplayable).setListener(this);
      }
      View newView = newDisplayable.getView();

      ActionBarHelper helper = ActionBarHelper.getInstance();

      // Without an action bar, the commands are drawn as a row of buttons below the view instead
      // of in the menu.
      if( !ActionBarHelper.hasActionBar )
      {
        OptionsMenuManager peer = newDisplayable.getPeer();
        LinearLayout drawer = null;
        if( (peer != null) && (peer.getItemCount() > 0))
        {
          Command[] commands = peer.getCommands(this);

          LinearLayout buttons = new LinearLayout(AndroidPlatform.context);
          buttons.setOrientation(LinearLayout.HORIZONTAL);
          buttons.setGravity(Gravity.CENTER);
          LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          buttons.setLayoutParams(rowParams);
          LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f);

          // The drawer is only used once it holds a button
          for (int loop = 0; loop < commands.length; loop++)
          {
            Command command = commands[loop];
            // Null entries are skipped; if all are null, drawer stays null and the view is shown
            // alone.
            if(command != null)
            {
              CommandButton button = new CommandButton(command);
              button.setLayoutParams(buttonParams);
              String caption = command.getLabel();

              button.setText(caption);
              button.setOnClickListener(peer);
              buttons.addView(button);
              drawer = buttons;
            }
          }
        }
        if( drawer != null )
        {
          ViewGroup parent = (ViewGroup)newView.getParent();
          CommandLayout render;
          // A view wrapped by an earlier pass keeps its CommandLayout; otherwise it is detached
          // from any old parent and wrapped, taking weight 0.80.
          if (parent instanceof CommandLayout)
          {
            render = (CommandLayout) parent;
          }
          else
          {
            if(parent != null)
            {
              parent.removeView(newView);
            }
            render = new CommandLayout(AndroidPlatform.context);
            render.addView(newView);
            newView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0.80f));
          }
          // Child 1 is the previous button row; removing it keeps one row under the view.
          if(render.getChildCount() > 1)
          {
              render.removeViewAt(1);
          }
          render.addView(drawer);
          newView = render;
        }
      }
      else
      {
        // The home-as-up button is shown only when displayDepth is above 1.
        boolean enabled = MenuManager.getInstance(controller).displayDepth() > 1;
        helper.setHomeButtonEnabled( this, enabled );
        // The menu is rebuilt on a refresh (message 2) or when the view changes; message 1 for the
        // same view keeps it.
        if((message.what == 2) || (newView != currentView))
        {
          helper.refreshOptionsMenu(this);
        }
      }

      // The same view only needs a new layout pass; a new one gets padding and becomes the content
      // view unless it already has a parent.
      if(newView == currentView)
      {
        newView.requestLayout();
      }
      else
      {
        newView.setPadding(2, 4, 2, 2);
        currentView = newView;
        if (newView.getParent() != null)
        {
          newView.requestLayout();
        }
        else
        {
          setContentView(newView);
        }
      }
    }
  }

  protected boolean isBackgroundEnabled()
  {
    return false;
  }

  public final void startBackground()
  {
    // False by default, so no Session is built unless a subclass opts in.
    if (isBackgroundEnabled())
    {
      // session is assigned from that thread, so getSession and getSessionTitle see null until it
      // finishes.
      new SessionInitThread(this, this).start();
    }
  }

  final Session getSession()
  {
    return session;
  }

  public final LicenceManager getController()
  {
    return controller;
  }

  public final String getSessionTitle()
  {
    return (session != null) ? session.getTitle() : null;
  }

  public final void requestRefresh()
  {
    // Refresh the display
    Message message = Message.obtain(messageHandler, 2, null);
    // sendMessageAtTime takes an absolute uptime; 50 ms after boot has passed, so the refresh is
    // handled without delay.
    messageHandler.sendMessageAtTime(message, 50);
  }

  public final Displayable getDisplayable()
  {
    return displayable;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Metrics are refreshed first so the views rebuilt by setDisplayable use the new sizes.
    AndroidPlatform.refreshMetrics(this);
    super.onConfigurationChanged(newConfig);
    if (displayable != null)
    {
      setDisplayable(displayable); // Refreshes display
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The current commands get the item first; the platform handles it only if they don't.
    boolean done = (commandList != null) && (commandList.onItemSelected(item));

    return done ? done : super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppInfo.title = getAppTitle();
    getWindow().setFormat(PixelFormat.TRANSPARENT);
    ThemeColors.applyTheme(this);
    // The handler must exist before createController, so that setDisplayable can be called from
    // the controller's construction on. Views made from then on take their context from
    // AndroidPlatform.
    messageHandler = new MessageHandler(this);
    AndroidPlatform.context = this;
    AndroidPlatform.refreshMetrics(this);
    controller = createController( this );

    Thread clockCatch = new Thread(new ClockCheckRunnable());
    clockCatch.setPriority(clockCatch.getPriority() - 1);
    clockCatch.start();
  }

  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog dialog = null;

    // Locate the alert corresponding to this id
    Alert alert = Alert.find(dialogId);

    // No matching Alert gives a null dialog.
    if (alert != null)
    {
      // Construct the dialog box
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(alert.getText());
      dialog = builder.create();
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    if (commandList != null)
    {
      commandList.buildMenu(menu);
    }
    return true;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (session != null)
    {
      session.close();
    }
    // Posted after the session is closed; AndroidPlatform.context is cleared last.
    Message message = Message.obtain(messageHandler, 3);
    messageHandler.sendMessage(message);

    // The controller is shut down while AndroidPlatform.context still points at this activity.
    controller.shutdown();
    AndroidPlatform.context = null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Keys go to the commands first, then to the platform, and an unhandled D-pad center opens the
    // options menu.
    boolean handled = (commandList != null) && (commandList.onKeyPressed(keyCode));

    if (!handled)
    {
      handled = super.onKeyDown(keyCode, event);
      if (!handled)
      {
        switch (keyCode)
        {
          case KeyEvent.KEYCODE_DPAD_CENTER:
            openOptionsMenu();
            handled = true;
            break;
          default:
            break;
        }
      }
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean done = (commandList != null) && (commandList.onItemSelected(item));
    return done ? done : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    if (commandList != null)
    {
      commandList.prepareMenu(menu);
    }
    return true;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // A fresh thread per onStart, because a Thread can be started only once.
    pollThread = new Thread(this);
    pollThread.start();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    controller.stopApp();
  }

  @Override
  public void run()
  {
    try
    {
      controller.startTimed();
    }
    catch (Throwable th)
    {
      controller.reportError("start", th);
    }
  }

  @Override
  public void setContentView(View view)
  {
    super.setContentView(view);
  }
}
