/*
 * Operations a media player offers, from setting up and preparing its source through starting,
 * pausing, stopping, rewinding and closing it.
 */
package unnamed;

public interface Player {

    public void realize();

    public void setLoopCount(final int count);

    public void setListener(final PlayerListener listener);

    public void prepare();

    public void stop();

    public void start();

    public void pause();

    public void close();

    public Control[] getControls();

    public int getState();

    public void rewind();
}
