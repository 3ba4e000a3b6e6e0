/*
 * Base item that draws a padded frame through ColorScheme and supplies text metrics, falling back
 * to the shared default TextStyle. Each new instance builds a throwaway Form to refresh the shared
 * static formWidth.
 */
package unnamed;

public abstract class MetricsAwareItem extends BaseComponent {
  protected static int formWidth;

  private static final TextStyle defaultMetrics;

  static {
    defaultMetrics = TextStyle.getDefault();
  }

  protected TextStyle metrics;
  {
    Form superForm = new Form("");
    formWidth = superForm.getWidth();
    this.metrics = defaultMetrics;
  }

  public MetricsAwareItem(String label) {
    super(label);
  }

  protected final void drawTo(Graphics g, int width, int height) {
    ColorScheme.drawFrame(g, width, height, getPadding());
  }

  protected int getPadding() {
    return 0;
  }

  protected final TextStyle getMetrics() {
    return (this.metrics == null) ? (MetricsAwareItem.defaultMetrics) : 
	    this.metrics;
  }
}
