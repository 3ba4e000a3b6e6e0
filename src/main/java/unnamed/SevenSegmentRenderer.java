/*
 * Draws strings of digits and colons as seven-segment figures, each segment a bar with pointed
 * ends. It falls back to plain font characters when a digit would be too small or a character has
 * no segment mask. Sizes are kept in tenths of a pixel so that centring and spacing lose less to
 * integer division. layout computes the digit size and the first character's centre from an area
 * and a character count; measure reruns it only when its inputs change or dirty is set, and
 * drawString walks the text from that centre. The bounds array returned is one shared instance
 * that each call overwrites.
 */
package unnamed;

import java.util.Hashtable;

public final class SevenSegmentRenderer {
    private static TextStyle font = TextStyle.create(0, 1, 16);
    private static int fontDigitWidth;
    /**
     * Keys are character codes and values are segment masks; characters with no key have no
     * segment form.
     */
    private static Hashtable charSegmentMap = new Hashtable();
    private static final boolean segmentVertical[];
    private static final int segmentDx[];
    private static final int segmentDy[];
    private int lastX;
    private int lastWidth;
    private int lastHeight;
    private boolean dirty;
    private int lastAvailWidth;
    private int lastChars;
    private int lastRows;
    private int digitHeight;
    private int digitWidth;
    private int colonWidth;
    private int originX;
    private int segmentThickness;
    private int segmentLength;
    private TextStyle textFont;
    private int segmentGap;
    private int segmentInner;
    /**
     * Height to width ratio in tenths, so 15 means digits 1.5 times as tall as wide when drawLines
     * sizes them.
     */
    private int scaleFactor = 15;
    private int bounds[] = new int[2];
    /**
     * -1 marks nothing, 1 marks characters with more than two after them, and 2 marks the last
     * two.
     */
    private int highlight = -1;

    static {
        fontDigitWidth = font.getDigitWidth();

        // Segment bit masks for the digits '0' to '9'
        charSegmentMap.put(new Integer(48), new Integer(125));
        charSegmentMap.put(new Integer(49), new Integer(80));
        charSegmentMap.put(new Integer(50), new Integer(55));
        charSegmentMap.put(new Integer(51), new Integer(87));
        charSegmentMap.put(new Integer(52), new Integer(90));
        charSegmentMap.put(new Integer(53), new Integer(79));
        charSegmentMap.put(new Integer(54), new Integer(111));
        charSegmentMap.put(new Integer(55), new Integer(81));
        charSegmentMap.put(new Integer(56), new Integer(127));
        charSegmentMap.put(new Integer(57), new Integer(91));

        // Segments 0 to 2 are horizontal bars in rows 0, 1 and 2. Segments 3 to 6 are vertical: 3
        // and 5 in the left column, 4 and 6 in the right, 3 and 4 in the upper half, 5 and 6 in
        // the lower.
        segmentVertical = (new boolean[]{false, false, false, true, true, true, true});
        segmentDx = (new int[]{0, 0, 0, 0, 1, 0, 1});
        segmentDy = (new int[]{0, 1, 2, 0, 0, 1, 1});
    }

    public static int getBaseFontHeight() {
        return font.getLineHeight();
    }

    public static int getMinWidth(int chars) {
        // Adds 6 px between characters; 3 characters give 3 * fontDigitWidth + 12.
        return fontDigitWidth * chars + (chars - 1) * 60 / 10;
    }

    /**
     * x is the horizontal centre of the text, and sizes here are in tenths of a pixel. Example:
     * width 100, height 60 and 4 characters give digitHeight 560 and digitWidth 960 / 4 - 60 =
     * 180. Since 180 * 1.5 = 270 is below 560, the height shrinks to 270, keeping a 2:3 digit.
     * Then segmentLength is 27 / 6 = 4, made odd as 3, thickness 2, segmentGap (27 - 6) / 2 - 1 =
     * 9 and segmentInner 18 - 6 = 12 pixels.
     */
    private void layout(int x, int width, int height, int chars) {
        digitHeight = (height - 4) * 10;
        digitWidth = ((width - 4) * 10) / chars - 60;
        if ((digitWidth * 15) / 10 > digitHeight) {
            digitWidth = (digitHeight / 15) * 10;
        } else if ((digitWidth * 15) / 10 < digitHeight) {
            digitHeight = (digitWidth * 15) / 10;
        }
        segmentLength = digitHeight / 10 / 6;
        if (segmentLength % 2 != 1)
            segmentLength--;
        segmentThickness = segmentLength / 2 + 1;
        segmentGap = (digitHeight / 10 - (segmentThickness * 3)) / 2 - 1;
        segmentInner = digitWidth / 10 - (segmentLength << 1);
        lastX = x;
        lastWidth = width;
        lastHeight = height;
        lastChars = chars;
        colonWidth = segmentThickness * 10;
        originX = x * 10;
        // Steps back from the centre x by half the span of chars - 1 digit steps of digitWidth + 6
        // px, so originX is the first character's centre. In the 4-character example that is 240 *
        // 3 / 2 = 360 tenths left of x.
        if (chars % 2 == 0)
            originX -= (digitWidth + 60) * (chars - 1) / 2;
        else
            originX -= (digitWidth + 60) * ((chars - 1) / 2);
        // Every third position counts as a colon (5 characters give 1, 8 give 2). Colons are
        // narrower than digits, so the start moves right by half the width saved: (180 - 20) / 2 =
        // 80 tenths in the example.
        int colons = (chars - 1) / 3;
        if (colons > 0) {
            originX += (colons * (digitWidth - colonWidth)) / 2;
        }
        int left = originX / 10 - (digitWidth / 10) / 2;
        // Digits shorter than the font's line height plus 5 px are drawn with the font instead of
        // segments.
        if (digitHeight / 10 < font.getLineHeight() + 5)
            textFont = font;
        else
            textFont = null;
        // bounds[0] is the left edge of the first cell relative to x, and bounds[1] the top
        // relative to the vertical middle.
        bounds[0] = left - x;
        bounds[1] = 0 - digitHeight / 10 / 2;
    }

