/*
 * Action-bar helper for API 11 and later: each override forwards to the platform call that redraws
 * the options menu, shows home as up, or places a menu item in the action bar.
 */
package unnamed;

import android.app.Activity;
import android.view.MenuItem;

public final class ActionBarHelperHoneycomb extends ActionBarHelper 
{
    @Override
    protected final void refreshOptionsMenu( Activity activity)
    {
      activity.invalidateOptionsMenu();
    }
    @Override
    public final void setHomeButtonEnabled( Activity activity, boolean enabled )
    {
      activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }
    @Override
    protected final void setShowAsAction( MenuItem item, int actionEnum )
    {
      item.setShowAsAction(actionEnum);
    }
}
