package unnamed;

/**
 * Receives a command that was invoked on a screen.
 */
public interface DisplayCommandListener {
    void onCommand(Command c, Displayable d);
}