    /**
     * top is the top of the area, height its height. A background of -1 draws no background.
     */
    public final void drawString(Graphics graphics, String s, int top, int height, int background) {
        int length = s.length();
        if (length == 0 || s == null)
            return;
        int centreX = originX;
        // Centres the digit vertically in the given height, with digitHeight rounded to whole
        // pixels.
        int cellTop = top + (height - (digitHeight + 5) / 10) / 2;
        for (int index = 0; index < length; index++) {
            char c = s.charAt(index);

            int charsAfter = length - (index + 1);
            int cellWidth;
            if (c == ':')
                cellWidth = colonWidth / 10;
            else
                cellWidth = digitWidth / 10;
            int cellLeft = centreX / 10 - cellWidth / 2;
            boolean drawn = true;
            if (background != -1) {
                // The fill reaches one pixel beyond the cell on each side, clearing what was drawn
                // there before.
                graphics.setColor(background);
                graphics.fillRect(cellLeft - 1, cellTop - 1, cellWidth + 2, digitHeight / 10 + 2);
            }
            Integer mask = (Integer) charSegmentMap.get(new Integer(c));
            if (mask == null) {
                if (c == ':') {
                    try {
                        // A colon is two squares of segmentThickness, one dot above and one below
                        // the middle of the area. It is placed from top + height / 2 rather than
                        // cellTop.
                        int dot = segmentThickness;
                        int dotsMiddle = top + height / 2 - dot / 2;
                        int halfDot = dot / 2;
                        graphics.setColor(-16777114);
                        graphics.fillRect(centreX / 10 - halfDot, dotsMiddle - dot, dot, dot);
                        graphics.fillRect(centreX / 10 - halfDot, dotsMiddle + dot, dot, dot);
                    }
                    catch (Exception exception) {
                        drawn = false;
                        graphics.setColor(background);
                        graphics.fillRect(cellLeft, cellTop, digitWidth / 10, digitHeight / 10);
                    }
                } else {
                    drawn = false;
                }
            } else
                try {
                    int onColour = -16777114;
                    int offColour = 15658734;
                    // In "12:34", mode 1 marks '1' and '2' and mode 2 marks '3' and '4'; the colon
                    // has no mask and is never marked. A marked digit sits on a filled block where
                    // lit segments take the background colour and unlit ones match the block.
                    if (highlight != -1 && (charsAfter <= 1 && highlight == 2 || charsAfter > 2 && highlight == 1)) {
                        graphics.setColor(-16777114);
                        cellWidth += 4;
                        graphics.fillRect(cellLeft - 2, cellTop - 2, cellWidth + 1, digitHeight / 10 + 4);
                        offColour = -16777114;
                        onColour = background;
                    }
                    if (textFont != null) {
                        graphics.setColor(onColour);
                        graphics.setFont(font);
                        graphics.drawChar(c, centreX / 10, cellTop);
                    } else {
                        int halfThickness = segmentThickness / 2;
                        int halfLength = segmentLength / 2 + 1;
                        int tipInsetX = segmentLength - halfLength + 1;
                        int tipInsetY = segmentThickness - halfThickness;
                        // Each segment is offset from the cell's top-left by whole steps: column 1
                        // adds segmentInner + segmentLength, and each row adds segmentGap +
                        // segmentThickness.
                        for (int segment = 0; segment < segmentDx.length; segment++) {
                            int segX = cellLeft + (segmentInner + segmentLength) * segmentDx[segment];
                            int segY = cellTop + (segmentGap + segmentThickness) * segmentDy[segment];
                            // Bit n of the mask lights segment n. segmentVertical gives its
                            // orientation and segmentDx/segmentDy its column and row.
                            boolean lit = (mask.intValue() & 1 << segment) > 0;
                            int colour;
                            if (lit)
                                colour = onColour;
                            else
                                colour = offColour;
                            // A horizontal bar is two triangles pointing left and right, joined by
                            // a rectangle; a vertical bar is the same shape with its points at top
                            // and bottom.
                            if (!segmentVertical[segment]) {
                                graphics.setColor(colour);
                                graphics.fillTriangle(segX + tipInsetX + 1, segY + halfThickness, segX + segmentLength + 1, segY, segX + segmentLength + 1, segY + segmentThickness);
                                int segRight = segX + digitWidth / 10;
                                graphics.fillTriangle(segRight - tipInsetX - 1, segY + halfThickness, segRight - segmentLength - 1, segY, segRight - segmentLength - 1, segY + segmentThickness);
                                graphics.fillRect(segX + segmentLength + 1, segY, segmentInner - 2, segmentThickness + 1);
                            } else {
                                graphics.setColor(colour);
                                graphics.fillTriangle(segX + halfLength, segY + tipInsetY + 1, segX, segY + segmentThickness + 1, segX + segmentLength, segY + segmentThickness + 1);
                                int segBottom = segY + segmentGap + segmentThickness * 2;
                                graphics.fillTriangle(segX + halfLength, segBottom - tipInsetY - 1, segX, segBottom - segmentThickness - 1, segX + segmentLength, segBottom - segmentThickness - 1);
                                graphics.fillRect(segX, segY + segmentThickness + 1, segmentLength + 1, segmentGap - 2);
                            }
                        }

                    }
                }
                catch (Exception exception1) {
                    drawn = false;
                    graphics.setColor(background);
                    graphics.fillRect(cellLeft, cellTop, digitWidth / 10, digitHeight / 10);
                }
            // Characters without a mask other than a colon, and any cell whose drawing threw, are
            // drawn as plain font characters in the default colour.
            if (!drawn) {
                graphics.setColor(-16777114);
                graphics.setFont(font);
                graphics.drawChar(c, centreX / 10, cellTop);
            }
            // Positions with 2, 3, 5 or 6 characters left sit beside a colon in hh:mm:ss, so the
            // step there is half a digit plus half a colon plus the gap. In "12:34" the steps from
            // '2' to ':' and from ':' to '3' are each (digitWidth + colonWidth) / 2 + 60.
            if (charsAfter != 3 && charsAfter != 2 && charsAfter != 6 && charsAfter != 5)
                centreX += digitWidth + 60;
            else
                centreX += (digitWidth + colonWidth) / 2 + 60;
        }

    }

