/*
 * A titled text screen that cannot build a view and registers every instance in a static map under
 * its hash code, so find(getId()) can look it up; finalize drops the entry.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;

public final class Alert extends ViewScreen {
  private static HashMap instances = new HashMap();

  /**
   * Stays -2 unless setLongTimeout sets 2000.
   */
  private int timeout = -2;
  private String text;

  public Alert(final String title, final String content) {
    setTitle(title);
    text = content;
    instances.put(hashCode(), this);
  }

  @Override
  public final void finalize() throws Throwable {
    instances.remove(Integer.valueOf(hashCode()));
    super.finalize();
  }

  @Override
  protected final View createView() {
    throw new RuntimeException(this + " can not create view for Alert");
  }

  public final int getId() {
    return hashCode();
  }

  public final String getText() {
    return text;
  }

  public static Alert find(final int key) {
    // Returns null for a key with no registered Alert.
    return (Alert) instances.get(key);
  }

  public final void setLongTimeout() {
    timeout = 2000;
  }

  public final int getTimeout() {
    return timeout;
  }
}
