package unnamed;

/**
 * A menu command: a label, a type (2 is Back) and a priority (lower comes first). The label is
 * kept as given, so callers may compare it with ==. An icon may be set for the action bar.
 */
public class Command {
    public static final int BACK = 2;

    private final String label;
    private final int type;
    private final int priority;
    private BitmapImage icon;

    public Command(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public final String getLabel() {
        return label;
    }

    public final int getCommandType() {
        return type;
    }

    public final int getPriority() {
        return priority;
    }

    public final BitmapImage getIcon() {
        return icon;
    }

    public final void setIcon(BitmapImage image) {
        icon = image;
    }
}
