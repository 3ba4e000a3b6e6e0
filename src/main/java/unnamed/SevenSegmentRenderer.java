package unnamed;

import java.util.Hashtable;

/**
 * Lays out and draws time strings as seven-segment digits. Widths, heights and originX are kept
 * multiplied by 10 for sub-pixel accuracy.
 */
public final class SevenSegmentRenderer {
    private static TextStyle font = TextStyle.create(0, 1, 16);
    private static int fontHeight;
    private static Hashtable charSegmentMap = new Hashtable();
    private static final boolean segmentVertical[];
    private static final int segmentDx[];
    private static final int segmentDy[];
    private int lastX;
    private int lastWidth;
    private int lastHeight;
    private boolean dirty;
    private int lastSpacing;
    private int lastChars;
    private int lastRows;
    private int digitHeight;
    private int digitWidth;
    private int colonWidth;
    private int originX;
    private int segmentThickness;
    private int segmentLength;
    private TextStyle colonFont;
    private int segmentGap;
    private int segmentInner;
    private int scaleFactor = 15;
    private int bounds[] = new int[2];
    private int highlight = -1;

    static {
        fontHeight = font.getDigitWidth();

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

        segmentVertical = (new boolean[]{false, false, false, true, true, true, true});
        segmentDx = (new int[]{0, 0, 0, 0, 1, 0, 1});
        segmentDy = (new int[]{0, 1, 2, 0, 0, 1, 1});
    }

    public static int getBaseFontHeight() {
        return font.getLineHeight() * 1;
    }

    public static int getLineHeight(int rows) {
        // Adds 6 px between rows; 3 rows give 3 * fontHeight + 12.
        return fontHeight * rows + (rows - 1) * 60 / 10;
    }

    /**
     * Fits chars cells into width by height, keeping digit height at 1.5 times the width. For
     * width 104, height 64 and 5 chars: digitWidth 140, digitHeight 210, segmentLength 3,
     * thickness 2, gap 6, inner 8.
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
        // Keeps segmentLength odd so the pointed segment ends have a middle pixel.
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
        // Moves originX left by half the total advance, centring the text on x.
        if (chars % 2 == 0)
            originX -= (digitWidth + 60) * (chars - 1) / 2;
        else
            originX -= (digitWidth + 60) * ((chars - 1) / 2);
        int l = (chars - 1) / 3;
        // Each group of three characters holds a narrower colon, so the start shifts right to
        // match the shorter advance in drawString.
        if (l > 0) {
            int i1 = originX;
            originX = i1 + (l * (digitWidth - colonWidth)) / 2;
        }
        int j1 = originX / 10 - (digitWidth / 10) / 2;
        // Digits too small for segments are drawn as font characters instead.
        if (digitHeight / 10 < font.getLineHeight() + 5)
            colonFont = font;
        else
            colonFont = null;
        // Left edge relative to x, and minus half the digit height.
        bounds[0] = j1 - x;
        bounds[1] = 0 - digitHeight / 10 / 2;
    }

    /**
     * i is the top of the area, j its height, k the background colour. A k of -1 draws no
     * background.
     */
    public final void drawString(Graphics graphics, String s, int i, int j, int k) {
        int l = s.length();
        if (l == 0 || s == null)
            return;
        int i1 = originX;
        int j1 = i + (j - (digitHeight + 5) / 10) / 2;
        for (int k1 = 0; k1 < l; k1++) {
            char c = s.charAt(k1);

            // Number of characters to the right of this one.
            int k2 = l - (k1 + 1);
            int l2;
            if (c == ':')
                l2 = colonWidth / 10;
            else
                l2 = digitWidth / 10;
            int i3 = i1 / 10 - l2 / 2;
            boolean flag = true;
            if (k != -1) {
                graphics.setColor(k);
                graphics.fillRect(i3 - 1, j1 - 1, l2 + 2, digitHeight / 10 + 2);
            }
            // Only the digits 0 to 9 have masks. ':' is drawn as two squares, and any other
            // character falls back to drawChar.
            Integer integer = (Integer) charSegmentMap.get(new Integer(c));
            if (integer == null) {
                if (c == ':') {
                    try {
                        int l1 = segmentThickness;
                        int k3 = i + j / 2 - l1 / 2;
                        int j4 = l1 / 2;
                        graphics.setColor(-16777114);
                        graphics.fillRect(i1 / 10 - j4, k3 - l1, l1, l1);
                        graphics.fillRect(i1 / 10 - j4, k3 + l1, l1, l1);
                    }
                    catch (Exception exception) {
                        // On failure, blanks the cell and draws the character as text instead.
                        flag = false;
                        graphics.setColor(k);
                        graphics.fillRect(i3, j1, digitWidth / 10, digitHeight / 10);
                    }
                } else {
                    flag = false;
                }
            } else
                try {
                    int onColour = -16777114;
                    int offColour = 15658734;
                    // Highlight 2 inverts the last two characters and highlight 1 those more than
                    // two from the end.
                    if (highlight != -1 && (k2 <= 1 && highlight == 2 || k2 > 2 && highlight == 1)) {
                        graphics.setColor(-16777114);
                        l2 += 4;
                        graphics.fillRect(i3 - 2, j1 - 2, l2 + 1, digitHeight / 10 + 4);
                        offColour = -16777114;
                        onColour = k;
                    }
                    if (colonFont != null) {
                        graphics.setColor(onColour);
                        graphics.setFont(font);
                        graphics.drawChar(c, i1 / 10, j1);
                    } else {
                        int i2 = segmentThickness / 2;
                        int l4 = segmentLength;
                        int k5 = segmentLength / 2 + 1;
                        int i6 = segmentThickness;
                        int j5 = l4 - k5 + 1;
                        int l5 = i6 - i2;
                        for (int k6 = 0; k6 < segmentDx.length; k6++) {
                            int i7 = i3 + (segmentInner + l4) * segmentDx[k6];
                            int j7 = j1 + (segmentGap + i6) * segmentDy[k6];
                            // Bit k6 of the mask lights segment k6. segmentVertical gives its
                            // orientation and segmentDx/segmentDy its column and row.
                            boolean flag1 = (integer.intValue() & 1 << k6) > 0;
                            int colour;
                            if (flag1)
                                colour = onColour;
                            else
                                colour = offColour;
                            if (!segmentVertical[k6]) {
                                graphics.setColor(colour);
                                // Horizontal segments are a rectangle with a triangle at each end.
                                // Vertical segments below use the same shape rotated.
                                graphics.fillTriangle(i7 + j5 + 1, j7 + i2, i7 + l4 + 1, j7, i7 + l4 + 1, j7 + segmentThickness);
                                int k7 = digitWidth / 10;
                                graphics.fillTriangle(i7 + k7 - j5 - 1, j7 + i2, (i7 + k7) - l4 - 1, j7, (i7 + k7) - l4 - 1, j7 + segmentThickness);
                                graphics.fillRect(i7 + l4 + 1, j7, segmentInner - 2, segmentThickness + 1);
                            } else {
                                graphics.setColor(colour);
                                graphics.fillTriangle(i7 + k5, j7 + l5 + 1, i7, j7 + i6 + 1, i7 + segmentLength, j7 + i6 + 1);
                                int l7 = j7 + segmentGap + segmentThickness * 2;
                                graphics.fillTriangle(i7 + k5, l7 - l5 - 1, i7, l7 - i6 - 1, i7 + segmentLength, l7 - i6 - 1);
                                graphics.fillRect(i7, j7 + i6 + 1, segmentLength + 1, segmentGap - 2);
                            }
                        }

                    }
                }
                catch (Exception exception1) {
                    flag = false;
                    graphics.setColor(k);
                    graphics.fillRect(i3, j1, digitWidth / 10, digitHeight / 10);
                }
            if (!flag) {
                graphics.setColor(-16777114);
                graphics.setFont(font);
                graphics.drawChar(c, i1 / 10, j1);
            }
            // Characters 2, 3, 5 and 6 from the end advance half a digit plus half a colon. In
            // "12:34:56" these are the cells on either side of each colon.
            if (k2 != 3 && k2 != 2 && k2 != 6 && k2 != 5)
                i1 += digitWidth + 60;
            else
                i1 += (digitWidth + colonWidth) / 2 + 60;
        }

    }

