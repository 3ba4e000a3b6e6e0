/*
 * Supplies one shared helper for action-bar calls: getInstance builds the subclass that uses the
 * action bar on API 11 or later, otherwise a base instance whose methods do nothing.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.MenuItem;

public class ActionBarHelper 
{
    /**
     * Same API test as getInstance, for callers that branch without fetching the helper.
     */
    public static final boolean hasActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private static ActionBarHelper instance;

    public static ActionBarHelper getInstance() 
    {
        if (instance == null) 
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                instance = new ActionBarHelperHoneycomb();
            }
            else
            {
                instance = new ActionBarHelper();
            }
        }
        return instance;
    }
    protected void refreshOptionsMenu( Activity activity)
    {
    }
    protected void setShowAsAction( MenuItem item, int actionEnum )
    {
    }
    
    protected void setHomeButtonEnabled(Activity activity, boolean enabled) 
    {
    }
}
