/*
 * Base for titled screens: it keeps the title, supplies an options-menu peer bound to itself when
 * the Widget constructor calls createPeer, and reports its size from the view, or from display
 * metrics before a view exists.
 */
package unnamed;

public abstract class ViewScreen extends Widget implements Displayable {
  private String title;

  protected void onCreate() {

  }

  public void onResize(final int w) {

  }

  @Override
  public final String getLabel() {
    return title;
  }

  @Override
  public final void setChangeListener(final MenuManager listener) {
    // The listener must also implement DisplayCommandListener, or the cast fails.
    getPeer().setCallback((DisplayCommandListener) listener);
  }

  public final void setTitle(final String title) {
    this.title = title;
  }

  public final int getWidth() {
    return view == null ? AndroidPlatform.getDisplayMetrics().widthPixels : view.getWidth();
  }

  public final int getHeight() {
    return view == null ? AndroidPlatform.getDisplayMetrics().heightPixels : view.getHeight();
  }

  @Override
  protected final OptionsMenuManager createPeer() {
    return new OptionsMenuManager(this);
  }
}
