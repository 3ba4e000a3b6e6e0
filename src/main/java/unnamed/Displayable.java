package unnamed;

import android.view.View;

/**
 * A screen with a label, menu commands, a peer and an Android view.
 */
public interface Displayable {
    /** Return title */
    String getLabel();
    
    /** Set listener for menu changes. */
    void setChangeListener(MenuManager mm);
    
    void addCommand(Command c);

    void removeCommand(Command c);
    
    /** Get the peer object */
    OptionsMenuManager getPeer();
    
    View getView();
    
    boolean isVisible();
}
