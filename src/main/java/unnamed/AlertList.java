package unnamed;

import java.util.Vector;

/**
 * The alert sounds a timer screen offers, in the order they were added. Every element is a
 * SoundPlayer.
 */
public final class AlertList extends Vector {

    /**
     * The player names, one per element and in the same order.
     */
    public final String[] getNames() {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((SoundPlayer) elementAt(i)).getName();
        return names;
    }

    /**
     * The index of the first player with this name, or -1 if there is none.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < size(); i++)
            if (((SoundPlayer) elementAt(i)).getName().equals(name))
                return i;
        return -1;
    }
}
