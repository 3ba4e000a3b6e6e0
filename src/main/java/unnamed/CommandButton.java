package unnamed;

import android.widget.Button;

/**
 * A button that stands for one command; the click listener reads the command back from it.
 */
public final class CommandButton extends Button {
    private final Command command;

    public CommandButton(Command command) {
        super(AndroidPlatform.context);
        this.command = command;
    }

    public final Command getCommand() {
        return command;
    }
}
