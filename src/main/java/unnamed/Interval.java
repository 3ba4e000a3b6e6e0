/*
 * Describes one timer interval read from a shared five-item form: the static ITEMS define the
 * form, and the constructor reads duration, unit, description and sound from an array in that same
 * order.
 */
package unnamed;

public final class Interval {
  private static Choice unit;
  private static Choice sound;

  public static FormItem[] ITEMS;

  static {

    unit = new Choice(
        "Mins or Secs",
        LicenceManager.startMode,
        new String[]{"m", "s"});
    unit.setSelectedIndex(0);


    final String[] soundNames = BaseTimerScreen.soundNames;
    sound = new Choice("Sound", LicenceManager.startMode, soundNames);

    ITEMS = new FormItem[]{
        new TextFieldItem("Interval No.", ""),
        new EditItem("Duration", "", 4, 5),
        unit,
        new EditItem("Description", "", 50, 0),
        sound};
  }


  int length;
  String description;
  int soundIndex;

  public Interval(final FormItem[] items) {
    try {
      final EditItem tf = (EditItem) items[1];
      final String time = tf.getText();
      final Choice choiceGroup = (Choice) items[2];
      final boolean minutes = choiceGroup.getSelectedIndex() == 0;
      // Index 0 selects minutes, scaling the parsed text by 60.
      final int multiplier = minutes ? 60 : 1;
      final FixedDecimal dx = new FixedDecimal(time);

      final int value = dx.scaledBy(multiplier);

      // A zero duration resets the field to "1" or "60" yet stores 0; a negative one, or any
      // failure in this block, is swallowed and leaves length at 0.
      if (value == 0) {
        tf.setText(minutes ? "1" : "60");

      } else if (value < 0) {
        throw new NumberFormatException();
      }

      length = value;

    } catch (final Exception ex) {
    }

    final EditItem df = (EditItem) items[3];
    description = df.getText();
    soundIndex = ((Choice) items[4]).getSelectedIndex();
  }
}
