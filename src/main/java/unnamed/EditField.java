/*
 * Wrapped text field that adds an Edit command to its peer, uses padding 2 and a 96-pixel default
 * width, and keeps minimum and maximum character counts for callers.
 */
package unnamed;

public final class EditField extends WrappedTextField {
  private static Command editCommand = new Command("Edit", 8, 1);
  private int minChars;
  private int maxChars;

  public EditField(String label, String text, int minChars, int maxChars) {
    super(label, text);
    this.minChars = minChars;
    this.maxChars = maxChars;
    getPeer().addCommand(EditField.editCommand);
  }

  /**
   * WrappedTextField turns this into (2 + 1) * 2 = 6 extra pixels of width and height.
   */
  protected final int getPadding() {
    return 2;
  }

  /**
   * The preferred width is at least 96 before padding, capped by formWidth.
   */
  protected final int getDefaultColumns() {
    return 96;
  }

  public final int getMinChars() {
    return this.minChars;
  }

  public final int getMaxChars() {
    return this.maxChars;
  }
}
