/*
 * Text item that breaks its text into lines fitting a given width and paints them in one color,
 * left-aligned or centered. wrapLines caches the line list for the last width in cachedWidth.
 * measureHeight and paint both call it, and setText resets the cache so the next call rewraps.
 * Padding p from getPadding adds (p + 1) * 2 pixels, or none when p is 0, to width, height and the
 * wrap width alike.
 */
package unnamed;

import java.util.Vector;

public class WrappedTextField extends MetricsAwareItem {
  private boolean wordWrap;
  private int color;
  private int cachedWidth;

  private String text;
  private Vector lines;
  
  {
    wordWrap = true;
    color = 0;
    // -2 marks the lines as not yet wrapped for any width.
    cachedWidth = -2;
  }

  public WrappedTextField(String text, TextStyle metrics, int color) {
    super(null);
    
    this.text = text;
    cachedWidth = -2;
    invalidate();
    this.metrics = metrics;
    this.color = color;
  }

  public WrappedTextField(String label, String text) {
    super(label);
    this.text = text;
  }

  /**
   * Scans the text one character at a time, measuring from startIndex. A newline ends a line, and
   * so does growing wider than the line width, in which case the break falls at the last space or
   * before the current character. The consumed text is then cut off and scanning restarts at 0.
   * With 10 pixels per character and a line width of 30, "ab cde" breaks at 'c' into "ab" and
   * "cde".
   */
  private synchronized void wrapLines(int width) {
    if (width == 0) {
      width = getDefaultColumns();
    }
    
    if (width == this.cachedWidth) {
      return;
    }
    
    if (this.wordWrap) {
      int padding = getPadding();
      if (padding > 0) {
        ++padding;
      }
      // For example, EditField's padding 2 becomes 6 pixels, split over both sides.
      padding <<= 1;

      int lineWidth = width - padding;

      Vector lines = new Vector();
      String text = this.text;

      int nextLineIndex = text.length();
      int offset = 0;
      int delimOffset = -1;

      TextStyle metrics = getMetrics();
      int startIndex = 0;

      while (offset < nextLineIndex) {
        char ch = text.charAt(offset++);
        if (ch == ' ') {
          // A space right at the line start is dropped by moving startIndex past it, so wrapped
          // lines don't begin with a space.
          if (offset == startIndex + 1) {
            ++startIndex;
            continue;
          }
          delimOffset = offset - 1;
        }

        int nextIndex = -1;

        if (ch == '\n') {
          // The line ends before the '\n', and offset already points past it, so the newline
          // itself is consumed.
          nextIndex = offset;
          nextIndex--;
        } else {
          if (metrics.getSubstringWidth(text, startIndex, offset - startIndex) > lineWidth) {
            if (delimOffset == -1) {
              nextIndex = offset - 1; 
              // A line keeps at least one character, so a character wider than the line gets its
              // own line instead of the scan stalling.
              if (nextIndex <= startIndex) {
                nextIndex = startIndex + 1;
              }
              offset = nextIndex;
            } else {
              nextIndex = delimOffset;
              offset = nextIndex + 1;
            }
          }
        }

        if (nextIndex != -1) {
          lines.addElement(text.substring(startIndex, nextIndex));
          text = text.substring(offset);
          nextLineIndex = text.length();
                        
          startIndex = 0;
          delimOffset = -1;
          offset = startIndex;
        }
      }

      // Text left after the scan forms the last line.
      if (offset - startIndex > 0) {
        lines.addElement(text.substring(startIndex, offset));
      }

      int lineCount = lines.size();
      // Empty first and last lines from leading or trailing newlines are dropped; getLayoutFlags
      // reports those newlines as bits. At least one line always remains.
      if (lineCount > 0) {
        String opening = (String) lines.elementAt(0);
        if (opening.length() == 0) {
          lines.removeElementAt(0);
          lineCount--;
        }
      }

      if (lineCount > 1) {
        String ending = (String) lines.elementAt(lineCount - 1);
        if (ending.length() == 0) {
          lines.removeElementAt(lineCount - 1);
          lineCount--;
        }
      }

      if (lineCount == 0) {
        lines.addElement("");
      }

      this.lines = lines;
    } else {
      this.lines = new Vector();
      this.lines.addElement(this.text);
    }

    this.cachedWidth = width;
    return;
  }

