/*
 * Turns one widget's command list into Android menu items. It maps menu selections, the action
 * bar's home button, the Back key and CommandButton clicks back to commands. Each menu build sorts
 * the commands by priority and keeps that array in shown, so a selected id less Menu.FIRST indexes
 * the order the user saw. Every route ends in dispatch.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The commands of one screen or one item (its peer). BaseActivity shows a screen's commands in
 * the options menu, or as CommandButtons, and passes menu selections, clicks and keys here. A
 * command goes to the item listener with the item when one is set, else to the callback with the
 * screen.
 */
public final class OptionsMenuManager implements View.OnClickListener {
    private final Widget owner;
    /**
     * Locked in addCommand so the contains check and the add happen as one step.
     */
    private final Vector commands = new Vector();
    private DisplayCommandListener callback;
    /**
     * listener takes priority over callback; with neither set, dispatched commands go nowhere.
     */
    private CommandListener listener;
    /**
     * The commands as last put into a menu; a menu item's id is Menu.FIRST plus its index here.
     */
    private Command[] shown = new Command[0];

    public OptionsMenuManager(Widget owner) {
        this.owner = owner;
    }

    /**
     * A command already held is not added again.
     */
    public final void addCommand(Command c) {
        synchronized (commands) {
            if (!commands.contains(c)) {
                commands.addElement(c);
            }
        }
    }

    public final void removeCommand(Command c) {
        commands.removeElement(c);
    }

    public final void setCallback(DisplayCommandListener callback) {
        this.callback = callback;
    }

    public final void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public final int getItemCount() {
        return commands.size();
    }

    /**
     * The commands in priority order (lower first); equal priorities keep the order they were
     * added in.
     */
    public final Command[] getCommands(BaseActivity activity) {
        // toArray copies the elements, so sorting never reorders the stored list.
        Command[] sorted = (Command[]) commands.toArray(new Command[0]);
        // Arrays.sort is stable for objects.
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Command) a).getPriority() - ((Command) b).getPriority();
            }
        });
        return sorted;
    }

    /**
     * The first command in priority order, run when a button item is clicked; null when there
     * is none.
     */
    public final Command getSelected() {
        // getCommands does not use its activity argument, so null is passed.
        Command[] list = getCommands(null);
        return list.length > 0 ? list[0] : null;
    }

    /**
     * The Back command: the Back-type command of the lowest priority number, or
     * MenuManager.backCommand when there is none.
     */
    private Command getBackCommand() {
        Command[] list = getCommands(null);
        for (int i = 0; i < list.length; i++) {
            if (list[i].getCommandType() == Command.BACK) {
                return list[i];
            }
        }
        return MenuManager.backCommand;
    }

    public final void dispatch(Command c, FormItem item) {
        // For example, an item owner with a listener sends onItemCommand(c, item), while a screen
        // owner with only a callback sends onCommand(c, screen).
        if (listener != null) {
            listener.onItemCommand(c, item);
        } else if (callback != null) {
            callback.onCommand(c, (Displayable) owner);
        }
    }

    private FormItem getItem() {
        // Null for a screen owner, so dispatch then carries no item.
        return (owner instanceof FormItem) ? (FormItem) owner : null;
    }

    /**
     * Commands with an icon are offered for the action bar.
     */
    public final void buildMenu(Menu menu) {
        Command[] list = getCommands(null);
        shown = list;
        for (int i = 0; i < list.length; i++) {
            Command c = list[i];
            // The id is Menu.FIRST plus the index and the order is the index, so the menu keeps
            // priority order and onItemSelected can find the command again.
            MenuItem item = menu.add(Menu.NONE, Menu.FIRST + i, i, c.getLabel());
            BitmapImage icon = c.getIcon();
            if (icon != null) {
                // Passing the app's resources lets the drawable scale the bitmap for the screen
                // density.
                item.setIcon(new BitmapDrawable(AndroidPlatform.context.getResources(), icon.getBitmap()));
                ActionBarHelper.getInstance().setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    /**
     * Builds the menu again, as the commands may have changed since it was made.
     */
    public final void prepareMenu(Menu menu) {
        // Without the clear, buildMenu would add a second copy of every item.
        menu.clear();
        buildMenu(menu);
    }

    /**
     * The action bar's home button stands for Back.
     */
    public final boolean onItemSelected(MenuItem item) {
        int id = item.getItemId();
        Command c = null;
        if (id == android.R.id.home) {
            c = getBackCommand();
        } else {
            Command[] list = shown;
            // Ids outside shown give no command and return false, leaving the selection to default
            // handling.
            int index = id - Menu.FIRST;
            if (index >= 0 && index < list.length) {
                c = list[index];
            }
        }
        if (c == null) {
            return false;
        }
        dispatch(c, getItem());
        return true;
    }

    /**
     * The Back key is always taken as the Back command, so it does not finish the activity.
     */
    public final boolean onKeyPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key; every other key returns false and goes on to
            // default handling.
            dispatch(getBackCommand(), getItem());
            return true;
        }
        return false;
    }

    @Override
    public final void onClick(View view) {
        // Other views that use this listener are ignored.
        if (view instanceof CommandButton) {
            dispatch(((CommandButton) view).getCommand(), getItem());
        }
    }
}
