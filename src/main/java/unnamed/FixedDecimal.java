/*
 * Parses decimal text into one whole number made of all its digits and a count of fractional
 * places. It scales by multiplying first and then dividing by ten once per place.
 */
package unnamed;

/**
 * A decimal number such as "1.5", held as its digits and the count of places after the point, so
 * that scaling it needs no floating point: "1.5" scaledBy 60 gives 90.
 */
public final class FixedDecimal {
  private final long digits;
  private final int places;

  /**
   * Throws NumberFormatException when the text is not a decimal number.
   */
  public FixedDecimal(final String text) {
    final int point = text.indexOf('.');

    if (point == -1) {
      digits = Long.parseLong(text);
      places = 0;
    } else {
      final String fraction = text.substring(point + 1);
      // Joins the whole and fraction parts. For example "2.25" gives digits 225 with places 2, and
      // ".5" gives 5 with places 1.
      digits = Long.parseLong(text.substring(0, point) + fraction);
      places = fraction.length();
    }
  }

  /**
   * The value times factor, with any fraction left over dropped.
   */
  public final int scaledBy(final int factor) {
    long value = digits * factor;

    // Division truncates toward zero. For example "2.25" scaledBy 10 gives 2250, divided by 10
    // twice, so 22.
    for (int i = 0; i < places; i++) {
      value /= 10;
    }

    return (int) value;
  }
}