  /**
   * Without layout bit 2048, it takes the widest newline-separated line but no less than
   * getDefaultColumns, adds padding, and caps the result at formWidth. For EditField, a widest
   * line of 40 gives max(40, 96) + 6 = 102.
   */
  protected final int getPreferredWidth() {
    int preferredWidth;

    // With layout bit 2048 the field takes the full form width.
    if ((getLayoutFlags() & 2048) != 0) {
      preferredWidth = WrappedTextField.formWidth;
    } else {
      DelimitedList lines = new DelimitedList(this.text, '\n');
      int lineCount = lines.size();

      TextStyle metrics = getMetrics();
      metrics.getLineHeight();

      int nativeWidth = 0;

      for (int index = 0; index < lineCount; ++index) {
        String line = (String) lines.elementAt(index);
        int lineWidth = metrics.getStringWidth(line);
        if (lineWidth > nativeWidth) {
          nativeWidth = lineWidth;
        }
      }
      preferredWidth = Math.max(nativeWidth, getDefaultColumns());
    }

    int check = getPadding();
    if (check > 0) {
      ++check;
    }
    check <<= 1;
    preferredWidth += check;

    if (preferredWidth > WrappedTextField.formWidth) {
      preferredWidth = WrappedTextField.formWidth;
    }

    return preferredWidth;
  }

  /**
   * A width of -1 is measured against formWidth. The height is lines times line height plus
   * padding, so 3 lines of 12 with padding 2 give 36 + 6 = 42.
   */
  protected final int measureHeight(int width) {
    if (width == -1) {
      width = WrappedTextField.formWidth;
    }

    wrapLines(width);

    int lineCount = lines.size();

    int heightChange = (lineCount * getMetrics().getLineHeight());

    int check = getPadding();
    if (check > 0) {
      ++check;
    }

    check <<= 1;

    heightChange += check;
    return heightChange;
  }

  protected final void paint(Graphics g, int width, int height) {
    TextStyle metrics = super.getMetrics();
    g.setFont(metrics);

    // Any of the two low layout bits centers each line at (width - xOffset) / 2 with anchor 17;
    // otherwise lines start at xOffset with anchor 20.
    int alignment = getLayoutFlags() & 3;
    boolean align = alignment > 0;

    wrapLines(width);

    drawTo(g, width, height);

    int xOffset = 0;
    int yOffset = 0;

    // Text starts p + 1 pixels in from the left and top, half of what measureHeight adds.
    int padding = getPadding();
    if (padding > 0) {
      padding++;
      xOffset += padding;
      yOffset += padding;
    }

    int lineHeight = metrics.getLineHeight();

    int color = this.color;

    // A zero color falls back to ColorScheme.highlight.
    if (this.color == 0) {
      color = ColorScheme.highlight;
    }

    for (int plate = 0; plate <= 0; plate++) {
      g.setColor(color);

      int yPos = yOffset;

      for (int index = 0; index < lines.size(); index++) {
        String workLine = (String) lines.elementAt(index);
        if (!this.wordWrap) {
          int availableWidth = width - xOffset;
          int extent = 0;
          int shrink = 0;
          for (int letter = 0; letter < workLine.length(); letter++) {
            extent += metrics.getSubstringWidth(workLine, letter, 1);
            if (extent > availableWidth) {
              shrink = 2;
              letter -= shrink;
              workLine = workLine.substring(0, letter);
              workLine = workLine + "..";

              break;
            }
          }
        }
        if (!align) {
          g.drawString(workLine, 0 + xOffset, yPos + 0, 20);
        } else {
          g.drawString(workLine, ((width - xOffset) + 0) / 2, yPos
              + 0, 17);
        }
        yPos += lineHeight;
      }
    }
  }

  public final void setText(String newText) {
    this.text = newText;
    // -2 forces the next wrapLines call to rewrap the new text, even at the same width.
    this.cachedWidth = -2;
    invalidate();
  }

  /**
   * Pixel width that wrapLines uses when given width 0, and the floor for the preferred width.
   */
  protected int getDefaultColumns() {
    return 10;
  }

  /**
   * Adds bit 256 for a leading newline and 512 for a trailing one.
   */
  public final int getLayoutFlags() {
    int flags = super.getLayoutFlags();
    if (this.text.startsWith("\n")) {
      flags |= 256;
    }

    if (this.text.endsWith("\n")) {
      flags |= 512;
    }

    return flags;
  }

  public final String getText() {
    return this.text;
  }

  public String toString() {
    return "Custom Field " + this.text;
  }
}