    public final int[] measure(int x, int width, int height, int chars) {
        // Layout is cached and only recomputed when an argument changes or after drawLines changed
        // it.
        if (dirty || x != lastX || width != lastWidth || height != lastHeight || chars != lastChars) {
            layout(x, width, height, chars);
            dirty = false;
        }
        return bounds;
    }

    public final int[] measureAndDraw(Graphics graphics, String text, int x, int y, int width, int height, int color) {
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

        if (!dirty || x != lastX || availWidth != lastSpacing || rows != lastRows || maxChar != lastChars) {
            // Picks a cell size so that all rows fit in availWidth. For 100 px, 1 row and 5 chars:
            // area 9174, square root 95, charSize 190. No lines, or only empty ones, leave maxChar
            // 0 and the division throws ArithmeticException.
            int area = (availWidth * availWidth * 100) / (rows * 225 * rows / maxChar / maxChar + 100);
            int charSize;
            for (charSize = area / 2; charSize * charSize > area; charSize--)
                ;
            charSize <<= 1;
            layout(x, charSize, (scaleFactor * charSize * rows) / 10 / maxChar, maxChar);
            lastSpacing = availWidth;
            lastRows = rows;
            lastChars = maxChar;
            // Marks the layout as made by drawLines, so the next measure call lays out again.
            dirty = true;
        }
        int lineHeight = digitHeight / 10 + 1;
        int totalHeight = (rows * lineHeight) / 2;
        // Centres the block of rows vertically on y.
        int currentY = y - totalHeight;
        for (int c = 0; c < rows; c++) {
            drawString(graphics, lines[c], currentY, lineHeight - 1, -1);
            currentY += lineHeight;
        }

        bounds[1] = -totalHeight - 2;
        return bounds;
    }

    public final void setHighlight(int highlighted) {
        highlight = highlighted;
    }
}