    public final int[] measure(int x, int width, int height, int chars) {
        // Reruns layout only when dirty is set or an input differs from the cached one, so
        // repeated calls for the same area reuse the sizes.
        if (dirty || x != lastX || width != lastWidth || height != lastHeight || chars != lastChars) {
            layout(x, width, height, chars);
            dirty = false;
        }
        return bounds;
    }

    public final int[] measureAndDraw(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        // y is the area's top here. bounds[1] is rewritten afterwards because drawLines leaves it
        // at a different value.
        measure(x, width, height, text.length());
        drawString(graphics, text, y, height, color);
        bounds[1] = 0 - digitHeight / 10 / 2;
        return bounds;
    }

    public final int[] drawLines(Graphics graphics, String lines[], int x, int y, int availWidth) {
        int rows = lines.length;
        int maxChar = 0;
        for (int n = 0; n < rows; n++) {
            String s = lines[n];
            if (s.length() > maxChar)
                maxChar = s.length();
        }

        if (!dirty || x != lastX || availWidth != lastAvailWidth || rows != lastRows || maxChar != lastChars) {
            // charSize works out to about 2 * availWidth / sqrt(1 + 2.25 * rows² / maxChar²), so
            // the width shrinks as the stacked lines' height grows. Example: availWidth 200 and 2
            // rows of 8 give area 4000000 / 114 = 35087 and root 187. That yields a layout width
            // of 374 and a height of 15 * 374 * 2 / 10 / 8 = 140.
            int area = (availWidth * availWidth * 100) / (rows * 225 * rows / maxChar / maxChar + 100);
            int charSize;
            // Counts down from area / 2 to the largest value whose square does not exceed area, an
            // integer square root.
            for (charSize = area / 2; charSize * charSize > area; charSize--)
                ;
            charSize <<= 1;
            layout(x, charSize, (scaleFactor * charSize * rows) / 10 / maxChar, maxChar);
            lastAvailWidth = availWidth;
            lastRows = rows;
            lastChars = maxChar;
            // dirty makes the next measure call redo layout from its own arguments instead of
            // reusing these sizes.
            dirty = true;
        }
        int lineHeight = digitHeight / 10 + 1;
        int totalHeight = (rows * lineHeight) / 2;
        // Rows are stacked at lineHeight spacing and centred vertically on y.
        int currentY = y - totalHeight;
        for (int c = 0; c < rows; c++) {
            drawString(graphics, lines[c], currentY, lineHeight - 1, -1);
            currentY += lineHeight;
        }

        // bounds[1] becomes the top of the block relative to y, two pixels above the first row.
        bounds[1] = -totalHeight - 2;
        return bounds;
    }

    /**
     * Takes -1, 1 or 2 as read by drawString, and applies from the next draw.
     */
    public final void setHighlight(int highlighted) {
        highlight = highlighted;
    }
}
