/*
 * Draws an interval timer screen and turns key and pointer input into timer actions. When
 * m_layoutDirty is set, paintCanvas resets the view state, labels and images. Then, holding the
 * timer's lock, it paints a header and one of three views: control keys, a grid of recent times,
 * or large digits with adjust, times and control buttons. Button areas are collected in m_buttons
 * while painting and read back by the pointer handlers, so a view must be painted before its
 * buttons can be hit. handleKey changes the timer and records typed digits and pending
 * adjustments, and sets flags such as m_buttonsDirty that the next paint acts on.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TimerCanvas extends BaseCanvas
{
   /**
    * Padding in pixels around the text block that paintLines boxes; it is also subtracted twice
    * from the wrap width for messages and the "Get Ready" lines.
    */
   private static int GAP = 2;

   /**
    * Four text styles, from largest to plainest; chooseFont tries them in this order and takes the
    * first whose line height fits the shortest button.
    */
   private static TextStyle m_largeFont = TextStyle.create(64, 1, 16);
   private static TextStyle m_mediumFont = TextStyle.create(64, 1, 0);
   private static TextStyle m_smallFont = TextStyle.create(64, 1, 8);
   private static TextStyle m_plainFont = TextStyle.create(64, 0, 8);
   /**
    * The large style is used for button labels, key widths and time buttons, and the medium one
    * for the header.
    */
   private static TextStyle m_defaultFont = TimerCanvas.m_largeFont;
   private static TextStyle m_headerFont = TimerCanvas.m_mediumFont;

   /**
    * Stretchable button backdrop, static so it is built once on the first touch layout and then
    * shared; when its draw reports success, paintButtons skips the plain box fill.
    */
   private static ExpandableImage m_backdrop;

   // key codes of the hardware keys
   private static int KEY_VOL_UP;
   private static int KEY_VOL_DOWN;
   private static int KEY_RESTART;
   private static int KEY_SKIP;

   /**
    * Shared zero-size rectangle; computeLayout uses it for each area it does not place, and
    * paintCanvas compares against it by reference to decide whether to build that area's buttons.
    */
   private static final Rectangle EMPTY_RECT;

   // set once a pointer press has been seen
   private static boolean m_touchDetected;

   /**
    * Of the custom key codes, 32, 83 and the four adjust codes lie below 32512, so onKeyPressed
    * hands them to the repeater; the codes from 32756 up, and all time buttons, go straight to
    * handleKey.
    */
   private static final int KEY_PAUSE = 32;
   private static final int KEY_STOP = 83;
   private static final int KEY_MINUTES_UP = 32496;
   private static final int KEY_MINUTES_DOWN = 32497;
   private static final int KEY_SECONDS_UP = 32498;
   private static final int KEY_SECONDS_DOWN = 32499;
   private static final int KEY_SHOW_TIMES = 32756;
   private static final int KEY_CLOSE = 32762;
   private static final int KEY_GO = 32763;
   private static final int KEY_SETTINGS = 32765;
   private static final int KEY_CLEAR = 32766;
   private static final int KEY_START = 32767;

   // time buttons use this plus the number of seconds
   private static final int TIME_KEY_BASE = 32768;

   static private final String LABEL_THREE_DOTS = "...";

   /**
    * Label for the show-times key, and for a lone more-times button when the grid has room for
    * only that one cell.
    */
   static private final String LABEL_TIMES = "Times";

   /**
    * Hit areas for the current view; rebuilt during paint when the list is empty and cleared when
    * m_buttonsDirty is seen; paintButtons draws from it and the pointer handlers look keys up in
    * it.
    */
   private HitAreaList m_buttons;
   /**
    * Chooses the view paintCanvas shows: controls shown outside setup gives the key column,
    * controls plus times gives the time grid, and anything else gives the digits view.
    */
   private boolean m_controlsShown;
   /**
    * True while the adjust keys change minutes (step 60) rather than seconds (step 1); it also
    * chooses which digit pair is highlighted.
    */
   private boolean m_minutesMode;
   private boolean m_timesShown;
   /**
    * Set when the view's buttons must be rebuilt; paintCanvas empties m_buttons and the backdrop
    * once and clears the flag, and the empty list then triggers a new layout.
    */
   private boolean m_buttonsDirty;
   /**
    * Minute and hour digit widths at the last layout; handleKey compares against them to choose
    * between repainting only the digits and a full relayout.
    */
   private int m_lastMinuteDigits;
   private int m_lastHourDigits;
   /**
    * Key code mapped to a Pair holding the top-left corner of its button in the control-key
    * column; filled by layoutKeys and recreated at every layout reset.
    */
   private Hashtable m_buttonPositions;
   /**
    * Size and row gap of the control-key buttons, computed by layoutKeys.
    */
   private int m_keyButtonWidth;
   private int m_keyButtonHeight;
   private int m_keySpacing;
   /**
    * Key currently held or tapped: its button is drawn highlighted, 0 means none, and a tap on no
    * button stores Integer.MIN_VALUE.
    */
   int m_pressedKey;
   /**
    * Top and height that layoutKeys last ran for; -1 forces the first run, and a change in either
    * reruns it.
    */
   private int m_layoutTop;
   private int m_layoutHeight;
   /**
    * Key code mapped to its display label; only keys with a label here get a control button, and
    * createButtons needs a label for every key it is given.
    */
   private Hashtable m_keyLabels;
   /**
    * Widest label, measured in the default font, among the labels built after paintCanvas resets
    * this to 0; layoutKeys sizes the control keys from it.
    */
   private int m_maxButtonWidth;
   /**
    * Decided at each layout reset from the platform, the device type or an earlier pointer press.
    */
   private boolean m_touchScreen;
   /**
    * Areas placed by computeLayout: time grid, control buttons, digits, digits plus adjust
    * buttons, and two trays whose heights are subtracted from the layout and from m_h.
    */
   private Rectangle m_timesRect;
   private Rectangle m_controlRect;
   private Rectangle m_digitsRect;
   private Rectangle m_timeChangeRect;
   private Rectangle m_advanceRect;
   private Rectangle m_adjustRect;
   /**
    * True when the adjust buttons sit left and right of the digits, false when they sit above and
    * below.
    */
   private boolean m_horizontalChange;
   /**
    * Side of each square adjust button; zero while the timer is not being set up.
    */
   private int m_timeChangeButtonSize;
   private TickThread m_keyRepeater;
   /**
    * Canvas size captured at each paint; in the digits view m_h is then reduced by the tray
    * heights.
    */
   private int m_w;
   private int m_h;
   /**
    * Bit set that selects notices: the 0x8000 bit makes setMode arm m_deadline, and the values
    * 0x8001, 0x8002, 0x8004, 0x8008 and 0x8080 pick the header notice or m_message.
    */
   private int m_messageType;
   /**
    * Text shown in the middle of the screen while m_messageType has both bits of 0x8080 set.
    */
   private String m_message;
   private IntervalTimer m_timer;

   /**
    * Time taken for intervals
    * or 1 time for single effort
    */
   private String m_timeTakenString;

   /**
    * Created at the first paint that reaches the timer display.
    */
   private SevenSegmentRenderer m_digitRenderer;
   /**
    * Seconds still to be added to the timer. handleKey adds to it; it is applied under the timer's
    * lock during paint, or at once for a single press, and then set back to 0.
    */
   private int m_pendingAdjust;
   /**
    * Digits typed while the timer is being set up, at most five and with no leading zero, read
    * from the right as seconds, minutes and hours.
    */
   private StringBuffer m_timeEntered;
   /**
    * Longest paint time seen, in milliseconds; paints that took over a second are ignored.
    */
   int m_maxPaintTime = 0;
   /**
    * -1 sets every bit, so the background colour 0xffffffff has a nonzero top byte; masking gives
    * 0x80ffffff for label backgrounds, also nonzero there, so paintLines draws on either without a
    * box.
    */
   private int m_background = -1;
   private int m_labelBackground = m_background & 0x80ffffff;
   /**
    * Time in milliseconds when the current notice expires, or 0 for none; the paint after that
    * moment clears the notice.
    */
   private long m_deadline = 0L;
   /**
    * Bits as read in paint and handleKey: 1 elapsed, 2 remaining, 4 long time format, 8
    * previous/next keys; 11 sets 1, 2 and 8.
    */
   private int m_displayFlags = 11;
   /**
    * Starts at -1, so the constructor's device preparation runs; it is then set to 255.
    */
   private int m_setupState = -1;
   /**
    * -1 makes the first showScreenMode call always mark the buttons dirty.
    */
   private int m_screenMode = -1;

   // x, y, width and height of the digits area
   private int[] m_digitsArea = new int[4];
   private BitmapImage m_minus = null;
   private BitmapImage m_minusSelected = null;
   private BitmapImage m_plus = null;
   private BitmapImage m_plusSelected = null;
   /**
    * Width templates for time strings of 4 to 7 characters, indexed in cachedWidth by length minus
    * 4.
    */
   private String[] m_timeFormats = {"9:99", "99:99", "999:99", "9999:99"};
   /**
    * Integer key codes that the key and pointer handlers skip.
    */
   private Vector m_ignoredKeys = new Vector();
   /**
    * Host screen: queried for running, locked and volume, and told to start, stop, pause, resume,
    * change phase and open setup.
    */
   private BaseTimerScreen m_platform;
   private int m_margin;
   private int m_minButtonSize;
   private boolean m_mediumButton;
   /**
    * Set to ask for a full reset of view state at the next paint.
    */
   private boolean m_layoutDirty;
   /**
    * Maps each font to its own table of string widths, used by cachedWidth.
    */
   private Hashtable m_textCache;

   static
   {
      Calendar.getInstance();
      m_backdrop = null;
      // These equal the codes 9, 15, 11 and 13 that handleKey maps game actions to, so the same
      // switch cases serve hardware keys and on-screen buttons.
      KEY_VOL_UP = 9;
      KEY_VOL_DOWN = 15;
      KEY_RESTART = 11;
      KEY_SKIP = 13;
      EMPTY_RECT = new Rectangle(0, 0, 0, 0);
      m_touchDetected = false;
   }

   /**
    * Constructor
    * @param external   external object
    */
   public TimerCanvas(BaseTimerScreen external)
   //==========================================
   {
      m_platform = external;

      // Sizes scale with screen density: at 50 dots per cm the margin is 5 px and the minimum
      // button 30 px, raised to 50 px below when the shorter side is at least 500 px (10 cm).
      int dotsPerCM = getDevice().getDotsPerCm();

      // margin at edge of screen
      m_margin = dotsPerCM / 10;

      // used for fixed size button
      m_minButtonSize = (dotsPerCM * 6) / 10;
      // Screens at least 10 cm on the shorter side switch to medium buttons, which take twice the
      // label width, with a 1 cm minimum size.
      if (Math.min(getCanvasWidth(), getCanvasHeight())/dotsPerCM >= 10)
      {
         // bigger screen
         m_mediumButton = true;
         m_minButtonSize = (dotsPerCM * 10) / 10;
      }

      // force creation of buttons etc 1st 1
      m_layoutDirty = true;

      requestRepaint();

      // m_setupState starts at -1, so this block runs during construction: the device is prepared,
      // the colours are set up, and the state becomes 255.
      if (m_setupState == -1)
      {
         getDevice().prepare();

         m_setupState = 255;

         ColorScheme.initColors();
      }

      // Kept for the life of the canvas; cachedWidth adds a table to it for each new font.
      m_textCache  = new Hashtable();
   }

   /**
    * @param   font           font to use
    * @param   string         string to find length of
    * @return  int            length of string in pixels
    */
   private int cachedWidth(TextStyle font, String string)
   //==================================================
   {
      // max length for a cached string
      final int MAX_LENGTH = 20;

      // empty out cache if
      // longer than this no of entries
      final int MAX_ENTRIES = 100;

      // get time format if this is a time string
      int len = string.length();
      // Time strings share one entry by shape: "1:23" and "5:07" both become "9:99" and "12:34"
      // becomes "99:99", so each shape is measured once using nines; longer times such as
      // "1:23:45" are cached as they are.
      if (len == 4 || len == 5 || len == 6)
      {
         if (string.charAt(len - 3) == ':')
         {
            // this is 9:99 or 99:99 or 999:99 or 9999:99
            string = m_timeFormats[len - 1 - 3];
         }
      }

      // find length of string length, try a cache
      int length;

      // Each font gets its own table inside m_textCache, created on first use; strings over 20
      // characters are measured every time and never cached.
      if (string.length() <= MAX_LENGTH)
      {
         // fairly short value
         // try to find a cached
         // value

         // find which font
         // this is for
         Hashtable fontCache =
         (Hashtable)m_textCache.get(font);
         if (fontCache == null)
         {
            // 1st time for this font
            fontCache = new Hashtable();
            m_textCache.put(font, fontCache);
         }

         // get cached string length
         final Integer VALUE = (Integer)fontCache.get(string);
         if (VALUE == null)
         {
            // not cached
            Integer l = new Integer(font.getStringWidth(string));

            // avoid cacheing an infinite number of strings
            // so 1st ensure not too big, (if it is empty it)
            if (fontCache.size() > MAX_ENTRIES) fontCache.clear();
            // After a clear the table restarts at one entry, so it never holds more than 101.
            fontCache.put(string, l);

            length = l.intValue();
         }
         else
         {
            length = VALUE.intValue();
         }
      }
      else
      {
         // just find length
         length = font.getStringWidth(string);
      }

      return length;
   }

   /**
    * @param   contain        rectangle to put buttons in
    * @param   font           font to use
    * @param   mainSetting    settings list
    * @return  int            number of button created
    */
   private int layoutDigitButtons(
   //===========================
      Rectangle contain,
      TextStyle font,
      TimerSettings mainSetting)
   {
      // Lays out a grid of recent-time buttons inside contain. Cells are sized for the longest
      // stored time, and the grid is shrunk to no more cells than there are times. The last cell
      // may become a more-times key, and the number of cells added is returned.
      Vector settings = mainSetting.loadRecent();

      int x   = contain.x,
          y   = contain.y,
          w   = contain.width,
          h   = contain.height;

      int buttonHeight = Math.max(m_minButtonSize,
         font.getLineHeight());

      // longest time decides the button width
      int maxVal = 59;
      for (int i = 0; i < settings.size(); ++i)
      {
         int value = ((Integer)settings.elementAt(i)).intValue();
         if (value > maxVal)
            maxVal = value;
      }
      // maxVal starts at 59, so the width is never less than that of "0:59", which is measured as
      // "9:99".
      int labelWidth = cachedWidth(font, formatTime(maxVal));
      // Medium buttons take twice the label width; keyWidth adds a margin on each side but is at
      // least m_minButtonSize.
      int bestWidth = m_mediumButton ? labelWidth << 1 : labelWidth;
      // extra width left & right
      int keyWidth = Math.max(m_minButtonSize,
         bestWidth + m_margin * 1 * 2);

      // Each cell reserves 6 extra pixels: a 200x100 area with 40 px buttons 60 wide gives 2 rows
      // and 3 columns.
      int rows = h / (buttonHeight + 6);
      int cols = w / (keyWidth + 6);
      int bestFitHV = rows * cols;
      int required = settings.size();
      int buttonCount;

      if (bestFitHV > 0)
      {
         // With room for more cells than times, the search keeps the largest rows-by-columns
         // product not above required, preferring fewer rows on ties. For 3 rows, 4 columns and 5
         // times, row 1 reaches 4, while 2x3 and 3x2 exceed 5, so 1x4 wins with 4 cells.
         if (bestFitHV > required)
         {
            // find the smallest grid that holds
            // no more buttons than required
            int bestRows = rows;
            int bestCols = cols;
            bestFitHV = 0;

            for (int i = 1; i <= rows; ++i)
            {
               for (int j = 1; j <= cols; ++j)
               {
                  int countI = i * j;
                  if (countI > bestFitHV)
                  {
                     if (countI > required)
                     {
                        break;
                     }
                     else
                     {
                        // use this
                        bestFitHV = countI;
                        bestRows  = i;
                        bestCols  = j;
                     }
                  } // if getting bigger
               } // for j
            } // for i
            rows = bestRows;
            cols = bestCols;
         } // if too many available

         // Outside the full times view, when times outnumber cells, the last cell becomes a
         // more-times key: 5 times in 4 cells give 3 time buttons plus "...". With a single cell
         // it reads "Times" and is widened to fit that word.
         boolean showMore = (!m_timesShown
            && required > bestFitHV);

         if (showMore) --bestFitHV; // one less time button to allow room for more

         // can fit these
         Vector fit = mainSetting.getRecent(bestFitHV);

         // x offsets of the columns
         int columnOffsets[] = spreadPositions(x, w, cols, keyWidth);

         // y offsets of the rows
         int rowOffsets[]
         =  new int[rows];

         // Rows are spread the same way as spreadPositions: a 100 px high area with 2 rows and 40
         // px buttons gives rowSpace 50 and tops at y + 5 and y + 55.
         int rowSpace = h / rows;
         // convert back to coords
         int yBase = y +
            (((h % rows) + (rowSpace - buttonHeight)) / 2);

         for (int i = 0; i < rows; ++i)
         {
            rowOffsets[i] = yBase;

            // ready for next row
            yBase += rowSpace;
         }

         int buttonIndex = 0;
         buttonCount = 0;
         for (int r = 0; r < rows &&
            buttonIndex < required; ++r)
         {
            for (int c = 0; c < cols; ++c)
            {
               int key = TIME_KEY_BASE;
               String label;

               // buttonIndex is not advanced for the more-times key; it is the last cell, because
               // bestFitHV was reduced by one.
               if (showMore && buttonIndex == bestFitHV)
               {
                  if (buttonIndex == 0)
                  {
                     label = LABEL_TIMES;
                     int timesWidth = cachedWidth(font, LABEL_TIMES);
                     keyWidth = Math.max(m_minButtonSize, timesWidth);
                  }
                  else
                  {
                     label = LABEL_THREE_DOTS;
                  }
                  key = KEY_SHOW_TIMES;
               }
               else
               {
                  ++buttonIndex;
                  label = "";
                  // A missing or non-Integer entry throws and the exception is dropped, leaving a
                  // blank button with the bare TIME_KEY_BASE; a time of zero or less gets the same
                  // blank button.
                  try
                  {
                     int value = ((Integer)fit.elementAt(buttonIndex-1)).intValue();
                     if (value > 0)
                     {
                        key = TIME_KEY_BASE + value;
                        label = formatTime(value);
                     }
                     else
                     {
                        label = "";
                        key = TIME_KEY_BASE;
                     }
                  }
                  catch (Exception nothing) {}
               }

               HitArea hitArea
               =  new HitArea(label, key,
                  columnOffsets[c] + 0,
                  rowOffsets[r] + 0,
                  keyWidth, buttonHeight);
               // Areas are appended to m_buttons, so the caller must empty the list first if an
               // old grid should go.
               m_buttons.addArea(hitArea);
               buttonCount++;

            } // for c
         } // for r
      } // if 0 potential
      else buttonCount = 0;

      // added this many
      return buttonCount;

   } // layoutDigitButtons

   /**
    * Wraps one line with no newlines, greedily: each step widens the run from begin by one
    * character, and once the run is wider than desiredW it is cut after the last space seen or,
    * with none, before the current character. Spaces at a line start are dropped, a space before a
    * cut stays at the end of its line, and a character wider than desiredW still gets a line of
    * its own. Empty input gives no lines. For "ab cd" at 10 px a character and width 35, "ab c" is
    * 40, so "ab " is cut and "cd" follows.
    */
   static private Vector wrapLine (
   //=============================
      final TextStyle font,
      final int desiredW,
      final String LINE)
   {
      Vector lines = new Vector();

      int len = LINE.length();
      int end = 0, prevEnd = -1, begin = 0;
      while (end < len)
      {
         int next = end + 1;
         if (LINE.charAt(end) == ' ')
         {
            if (next == begin + 1)
            {
               // skip space at start of line
               ++begin;
               end = next;
               continue;
            }

            // find if could break a line here
            prevEnd = next - 1;
         }

         final int W = font.getSubstringWidth(LINE, begin, next - begin);
         if (W > desiredW)
         {
            // break after the last space, or before this char
            if (prevEnd == -1) prevEnd = Math.max(next - 1, begin + 1);
            else ++prevEnd;
            lines.addElement(LINE.substring(begin, prevEnd));
            // new line starts here
            begin   = prevEnd;
            end     = prevEnd;
            prevEnd = -1;
         }
         else
         {
            end = next;
         }
      }

      // rest of line as 1 line
      if (end - begin > 0)
      {
         lines.addElement(LINE.substring(begin, end));
      }

      return lines;
   } // wrapLine

   /**
    * @param   font     to use
    * @param   string   send in
    * @param   desiredW   max printable width of lines
    * @return  Vector   return lines
    */
   static private Vector wrapText (
   //============================
      final TextStyle font,
      final String string,
      final int desiredW)
   {
      // Lines between newline characters are wrapped one at a time; wrapLine returns nothing for
      // an empty line, so blank lines in the text vanish from the result.
      Vector lines = new Vector();
      
      // find linebreaks
      int begin = 0, end = 0;
      String MESSAGE = string + "\n"; // push to recognise last line

      end  = MESSAGE.indexOf('\n', begin);
      while (end != -1)
      {
         String line = MESSAGE.substring(begin, end);
         // split line into lines to fit
         Vector split = wrapLine(font, desiredW, line);
         // store then ready for next line
         for (int i = 0; i < split.size(); ++i)
         {
            lines.addElement(split.elementAt(i));
         }

         begin = end + 1;
         end  = MESSAGE.indexOf('\n', begin);
      }

      return lines;
   }

   /**
    * @param   screen   to draw to
    * @param   font     to use
    */
   private void paintButtons(
   //========================
      Graphics screen, TextStyle font)
   {
      // Draws each area in m_buttons and skips null labels. Plus and minus keys are drawn as their
      // normal or selected image, other keys on the backdrop when it draws, and a filled, outlined
      // box is the fallback. Text goes on top unless an image stood in for it, and the key equal
      // to m_pressedKey is drawn highlighted.
      for (int i = 0; i < m_buttons.size(); ++i)
      {
         final HitArea area = m_buttons.getArea(i);
         int  key    = area.getKey();
         String str  = area.getLabel();
         if (str == null) continue;

         int x    = area.getX();
         int y    = area.getY();
         int w    = area.getWidth();
         int h    = area.getHeight();

         m_buttonPositions.get(new Integer(key));
         boolean highlight = key == m_pressedKey;

         // just draw a little bit bigger for a box
         int boxX = x - 2;
         int boxY = y - 2;
         int boxW = w + 4;
         int boxH = h + 4;

         BitmapImage image = null;

         // true if an image replaces the text
         boolean button = false;

         // true once the background is drawn
         boolean painted = false;

         // Adjust keys never use the backdrop; without their images they fall through to a box
         // with the text label.
         if (key == KEY_MINUTES_UP
            || key == KEY_SECONDS_UP)
         {
            image = highlight ? m_plusSelected : m_plus;
            if (image != null) button = true;
         }
         else if (key == KEY_MINUTES_DOWN
            || key == KEY_SECONDS_DOWN)
         {
            image = highlight ? m_minusSelected : m_minus;
            if (image != null) button = true;
         }
         else if (m_backdrop != null)
         {
            // 1st try to paint backdrop
            painted = m_backdrop.draw(screen, boxX, boxY, boxW, boxH);
         }

         // Images are centred on the box: a 40x30 area at (10, 20) gives a 44x34 box at (8, 18)
         // with centre (30, 35).
         if (!painted && image != null)
         {
            screen.drawImage(
               image, (boxW/2)+boxX, (boxH/2)+boxY, 3);
            painted = true;
         }

         if (!painted)
         {
            int fill = highlight ? 0x000000ff : 0x009999ff;
            int edge = highlight ? 0x00000000 : 0x000000ff;

            // box
            screen.setColor(fill);
            screen.fillRect(boxX, boxY, boxW, boxH);

            // edge on box
            screen.setColor(edge);
            screen.strokeRect(boxX, boxY, boxW-1, boxH-1);
         }

         if (!button)
         {
            // text always in white
            screen.setColor(0x00ffFFFF);

            // print "key" text
            screen.setFont(font);
            // The x passed is the area's middle, and text is moved down by half the spare height:
            // in a 40 px area with 20 px lines the text starts 10 px lower.
            int strGap = (h - font.getLineHeight())/2;
            screen.drawString(
               str,
               (w/2) + x,
               strGap + y,
               17);
         } // if not image
      } // for i
   }

   /**
    * Lines are centred on centreX, and the block is centred on y. For example, 3 lines of 20
    * pixels at y 100 start at 70, 90 and 110. color is the box colour and textColor the text
    * colour.
    */
   static private void paintLines(
   //=========================
      Graphics screen, TextStyle font,
      int centreX, int y, int color,
      int textColor, Vector lines)
   {
      // find how long they are
      int count   = lines.size(),
         xy[][]  = new int[count][2];
      // Each line starts at centreX minus half its width plus one; minX and maxX collect the
      // leftmost start and the widest line for the box.
      int maxX   = 0,
         minX   = Integer.MAX_VALUE,
         charH  = font.getLineHeight();
      for (int i = 0; i < count; ++i)
      {
         int lineLength = font.getStringWidth
            ((String)lines.elementAt(i));
         maxX = lineLength > maxX ? lineLength : maxX;
         int x2 = lineLength + 1;

         int newX = centreX - (x2 / 2);
         minX = newX < minX ? newX : minX;

         // centre horizontally
         xy[i][0] = newX;
         // vertical starting point to centralise
         xy[i][1] =
         y
         -
         (((count * charH) + 1)/2)
         +
         (i * charH);
      }

      // background only for an opaque colour
      // that differs from the text colour
      if (((color & 0xff000000) == 0)
      && textColor != color
      && count > 0)
      {
         int y1 = xy[0][1],
             w = maxX + (GAP * 2 ) - 1,
             h = (charH * count) + (GAP * 2 ) - 1,
             x = minX -  (GAP ),
             y2 =  y1 - (GAP);

         screen.setColor(color);
         screen.fillRect(x, y2, w + 1, h + 1);
         new Pair(x, y2);
      }

      // The font is set once for all lines, because drawLabel draws with whatever font the
      // Graphics holds.
      screen.setFont(font);
      for (int i = 0; i < count; ++i)
      {
         drawLabel(screen,
            ((String)lines.elementAt(i)),
            xy[i][0], xy[i][1], textColor);
      }
   } // paintLines

   /**
    * Empty labels are skipped; textColor is the colour the text is drawn in.
    */
   static private void drawLabel(
   //============================
      Graphics screen, String label,
      int x, int y, int textColor)
   {
      if (label.length() == 0) return;
      screen.getFont().getStringWidth(label);

      // now draw text in
      screen.setColor(textColor);
      screen.drawString(label, x, y, 20);
   } // drawLabel

   private HitArea[] createButtons(
   //=============================
      int[] keys,
      TextStyle font,
      int x, int y, int w, int h,
      boolean horizontal)
   {
      // Places one button per key along one axis of the rectangle, adds them to m_buttons and
      // returns the same areas. All buttons share one size, based on the widest label plus 8 px.
      // Each key needs a label in m_keyLabels, because cachedWidth reads the label's length.
      int keyCount = keys.length;
      String[] labels = new String[keyCount];
      int maxString = 0;
      for (int i = 0; i < keyCount; ++i)
      {
         int key = keys[i];
         labels[i] = (String)m_keyLabels.get(
            new Integer(key));
         int labelWidth = cachedWidth(font, labels[i]) + 8;
         maxString = Math.max(maxString, labelWidth);
      }
      // Medium buttons take twice the widest label with no minimum; other buttons add a margin on
      // each side and are at least m_minButtonSize.
      int buttonW;
      if (m_mediumButton)
      {
         buttonW = maxString << 1;
      }
      else
      {
         buttonW = Math.max(m_minButtonSize,
            maxString + m_margin * 1 * 2);
      }
      int buttonH = Math.max(m_minButtonSize, font.getLineHeight());

      // Only the size across the axis is capped, at the rectangle's size less 6 px.
      if (horizontal)
      {
         // buttons are in a row, limit height
         buttonH = Math.min(buttonH, h - 6);
      }
      else
      {
         // limit width
         buttonW = Math.min(buttonW, w - 6);
      }

      // now lay them out
      int X = 0, Y = 0;
      int xy[];
      HitArea[] areas
      =  new HitArea[keyCount];

      // lay out buttons along 1 axis
      if (horizontal)
      {
         // A row shares one top edge centred in h and a column shares one left edge centred in w;
         // spreadPositions supplies the other coordinate.
         xy = spreadPositions(x, w, keyCount, buttonW);
         Y = (h-buttonH)/2 + y;
      }
      else
      {
         X = (w-buttonW)/2 + x;
         xy = spreadPositions(y, h, keyCount, buttonH);
      }

      for (int i = 0; i < keyCount; ++i)
      {
         int  key    = keys[i];
         if (horizontal)
         {
            X = xy[i];
         }
         else
         {
            Y = xy[i];
         }

         areas[i]
         =  new HitArea(
            labels[i],
            key,
            X + 0,
            Y + 0,
            buttonW,
            buttonH);
         m_buttons.addArea(areas[i]);
      } // for i

      return areas;
   } // createButtons

   /**
    * Clears the given canvas's pressed key, which ends its highlight, and always returns 0.
    */
   static int resetPressedKey(TimerCanvas canvas)
   //============================================
   {
      canvas.m_pressedKey = 0;
      return 0;
   }

   /**
    * Slots of length / keyCount are centred, with the remainder split evenly. For example, start
    * 0, length 100 and 3 items 20 wide give 7, 40 and 73. A keyCount of zero throws
    * ArithmeticException.
    */
   static private int[] spreadPositions(
      int start, int length, int keyCount, int size)
   {
      // When size is larger than the slot, the first item starts before start: a length of 100
      // with 2 items 60 wide gives -5 and 45.
      int[] xy = new int[keyCount];

      // lay them out
      int keySpace = length / keyCount;
      // convert back to coords
      int xBase = start
         +
         (((length % keyCount) + (keySpace - size)) / 2);

      for (int i = 0; i < keyCount; ++i)
      {
         xy[i] = xBase;

         // ready for next key column
         xBase += keySpace;
      }

      return xy;
   }

   /**
    * this is where layout decisions are made,
    * places the timer digits, the time change
    * buttons, the times and the control buttons
    */
   private void computeLayout(int y0, int digitCount)
   //================================================
   {
      // Tries arrangements from the richest down and keeps the first in which the digits and their
      // adjust buttons fit, setting m_digitsRect, m_timeChangeRect, m_timesRect and m_controlRect.
      // y0 is the top of the free area below the header.
      int panelW = m_w;
      int panelH = m_h;

      TextStyle font = m_defaultFont;

      int buttonRowHeight = 0;
      int timesColumnWidth = 0;
      int controlColumnWidth = 0;
      // Sizes for the extra areas are non-zero only on touch screens: a row is one button high
      // plus 6 px, the times column fits "99:99:99" plus 14 px, and the control column fits the
      // widest of the three control labels plus 14 px.
      if (m_touchScreen)
      {
         buttonRowHeight = Math.max(m_minButtonSize,
            font.getLineHeight()) + 6;

         timesColumnWidth = cachedWidth(font, "99:99:99") + 8 + 6;

         final int FUNKEYS[]
         =  {KEY_SHOW_TIMES, KEY_CLEAR, KEY_START};

         controlColumnWidth = 0;
         for (int i = 0; i < FUNKEYS.length; ++i)
         {
            final int KEY   = FUNKEYS[i];
            final String LABEL = (String)
               m_keyLabels.get(new Integer(KEY));
            final int labelWidth = cachedWidth(font, LABEL) + 8 + 6;

            if (labelWidth > controlColumnWidth) controlColumnWidth = labelWidth;
         }
      }

      m_timeChangeButtonSize = 0;
      int timeButtons;
      // Adjust buttons get a size only while the timer is being set up: the plus image height plus
      // 10, or one text line. timeButtons is 2 on touch screens and 0 otherwise, and it decides
      // whether times and control areas are placed.
      if (m_timer.isActive())
      {
         timeButtons = m_touchScreen ? 2 : 0;
         if (m_plus != null)
         {
            m_timeChangeButtonSize = m_plus.getHeight() + 10;
         }
         else
         {
            m_timeChangeButtonSize = font.getLineHeight();
         }
      }
      else
      {
         timeButtons = 0;
      }

      // set up default
      m_digitsRect = null;
      // m_digitsRect, just set to null, stays null until a layout fits, and the fallback below
      // tests for that.
      m_timesRect = EMPTY_RECT;
      m_controlRect = EMPTY_RECT;
      m_advanceRect = EMPTY_RECT;
      m_adjustRect = EMPTY_RECT;

      // Any arrangement that cannot give the digits these minimum sizes from SevenSegmentRenderer
      // is skipped.
      final int minHeightBigTimer =
         SevenSegmentRenderer.getBaseFontHeight();
      final int minWidthBigTimer =
         SevenSegmentRenderer.getMinWidth(digitCount);

      boolean foundLayout = false;

      // try the richest layout first
      for (int match = 5; match > 0; --match)
      {
         // Of the five levels, only 5 and 2 can place extra areas, and only when timeButtons is
         // non-zero; 4 and 3 are always skipped, and 1 is the bare digits. Level 5 adds the times
         // area above or to the left, and levels 5 and 2 add controls below or to the right.
         if ((match == 5 && timeButtons == 0) || match == 4)
         {
            continue;
         }
         if (match == 3)
         {
            m_adjustRect = EMPTY_RECT;
            continue;
         }
         if (match == 2)
         {
            m_advanceRect = EMPTY_RECT;
            if (timeButtons == 0) continue;
         }

         // first 0: buttons above timer, 1: buttons beside timer
         for (int first = 0; first < 2; ++first)
         {
            // first 0 reserves rows above and below the digits and first 1 reserves columns on
            // either side; the tray heights and column widths follow from match and first.
            final int topRow =
               (match == 5 && first == 0) ? buttonRowHeight : 0;
            final int buttonTray1H = topRow
            +  ((match > 1 && first == 0) ? buttonRowHeight : 0)
            +  m_advanceRect.height
            +  m_adjustRect.height;
            final int leftColumn =
               (match == 5 && first == 1) ? timesColumnWidth : 0;
            final int rightColumn =
               (match > 1 && first == 1) ? controlColumnWidth : 0;

            // totalH is the free height and totalV the free width: with a 240x320 panel, y0 of 20
            // and no trays, they are 300 and 240.
            final int totalH = panelH - buttonTray1H - y0;
            final int totalV = panelW - (leftColumn + rightColumn);

            // second 0: change buttons above & below, 1: beside
            for (int second = 0; second < 2; ++second)
            {
               // Placing the adjust buttons beside the digits costs two button widths, and above
               // and below costs two button heights, from the space offered to the renderer.
               m_horizontalChange = (second != 0);

               int availW;
               int availH;
               if (m_horizontalChange)
               {
                  availW = totalV - m_timeChangeButtonSize * 2;
                  availH = totalH;
               }
               else
               {
                  availH = totalH - m_timeChangeButtonSize * 2;
                  availW = totalV;
               }

               if (availH < minHeightBigTimer || availW < minWidthBigTimer) continue;

               // The renderer is asked to fit digitCount digits in availW by availH; its first two
               // results, negated and doubled, are used as the digits' width and height.
               int[] offsets = m_digitRenderer.measure(totalV / 2, availW, availH, digitCount);
               int timerW = -offsets[0] * 2;
               int timerH = -offsets[1] * 2;
               if (timerH < minHeightBigTimer || timerW < minWidthBigTimer) continue;

               // area for timer and time change buttons
               int changeW;
               // The adjust area is the digits plus a button on each side; beside the digits it is
               // at least two buttons tall, so 30 px buttons beside 50 px digits make it 60 high.
               int changeH;
               if (m_horizontalChange)
               {
                  changeW = timerW + m_timeChangeButtonSize * 2;
                  if (timerH < m_timeChangeButtonSize * 2)
                  {
                     changeH = m_timeChangeButtonSize * 2;
                  }
                  else
                  {
                     changeH = timerH;
                  }
               }
               else
               {
                  changeH = m_timeChangeButtonSize * 2 + timerH;
                  changeW = timerW;
               }

               // A fit centres both rectangles in the space between the columns and below any top
               // row: with a 240x320 panel, y0 of 20 and no extras, the centre is (120, 170).
               if (totalH >= changeH && totalV >= changeW)
               {
                  // big enough to show timer in!
                  foundLayout = true;

                  int middleX = (panelW - rightColumn - leftColumn)/2 + leftColumn;
                  int middleY = y0 + topRow + (totalH/2);
                  m_digitsRect =
                        new Rectangle(
                           middleX - (timerW/2),
                           middleY - (timerH/2),
                           timerW, timerH);
                  m_timeChangeRect =
                        new Rectangle(
                           middleX - (changeW/2),
                           middleY - (changeH/2),
                           changeW, changeH);

                  // Without timeButtons no extra area is placed, and the bare digits layout is
                  // kept.
                  if (timeButtons > 0)
                  {
                     // The times area fills from y0 down to the adjust area, or from the left edge
                     // across to it; a right column puts the controls right of the adjust area and
                     // ends the search at once.
                     if (topRow > 0)
                     {
                        m_timesRect = new Rectangle(0, y0, panelW, m_timeChangeRect.y - y0);
                     }
                     else if (leftColumn > 0)
                     {
                        m_timesRect = new Rectangle(0, y0, m_timeChangeRect.x + 0, totalH);
                     }
                     if (rightColumn > 0)
                     {
                        int controlX = m_timeChangeRect.x + changeW;
                        m_controlRect = new Rectangle(controlX, y0, panelW - controlX, totalH);
                        foundLayout = true;
                        break;
                     }
                     // Otherwise the controls take the full width, from about the adjust area's
                     // bottom to the panel's bottom.
                     if (match > 1)
                     {
                        m_controlRect = new Rectangle(0, (changeH/2) + middleY,
                           panelW, panelH - (m_timeChangeRect.y + m_timeChangeRect.height
                           + m_advanceRect.height + m_adjustRect.height));
                        foundLayout = true;
                     }
                  }
                  // Any fit ends this loop, and foundLayout then ends the two outer loops.
                  break;
               }
            } // second
            if (foundLayout) break;
         } // first
         if (foundLayout) break;
      } // match

      // if still no fit
      // just go to 2 halves
      if (m_digitsRect == null)
      {
         // timer on top, rest below
         m_digitsRect = new Rectangle(0, y0, panelW, (panelH-y0)/2);
         // No adjust, times or control areas are placed, so paintCanvas builds none of those
         // buttons.
         Rectangle empty = EMPTY_RECT;
         m_timesRect = empty;
         m_controlRect = empty;
         m_timeChangeRect = empty;
      }
   } // computeLayout

   private void setMode(int type, int seconds)
   //=========================================
   {
      // Records the notice type. Only types with the 0x8000 bit arm a deadline, so 0x8080 with 5
      // expires 5000 ms from now; other types leave any old deadline in place.
      m_messageType = type;

      // message times out after the given seconds
      if ((m_messageType & 0x8000) != 0)
      {
         m_deadline = System.currentTimeMillis() + (seconds * 1000);
      }
   }

   public static String formatTime(int secs)
   //=======================================
   {
      // Splits the seconds into hours, minutes and seconds, and minutes stay unpadded when there
      // are no hours: 75 gives "1:15" and 3725 gives "1:02:05".
      int mins = secs/60;
      secs    = secs%60;

      int hours = mins/60;
      mins       = mins%60;

      return
            (hours==0?
                  (mins + ":" + padTwo( secs) )
               :(hours + ":" + (padTwo(mins)
               + ":" + padTwo(secs)) )
            );
   } // formatTime

   /**
    * @param   y0               top line to go under
    */
   private void layoutKeys(int y0)
   //=============================
   {
      // Places the control keys in one centred column and stores each key's top-left corner in
      // m_buttonPositions: volume keys first, then restart and skip when flag 8 allows, then pause
      // and, on touch screens, stop.
      int pauseRow = 2;
      boolean extraKeys = (m_displayFlags & 8) != 0;
      boolean touch = m_touchScreen;

      int y = y0 + 0;
      int width = m_w;

      int attempt = 0;
      int rowHeight = 0;
      while (attempt < 2)
      {
         // One row per key plus one spare row: 3 base rows, 1 more for stop on touch screens, and
         // 2 more for restart and skip. If a button does not fit its row, the extra keys are
         // dropped and the sizes are computed once more; that second result is used even if it
         // still does not fit.
         int rows = (extraKeys ? 2 : 0) + ((touch ? 1 : 0) + 3);
         rowHeight = (m_h - y) / (rows + 1);
         m_keyButtonHeight = Math.max(m_minButtonSize,
            m_defaultFont.getLineHeight() + m_margin * 1 * 2);
         m_keySpacing = rowHeight - m_keyButtonHeight;
         m_keyButtonWidth = width - m_keySpacing;
         int labelWidth = m_maxButtonWidth;
         // The width follows the widest control label, doubled for medium buttons, but never
         // exceeds the screen width less the row gap.
         m_keyButtonWidth = Math.min(m_mediumButton ? labelWidth << 1
            : Math.max(m_minButtonSize, labelWidth + m_margin * 1 * 2),
            m_w - m_keySpacing);
         if (m_keyButtonHeight <= rowHeight)
         {
            break;
         }
         attempt++;
         extraKeys = false;
      }

      int x0 = (m_w - m_keyButtonWidth) / 2 + 0;
      // The first row starts half a row plus half the gap below y: 300 px for 3 rows gives 75 px
      // rows, 40 px buttons leave a 35 px gap, and yBase is y + 55.
      int yBase = (m_keySpacing + rowHeight) / 2 + y;

      Integer kVU = new Integer(KEY_VOL_UP);
      m_buttonPositions.put(kVU, new Pair(width * 0 + x0, rowHeight * 0 + yBase));

      Integer kVD = new Integer(KEY_VOL_DOWN);
      m_buttonPositions.put(kVD, new Pair(width * 0 + x0, rowHeight * 1 + yBase));
      if (extraKeys)
      {
         Integer kReset = new Integer(KEY_RESTART);
         m_buttonPositions.put(kReset, new Pair(width * 0 + x0, rowHeight * 2 + yBase));

         Integer kFF = new Integer(KEY_SKIP);
         // With the extra keys, pause moves from row 2 to row 4; stop goes in the row after pause.
         pauseRow = 4;
         m_buttonPositions.put(kFF, new Pair(x0 + width * 0, rowHeight * 3 + yBase));
      }

      // pause/stop
      Integer kPause = new Integer(KEY_PAUSE);
      int stopRow = pauseRow + 1;
      m_buttonPositions.put(kPause, new Pair(width * 0 + x0, pauseRow * rowHeight + yBase));
      if (touch)
      {
         Integer kStop = new Integer(KEY_STOP);
         m_buttonPositions.put(kStop, new Pair(x0 + width * 0, rowHeight * stopRow + yBase));
      }
   }

   static private String padTwo(int value)
   //===================================
   {
      // 5 gives "05" and 42 gives "42"; values of 100 or more keep all their digits.
      return (value < 10? "0" : "") + Integer.toString(value);
   }

   private String formatEntry()
   //==========================
   {
      // Shows the typed digits as a time: padded with leading zeros to at least three, a colon
      // before the last two, and a second colon two places earlier once the text passes five
      // characters. "5" gives "0:05", "1234" gives "12:34" and "12345" gives "1:23:45".
      StringBuffer sb = new StringBuffer(m_timeEntered.toString());

      while (sb.length() < 3)
      {
         // min form is 0:00
         sb.insert(0, '0');
      }

      int insert = sb.length() - 2;
      sb.insert(insert, ':');

      // hours separator
      if (sb.length() > 5)
      {
         sb.insert(insert - 2, ':');
      }

      return sb.toString();
   } // formatEntry

   private void buildKeyLabel(int key)
   //=================================
   {
      // Builds the label for one key, stores it in m_keyLabels and widens m_maxButtonWidth if
      // needed. A key with no label here, or whose key name cannot be found on a non-touch screen,
      // gets no entry.
      String label;

      if (key == KEY_VOL_UP)
      {
         label = "Volume +";
      }
      else if (key == KEY_VOL_DOWN)
      {
         label = "Volume -";
      }
      else if (key == KEY_RESTART)
      {
         label = "Restart";
      }
      else if (key == KEY_SKIP)
      {
         label = "Skip";
      }
      else if (key == KEY_PAUSE)
      {
         label = "Pause";
      }
      else if (key == KEY_STOP)
      {
         label = "Stop";
      }
      else if (key == KEY_START)
      {
         label = "Start";
      }
      else if (key == KEY_GO)
      {
         label = "Go";
      }
      else if (key == KEY_SETTINGS)
      {
         label = "Settings";
      }
      else if (key == KEY_MINUTES_UP)
      {
         label = "+";
      }
      else if (key == KEY_MINUTES_DOWN)
      {
         label = "-";
      }
      else if (key == KEY_SECONDS_UP)
      {
         label = "+";
      }
      else if (key == KEY_SECONDS_DOWN)
      {
         label = "-";
      }
      else if (key == KEY_CLEAR)
      {
         label = "Clear";
      }
      else if (key == KEY_SHOW_TIMES)
      {
         label = LABEL_TIMES;
      }
      else
      {
         label = null;
      }

      // Without touch, the label is prefixed with the key to press. The adjust keys name the
      // volume keys, and a code mapped to a game action is replaced by the platform's code for
      // that action before its name is looked up. A name of a single space shows as "[Space]".
      if (label != null && !m_touchScreen)
      {
         // add the name of the key to press
         int keyCode;
         if (key == KEY_MINUTES_UP
            || key == KEY_SECONDS_UP)
         {
            keyCode = KEY_VOL_UP;
         }
         else if (key == KEY_MINUTES_DOWN
            || key == KEY_SECONDS_DOWN)
         {
            keyCode = KEY_VOL_DOWN;
         }
         else
         {
            keyCode = key;
         }
         String keyName = null;

         // Any failure in the lookup leaves keyName null, which drops the label and with it the
         // control button.
         try
         {
            try
            {
               int action = toGameAction(keyCode);
               if (action != 0)
               {
                  keyCode = toKeyCode(action);
               }
            }
            catch (IllegalArgumentException nothing)
            {
            }
            keyName = toKeyName(keyCode);
         }
         catch (Exception nothing)
         {
         }

         if (keyName == null) label = null;
         else label = "["
            + (keyName.equals(" ") ? "Space" : keyName)
            + "] "  + label;
      } // if recognise key

      if (label != null)
      {
         m_keyLabels.put(new Integer(key), label);

         // m_maxButtonWidth widest so far
         final int LABEL_LENGTH
         = cachedWidth(m_defaultFont, label);
         if (LABEL_LENGTH > m_maxButtonWidth)
         {
            m_maxButtonWidth = LABEL_LENGTH;
         }
      }
   }// buildKeyLabel

   private TextStyle chooseFont()
   //============================
   {
      // find which font would fit in button
      int height = m_h;
      // Finds the shortest button in m_buttons, starting from the canvas height, and returns the
      // first of large, medium, small and plain whose line height fits it; if none fits, plain is
      // returned. With no buttons the canvas height is the limit.
      for (int i = 0; i < m_buttons.size(); ++i)
      {
         int h = m_buttons.getArea(i).getHeight();
         if (h < height) height = h;
      }

      TextStyle font = m_plainFont;

      // find best fit
      TextStyle[] fonts =
      {  m_largeFont, m_mediumFont,
         m_smallFont, m_plainFont};
      for (int i = 0; i < fonts.length; ++i)
      {
         font = fonts[i];
         if (font.getLineHeight() <= height)
         {
            break;
         }
      }

      return font;
   } // chooseFont

   @Override
   protected final void paintCanvas(Graphics screen)
   //==============================================
   {
      // Paints the whole screen, or only the digits when the clip starts at the recorded digits
      // area. A full paint resets the view state if the layout is dirty and fills the background.
      // Only while the platform is running and not stopped does it draw the header, any message
      // and the current view under the timer's lock, building the view's buttons when m_buttons is
      // empty.
      long startTime = System.currentTimeMillis();
      try
      {
         // The reset goes back to the digits view with no pressed key and no pending adjustment;
         // -1 for m_layoutTop and m_layoutHeight makes layoutKeys run again.
         if (m_layoutDirty)
         {
            // rebuild state, labels and images
            m_layoutDirty = false;
            m_controlsShown = false;
            m_minutesMode = false;
            m_timesShown = false;
            m_screenMode = 0;
            m_buttonPositions = new Hashtable();
            m_keySpacing = 3;
            m_pressedKey = 0;
            m_layoutTop = -1;
            m_layoutHeight = -1;
            m_pendingAdjust = 0;
            // The touch layout is chosen if the platform reports touch, the device is a touch
            // device, or a pointer press has been seen; hasTouch applies the same test.
            boolean touch = super.hasTouch();
            if (!touch)
            {
               if (BaseCanvas.isTouchDevice())
               {
                  touch = true;
               }
               else if (m_touchDetected)
               {
                  touch = true;
               }
            }
            m_touchScreen = touch;
            m_buttons = new HitAreaList();
            m_buttonsDirty = true;
            // A timed message with both bits of 0x8080 survives the reset; any other notice is
            // cleared.
            if ((m_messageType & 0x8080) != 0x8080)
            {
               m_messageType = 0;
            }
            m_keyLabels = new Hashtable();
            m_timeEntered = new StringBuffer();
            buildKeyLabel(KEY_MINUTES_UP);
            buildKeyLabel(KEY_MINUTES_DOWN);
            buildKeyLabel(KEY_SECONDS_UP);
            buildKeyLabel(KEY_SECONDS_DOWN);
            buildKeyLabel(KEY_CLEAR);
            buildKeyLabel(KEY_SHOW_TIMES);
            if (m_touchScreen)
            {
               m_minus = BaseTimerScreen.getImage((Object) "/images/minus.png");
               m_minusSelected = BaseTimerScreen.getImage((Object) "/images/minusselected.png");
               m_plus = BaseTimerScreen.getImage((Object) "/images/plus.png");
               m_plusSelected = BaseTimerScreen.getImage((Object) "/images/plusselected.png");
               // The backdrop is static, so it is made only once, with edges of at least 7 px
               // passed to ExpandableImage.
               if (m_backdrop == null)
               {
                  BitmapImage back = BaseTimerScreen.getImage((Object) "/images/touchBack.png");
                  if (back != null)
                  {
                     int edgeW = Math.max(7, m_margin * 2);
                     int edgeH = Math.max(7, m_margin * 2);
                     m_backdrop = new ExpandableImage(back, edgeW, edgeH);
                  }
               }
            }
            // Reset after the adjust, clear and show-times labels are built, so only the labels
            // built below, those used in the control column, decide the widest width for
            // layoutKeys.
            m_maxButtonWidth = 0;
            buildKeyLabel(KEY_VOL_UP);
            buildKeyLabel(KEY_VOL_DOWN);
            buildKeyLabel(KEY_RESTART);
            buildKeyLabel(KEY_SKIP);
            buildKeyLabel(KEY_PAUSE);
            buildKeyLabel(KEY_STOP);
            buildKeyLabel(KEY_START);
         }

         int width = getCanvasWidth();
         int height = getCanvasHeight();
         m_w = width;
         m_h = height;
         // At most 2 px: a 150 px tall canvas gives 1 and one under 100 px gives 0.
         int margin = Math.min(2, m_h / 100);
         screen.setColor(m_background);
         screen.fillRect(0, 0, width, height);
         if (m_platform.isRunning() && !m_platform.isStopped())
         {
            if (m_digitRenderer == null)
            {
               m_digitRenderer = new SevenSegmentRenderer();
            }
            int headerY = margin + 0;
            int clipX = screen.getClipX();
            if (m_timer != null)
            {
               synchronized (m_timer)
               {
                  // A pending adjustment is applied under the lock before any drawing, so both the
                  // digits-only path and the full paint show the adjusted time.
                  if (m_pendingAdjust != 0)
                  {
                     m_timer.adjustInterval(m_pendingAdjust);
                     m_pendingAdjust = 0;
                  }
                  // only the digits need repainting
                  if (clipX > 0 && clipX == m_digitsArea[0])
                  {
                     // Taken when handleKey repainted only m_digitsArea, whose x is 2 px left of
                     // the digits and non-zero once recorded. The remaining time is redrawn 2 px
                     // inside the area's top and bottom, and the rest of this paint, timing
                     // included, is skipped.
                     String digits = formatTime(m_timer.getRemainingSeconds());
                     int[] area = m_digitsArea;
                     int digitsY = area[1] + 2;
                     int digitsH = area[3] - 4;
                     m_digitRenderer.drawString(screen, digits, digitsY, digitsH, -1);
                     return;
                  }
               }
            }
            if (m_timer != null)
            {
               synchronized (m_timer)
               {
                  // A paused timer forces the plain digits view.
                  boolean paused = m_timer.isPaused();
                  if (paused)
                  {
                     showScreenMode(0);
                  }
                  String rightText = "";
                  int clock = m_timer.getRunningSeconds();
                  // A negative running clock leaves the right side of the header empty.
                  if (clock >= 0)
                  {
                     rightText = formatTime(clock);
                  }
                  boolean completed = m_timer.hasStopped();
                  if (completed)
                  {
                     // A time taken outside 1 to 86400 seconds counts as no time, which is later
                     // shown as "Stopped".
                     int taken = m_timer.getFinishTime() - m_timer.getStartTime();
                     if (taken < 0 || taken > 86400)
                     {
                        taken = 0;
                     }
                     m_timeTakenString = "";
                     if (taken > 0)
                     {
                        m_timeTakenString = "Time taken " + formatTime(taken);
                     }
                  }
                  int interval = m_timer.getIndex();
                  int intervals = m_timer.getEntryCount();
                  int remaining = m_timer.getRemainingSeconds();
                  int warning = m_timer.computePhase(false);
                  int countdown = 0;
                  // Countdown digits show the phase plus one before the first interval, or the
                  // remaining seconds once they are within the warning value. Above the timer's
                  // level nothing is counted, and while counting the label shows the next
                  // description. For remaining 3, warning 5 and level 5, the countdown shows 3.
                  if (interval < 0)
                  {
                     countdown = m_timer.getPhase() + 1;
                  }
                  else if (remaining <= warning)
                  {
                     countdown = remaining;
                  }
                  String label = m_timer.getCurrentDescription();
                  int maxCountdown = m_timer.getLevel();
                  if (countdown > maxCountdown)
                  {
                     countdown = 0;
                  }
                  else if (countdown > 0)
                  {
                     label = m_timer.getNextDescription();
                  }
                  int elapsed = m_timer.getElapsedSeconds();
                  int total = elapsed + remaining;
                  boolean showElapsed = (m_displayFlags & 1) != 0;
                  boolean showRemaining = (m_displayFlags & 2) != 0;
                  boolean longFormat = (m_displayFlags & 4) != 0;
                  // While the timer is being set up, only the remaining time is shown.
                  if (m_timer.isActive())
                  {
                     showRemaining = true;
                     showElapsed = false;
                  }
                  // Two-digit text cannot hold 100 seconds, so totals of 100 or more use the
                  // longer form: a total of 90 shows "90" and 120 shows "2:00".
                  if (total >= 100)
                  {
                     longFormat = true;
                  }
                  String elapsedText;
                  // Values that are not shown become blanks of 5 or 2 characters, so the layout
                  // width does not jump.
                  if (longFormat)
                  {
                     elapsedText = "     ";
                  }
                  else
                  {
                     elapsedText = "  ";
                  }
                  if (showElapsed && elapsed >= 0)
                  {
                     elapsedText = longFormat ? formatTime(elapsed) : padTwo(elapsed);
                  }
                  String remainingText;
                  if (longFormat)
                  {
                     remainingText = "     ";
                  }
                  else
                  {
                     remainingText = "  ";
                  }
                  if (showRemaining && remaining >= 0)
                  {
                     // Typed digits are dropped once setup ends; while they exist they are shown
                     // in place of the time.
                     if (m_timeEntered.length() != 0 && !m_timer.isActive())
                     {
                        m_timeEntered.setLength(0);
                     }
                     if (m_timeEntered.length() != 0)
                     {
                        remainingText = formatEntry();
                     }
                     else if (longFormat)
                     {
                        remainingText = formatTime(remaining);
                     }
                     else
                     {
                        remainingText = padTwo(remaining);
                     }
                  }
                  String mainText;
                  if (showElapsed)
                  {
                     mainText = elapsedText;
                  }
                  else
                  {
                     mainText = remainingText;
                  }

                  // pad both texts to the same length
                  int lengthDiff = remainingText.length() - elapsedText.length();
                  if (lengthDiff != 0)
                  {
                     String pad = "";
                     for (int i = 0; i < Math.abs(lengthDiff); i++)
                     {
                        pad = " " + pad;
                     }
                     if (lengthDiff > 0)
                     {
                        elapsedText = pad + elapsedText;
                     }
                     if (lengthDiff < 0)
                     {
                        remainingText = pad + remainingText;
                     }
                  }
                  // After padding both texts have the longer length, which is used as the digit
                  // count: "1:05" and "12:30" both count 5.
                  int digitCount = elapsedText.length();
                  String status;
                  if (paused)
                  {
                     status = "PAUSED";
                  }
                  else
                  {
                     status = "";
                  }
                  String notice;
                  // Volume notices read the platform's volume at paint time; 0x8001 and 0x8002
                  // show the back and skip notices that handleKey sets.
                  if ((m_messageType & 0x8001) == 0x8001)
                  {
                     notice = "Back";
                  }
                  else if ((m_messageType & 0x8002) == 0x8002)
                  {
                     notice = "Skip";
                  }
                  else if ((m_messageType & 0x8004) == 0x8004)
                  {
                     notice = "Audio Level " + (int) m_platform.getVolume();
                  }
                  else if ((m_messageType & 0x8008) == 0x8008)
                  {
                     notice = "Audio Level " + (int) m_platform.getVolume();
                  }
                  else
                  {
                     notice = "";
                  }
                  String message;
                  if ((m_messageType & 0x8080) == 0x8080)
                  {
                     message = m_message;
                  }
                  else
                  {
                     message = null;
                  }
                  long now = System.currentTimeMillis();
                  // While a deadline is set, each paint sets pendingRefresh on the platform; once
                  // the deadline passes, this same paint clears the message, screen mode and
                  // notice.
                  if (m_deadline != 0L)
                  {
                     if (m_deadline - now <= 0L)
                     {
                        message = null;
                        showScreenMode(0);
                        m_messageType = 0;
                        m_deadline = 0L;
                     }
                     m_platform.pendingRefresh = true;
                  }

                  // header bar
                  TextStyle headerFont = m_headerFont;
                  screen.setFont(headerFont);
                  int lineHeight = headerFont.getLineHeight();
                  // The header is one line plus the margin plus 1 px high; its bar and rule are
                  // drawn even when a message covers the middle.
                  int headerHeight = margin + lineHeight + 1;
                  screen.setColor(-2236929);
                  screen.fillRect(0, 0, m_w, headerHeight);
                  screen.setColor(-16777114);
                  screen.drawLine(headerHeight, m_w, headerHeight);

                  // With no other message, a finished timer shows its name, the interval count
                  // when it is not one, and the time taken or "Stopped".
                  if (message == null && completed)
                  {
                     int count = m_timer.getEntryCount();
                     if (m_timeTakenString.length() == 0)
                     {
                        m_timeTakenString = "Stopped";
                     }
                     message = m_timer.getName() + "\n"
                        + (count == 1 ? "" : "Intervals " + count + "\n") + m_timeTakenString;
                  }
                  if (message != null)
                  {
                     int background = m_background;
                     int textColor = -16777114;
                     // On even seconds a completed timer switches to colour 102 with text in the
                     // background colour; 102 has a zero top byte, so paintLines draws its box and
                     // the message flashes every other second.
                     int seconds = (int) (now / 1000L);
                     // flash when completed
                     if (completed && seconds % 2 == 0)
                     {
                        background = 102;
                        textColor = m_background;
                     }
                     // Message lines wrap to the width less the margins and the GAP padding, and
                     // are centred on the screen.
                     Vector lines = wrapText(headerFont, message, m_w - (margin * 2 + GAP * 2));
                     paintLines(screen, headerFont, m_w / 2, m_h / 2, background, textColor, lines);
                  }
                  else
                  {
                     // ringSize stays -1 unless the progress ring is drawn; the digits view uses
                     // it to fit inside the ring.
                     int ringSize = -1;
                     StringBuffer buffer = new StringBuffer(5);
                     // The left header text is the cycle count when the timer repeats, then either
                     // the total time for a single interval or the position as current / count
                     // with single digits padded. Interval index 2 of 5 gives "3 / 5", and of 12
                     // gives "3 /12".
                     if (m_timer.getRepeats() != 1)
                     {
                        int cycle = m_timer.getCount();
                        buffer.append("" + cycle);
                     }
                     if (intervals < 2)
                     {
                        if (remaining != 0 && !showRemaining && total > 0)
                        {
                           buffer.append(longFormat ? formatTime(total) : padTwo(total));
                        }
                     }
                     else
                     {
                        if (buffer.length() > 0)
                        {
                           buffer.append("  ");
                        }
                        buffer.append(interval + 1);
                        if (interval + 1 < 10)
                        {
                           buffer.append(" ");
                        }
                        buffer.append("/");
                        if (intervals < 10)
                        {
                           buffer.append(" ");
                        }
                        buffer.append(intervals);
                     }
                     // Status priority: "PAUSED", then "Starting", "Ready" during setup,
                     // "Completed", and only then the counter built above.
                     if (status.length() <= 0)
                     {
                        if (interval < 0)
                        {
                           status = "Starting";
                        }
                        else if (m_timer.isActive())
                        {
                           status = "Ready";
                        }
                        else if (completed)
                        {
                           status = "Completed";
                        }
                        else
                        {
                           status = "";
                        }
                     }
                     if (status.length() <= 0)
                     {
                        status = buffer.toString();
                     }
                     // A notice replaces the running clock on the right side of the header.
                     if (notice.length() > 0)
                     {
                        rightText = notice;
                     }
                     if (total > 0 && elapsed >= 0 && remaining >= 0)
                     {
                        // The bar fills the header between the status and right texts, each given
                        // at least the width of "99999" plus 5 px. The fill is (barW - 5) *
                        // elapsed / total: 25 px for a 105 px bar at 30 of 120 seconds.
                        if (longFormat)
                        {
                           // progress bar in the header
                           if (notice.length() <= 0 && remaining != 0)
                           {
                              int minW = cachedWidth(headerFont, "99999");
                              int left = Math.max(minW, cachedWidth(headerFont, status)) + 5;
                              int right = Math.max(minW, cachedWidth(headerFont, rightText)) + 5;
                              int barW = m_w - left - right;
                              int barY = headerHeight / 6;
                              int barH = barY * 4;
                              screen.setColor(m_background);
                              screen.fillRect(left, barY, barW, barH);
                              screen.setColor(-16777114);
                              screen.strokeRect(left, barY, barW, barH);
                              int done = (barW - 5) * elapsed / total;
                              screen.setColor(3355647);
                              screen.fillRect(left + 3, barY + 3, done, barH - 5);
                           }
                        }
                        else
                        {
                           // progress ring round the digits
                           int cx = m_w / 2;
                           // The ring spans 95% of the shorter side, arcs start from 90 and sweep
                           // by negative angles, and each arc stops gap degrees short of the next.
                           // For total 60, elapsed 15 and level 10 with a warning: done 90, step 6
                           // and warning at 300, so the arcs are done 88, current step 4, waiting
                           // 202 and warning 58 degrees.
                           int cy = m_h / 2;
                           int diameter = Math.min(m_w, m_h) * 95 / 100;
                           int doneAngle = elapsed * 360 / total;
                           int stepAngle = 360 / total;
                           int warnAngle = 361;
                           if (warning > 0)
                           {
                              warnAngle = (total - maxCountdown) * 360 / total;
                           }
                           int radius = diameter / 2;
                           int nextAngle = doneAngle + stepAngle;
                           int gap;
                           if (stepAngle < 3)
                           {
                              gap = 1;
                           }
                           else
                           {
                              gap = 2;
                           }
                           int doneArc = doneAngle - gap;
                           int waitArc = warnAngle - nextAngle - gap;
                           int warnArc = 360 - warnAngle - gap;
                           int stepArc = stepAngle - gap;
                           int lateArc;
                           int stepColor;
                           int warnStart;
                           // Once the current step passes the warning angle, the done arc stops
                           // there, the late arc covers the rest of the done part, and the warning
                           // arc starts after the current step. At elapsed 52 in the same example
                           // the arcs are done 298, late 10 and warning 40 degrees.
                           if (nextAngle > warnAngle)
                           {
                              lateArc = doneAngle - warnAngle - gap;
                              stepColor = 16751001;
                              warnArc = 360 - nextAngle - gap;
                              doneArc = warnAngle - gap;
                              warnStart = nextAngle;
                           }
                           else
                           {
                              lateArc = 0;
                              stepColor = 10066431;
                              warnStart = warnAngle;
                           }
                           // A disc 2 px larger than the ring first clears old arcs; a background
                           // disc of the radius less 10 then hollows the centre, leaving a 10 px
                           // band.
                           int outer = radius + 2;
                           screen.setColor(m_background);
                           screen.fillArc(cx - outer, cy - outer, outer << 1, outer << 1, 0, 360);
                           if (doneArc > 0)
                           {
                              screen.setColor(3355647);
                              screen.fillArc(cx - radius, cy - radius, diameter, diameter, 90, -doneArc);
                           }
                           if (waitArc > 0)
                           {
                              screen.setColor(14540287);
                              screen.fillArc(cx - radius, cy - radius, diameter, diameter, 90 - nextAngle, -waitArc);
                           }
                           if (lateArc > 0)
                           {
                              screen.setColor(16724787);
                              screen.fillArc(cx - radius, cy - radius, diameter, diameter, 90 - warnAngle, -lateArc);
                           }
                           if (warnArc > 0)
                           {
                              screen.setColor(16768477);
                              screen.fillArc(cx - radius, cy - radius, diameter, diameter, 90 - warnStart, -warnArc);
                           }
                           if (stepArc > 0)
                           {
                              screen.setColor(stepColor);
                              screen.fillArc(cx - radius, cy - radius, diameter, diameter, 90 - doneAngle, -stepArc);
                           }
                           screen.setColor(m_background);
                           ringSize = radius - 10;
                           screen.fillArc(cx - ringSize, cy - ringSize, ringSize << 1, ringSize << 1, 0, 360);
                        }
                     }
                     screen.setColor(-16777114);
                     drawLabel(screen, status, margin, headerY, -16777114);
                     int rightWidth = cachedWidth(headerFont, rightText);
                     drawLabel(screen, rightText, m_w - margin - rightWidth, headerY, -16777114);
                     int belowHeader = headerY + lineHeight;
                     // Content starts below the header line, 2 px lower in long format to clear
                     // the bar, plus the margin.
                     int y = (longFormat ? belowHeader + 2 : belowHeader) + margin;
                     boolean setup = m_timer.isActive();
                     // m_buttonsDirty is used up here: the list and the backdrop are emptied once,
                     // and each view below rebuilds its buttons because the list is empty.
                     if (m_buttonsDirty)
                     {
                        m_buttons.setSize(0);
                        if (m_backdrop != null)
                        {
                           m_backdrop.clear();
                        }
                        m_buttonsDirty = false;
                     }
                     // Control keys appear when the controls are shown outside setup. Their
                     // positions are recomputed only when the top or the height changes, a paused
                     // timer offers only pause and stop, and keys without a label get no button.
                     if (m_controlsShown && !setup)
                     {
                        // control keys
                        if (m_buttons.isEmpty())
                        {
                           if (y != m_layoutTop || m_h != m_layoutHeight)
                           {
                              m_layoutTop = y;
                              m_layoutHeight = m_h;
                              layoutKeys(y);
                           }
                           Enumeration keys = m_buttonPositions.keys();
                           while (keys.hasMoreElements())
                           {
                              Integer integer = (Integer) keys.nextElement();
                              int key = integer.intValue();
                              if (m_timer.isPaused() && key != KEY_PAUSE && key != KEY_STOP)
                              {
                                 continue;
                              }
                              Pair position = (Pair) m_buttonPositions.get(integer);
                              int px = position.first;
                              int py = position.second;
                              String keyLabel = (String) m_keyLabels.get(new Integer(key));
                              if (keyLabel != null)
                              {
                                 HitArea area = new HitArea(keyLabel, key, px, py, m_keyButtonWidth, m_keyButtonHeight);
                                 m_buttons.addArea(area);
                              }
                           }
                        }
                        paintButtons(screen, chooseFont());
                     }
                     else if (m_controlsShown && m_timesShown)
                     {
                        // list of times
                        TimerSettings times = m_timer.getSettings();
                        // The full times grid fills the area below the header, inset by 2 px.
                        TextStyle font = m_defaultFont;
                        if (m_buttons.isEmpty())
                        {
                           layoutDigitButtons(new Rectangle(2, y, m_w - 4, m_h - y - 2), font, times);
                        }
                        paintButtons(screen, font);
                     }
                     else
                     {
                        // timer digits
                        if (m_buttons.isEmpty())
                        {
                           // The layout is recomputed only when the button list is empty, so a
                           // change in digit count takes effect only after m_buttonsDirty is set.
                           computeLayout(y, digitCount);
                        }
                        // m_h is reduced here by the tray heights for the rest of this paint; the
                        // next paint resets it from the canvas.
                        m_h -= m_advanceRect.height + m_adjustRect.height;
                        TextStyle labelFont = m_headerFont;
                        // Labels over 40 characters, and any label during a countdown, use the
                        // plain style.
                        if (label.length() > 40)
                        {
                           labelFont = m_plainFont;
                        }
                        if (countdown > 0)
                        {
                           labelFont = m_plainFont;
                        }
                        Vector labelLines;
                        int halfLabel;
                        int labelSpace;
                        if (label.length() > 0)
                        {
                           labelLines = wrapText(labelFont, label, m_w - margin * 2);
                           // halfLabel uses the header line height whatever style the label gets;
                           // the label space is at least one line plus 2 px.
                           halfLabel = labelLines.size() * lineHeight / 2;
                           labelSpace = Math.max(lineHeight + 2, halfLabel * 2);
                        }
                        else
                        {
                           labelLines = null;
                           halfLabel = 0;
                           labelSpace = 0;
                        }
                        // Highlight 1 marks minutes and 2 marks seconds, only while the controls
                        // are up during setup and no digits are typed; -1 turns it off.
                        int editMode = m_controlsShown && setup && m_timeEntered.length() == 0
                           ? m_minutesMode ? 1 : 2 : -1;
                        m_digitRenderer.setHighlight(editMode);
                        screen.setColor(-16777114);
                        int holdHeight = m_h - y - labelSpace - margin * 2;
                        // The countdown view draws "Get Ready" at the top and the count in the
                        // remaining height. Inside a ring the count box is limited to 1.5 times
                        // ringSize and centred, so ringSize 100 gives a 150 px box.
                        if (countdown > 0)
                        {
                           TextStyle readyFont = m_headerFont;
                           Vector readyLines = wrapText(readyFont, "Get Ready", m_w - (margin * 2 + GAP * 2));
                           int halfReady = readyLines.size() * lineHeight / 2;
                           int readyY = y + halfReady;
                           paintLines(screen, readyFont, m_w / 2, readyY, m_labelBackground, -16777114, readyLines);
                           int digitsTop = readyY + halfReady;
                           int digitsHeight = holdHeight - halfReady * 2;
                           String countText = "" + countdown;
                           y = digitsTop + digitsHeight;
                           int boxHeight;
                           if (ringSize != -1 && (boxHeight = ringSize * 3 / 4 << 1) < digitsHeight)
                           {
                              digitsTop += (digitsHeight - boxHeight) / 2;
                           }
                           else
                           {
                              boxHeight = digitsHeight;
                           }
                           m_digitRenderer.measureAndDraw(screen, countText, m_w / 2, digitsTop, m_w, boxHeight, m_background);
                        }
                        else if (interval >= 0)
                        {
                           // When both elapsed and remaining are shown, the two rows share the
                           // height; with more than two digits, a background box reaching 3 px
                           // beyond the measured digits on each side is cleared first.
                           int rowHeight = holdHeight / 2 - 1;
                           if (digitCount > 2)
                           {
                              y += 2;
                              int boxX = m_digitRenderer.measure(m_w / 2, m_w, rowHeight, digitCount)[0] + m_w / 2 - 3;
                              int boxW = m_w - (boxX << 1);
                              screen.setColor(m_background);
                              screen.fillRect(boxX + 1, y - 3 + 1, boxW - 1, holdHeight + 5 - 1);
                           }
                           if (ringSize == -1)
                           {
                              if (showElapsed && showRemaining)
                              {
                                 m_digitRenderer.measureAndDraw(screen, elapsedText, m_w / 2, y, m_w, rowHeight, -1);
                                 int secondRow = y + (rowHeight + 1);
                                 m_digitRenderer.measureAndDraw(screen, remainingText, m_w / 2, secondRow, m_w, rowHeight, -1);
                                 y = rowHeight + 1 + secondRow;
                              }
                              else
                              {
                                 // When setting up on a touch screen, the digits go into
                                 // m_digitsRect and their area, 2 px larger on each side, is
                                 // recorded for the digits-only repaint. The adjust, times and
                                 // control buttons are built only when the list is empty.
                                 if (setup && m_touchScreen)
                                 {
                                    int centreX = m_digitsRect.x + m_digitsRect.width / 2;
                                    int centreY = m_digitsRect.y + m_digitsRect.height / 2;
                                    m_digitRenderer.measureAndDraw(screen, mainText, centreX, m_digitsRect.y,
                                       m_digitsRect.width, m_digitsRect.height, -1);
                                    m_digitsArea[0] = m_digitsRect.x - 2;
                                    m_digitsArea[1] = m_digitsRect.y - 2;
                                    m_digitsArea[2] = m_digitsRect.width + 4;
                                    m_digitsArea[3] = m_digitsRect.height + 4;
                                    if (m_buttons.isEmpty())
                                    {
                                       if (m_timeChangeRect != EMPTY_RECT)
                                       {
                                          // time change buttons
                                          int buttonW = m_timeChangeButtonSize;
                                          int buttonH = m_timeChangeButtonSize;
                                          boolean secondsButtons;
                                          boolean minutesButtons;
                                          if (m_touchScreen)
                                          {
                                             secondsButtons = true;
                                             minutesButtons = true;
                                          }
                                          else
                                          {
                                             if (digitCount <= 2)
                                             {
                                                m_minutesMode = false;
                                             }
                                             minutesButtons = m_minutesMode;
                                             secondsButtons = !minutesButtons;
                                          }
                                          int secondsX;
                                          int upY;
                                          int downY;
                                          // Beside the digits, the seconds buttons sit at the
                                          // right edge, with up ending 3 px above the centre line
                                          // and down starting 3 px below it; above and below the
                                          // digits, up takes the top edge and down the bottom
                                          // edge.
                                          if (m_horizontalChange)
                                          {
                                             secondsX = m_timeChangeRect.x + m_timeChangeRect.width - buttonW;
                                             upY = centreY - buttonH - 3;
                                             downY = centreY + 3;
                                          }
                                          else
                                          {
                                             upY = m_timeChangeRect.y;
                                             downY = m_timeChangeRect.y + m_timeChangeRect.height - buttonH;
                                             secondsX = m_timeChangeRect.x;
                                          }
                                          // With more than two digits, minutes buttons are added
                                          // too: at the left edge beside the digits, or centred at
                                          // a quarter of the width with the seconds buttons at
                                          // three quarters when stacked.
                                          if (digitCount > 2)
                                          {
                                             int minutesX;
                                             if (m_horizontalChange)
                                             {
                                                minutesX = m_timeChangeRect.x;
                                             }
                                             else
                                             {
                                                minutesX = m_timeChangeRect.x + m_timeChangeRect.width * 1 / 4 - buttonW / 2;
                                                secondsX = m_timeChangeRect.x + m_timeChangeRect.width * 3 / 4 - buttonW / 2;
                                             }
                                             if (minutesButtons)
                                             {
                                                String upLabel = (String) m_keyLabels.get(new Integer(KEY_MINUTES_UP));
                                                m_buttons.addArea(new HitArea(upLabel, KEY_MINUTES_UP, minutesX + 0, upY + 0, buttonW, buttonH));
                                                String downLabel = (String) m_keyLabels.get(new Integer(KEY_MINUTES_DOWN));
                                                m_buttons.addArea(new HitArea(downLabel, KEY_MINUTES_DOWN, minutesX + 0, downY + 0, buttonW, buttonH));
                                             }
                                          }
                                          else
                                          {
                                             m_minutesMode = false;
                                          }
                                          if (secondsButtons)
                                          {
                                             String upLabel = (String) m_keyLabels.get(new Integer(KEY_SECONDS_UP));
                                             m_buttons.addArea(new HitArea(upLabel, KEY_SECONDS_UP, secondsX + 0, upY + 0, buttonW, buttonH));
                                             String downLabel = (String) m_keyLabels.get(new Integer(KEY_SECONDS_DOWN));
                                             m_buttons.addArea(new HitArea(downLabel, KEY_SECONDS_DOWN, secondsX + 0, downY + 0, buttonW, buttonH));
                                          }
                                       }
                                       int timesCount = 0;
                                       TimerSettings times = m_timer.getSettings();
                                       // The times grid, if placed, is built first, because its
                                       // count decides the control keys.
                                       if (m_timesRect != EMPTY_RECT)
                                       {
                                          timesCount = layoutDigitButtons(m_timesRect, m_defaultFont, times);
                                       }
                                       if (m_controlRect != EMPTY_RECT)
                                       {
                                          // Controls run in a row when the area is wider than
                                          // tall. With time left they are clear and start, plus
                                          // show-times when no time buttons were placed; with no
                                          // time left, a grid of times fills the control area
                                          // instead, if none was placed already.
                                          boolean horizontal = m_controlRect.width > m_controlRect.height;
                                          int[] controlKeys = null;
                                          if (m_timer.getRemainingSeconds() != 0)
                                          {
                                             if (timesCount == 0)
                                             {
                                                controlKeys = new int[]{KEY_SHOW_TIMES, KEY_CLEAR, KEY_START};
                                             }
                                             else
                                             {
                                                controlKeys = new int[]{KEY_CLEAR, KEY_START};
                                             }
                                          }
                                          if (controlKeys != null)
                                          {
                                             createButtons(controlKeys, m_defaultFont, m_controlRect.x,
                                                m_controlRect.y, m_controlRect.width, m_controlRect.height, horizontal);
                                          }
                                          else if (timesCount == 0)
                                          {
                                             layoutDigitButtons(m_controlRect, m_defaultFont, times);
                                          }
                                       }
                                    }
                                 }
                                 else
                                 {
                                    // All other cases draw one centred line of digits across the
                                    // full width and the hold height.
                                    int centreX = m_w / 2;
                                    int fullWidth = m_w;
                                    m_digitRenderer.measureAndDraw(screen, mainText, centreX, y, fullWidth, holdHeight, -1);
                                 }
                                 y += holdHeight;
                              }
                           }
                           else
                           {
                              // Inside the ring the renderer draws one or two lines centred on the
                              // screen, sized by ringSize.
                              String[] texts = showElapsed && showRemaining
                                 ? new String[]{elapsedText, remainingText} : new String[]{mainText};
                              m_digitRenderer.drawLines(screen, texts, m_w / 2, m_h / 2, ringSize);
                              y += holdHeight;
                           }
                        }
                        // The label goes under whatever was drawn, centred on its own height.
                        int labelY = y + margin;
                        if (labelLines != null)
                        {
                           paintLines(screen, labelFont, m_w / 2, labelY + halfLabel, m_labelBackground, -16777114, labelLines);
                        }
                        paintButtons(screen, chooseFont());
                     }
                  }
               }
            }
            // Only paints up to one second count towards m_maxPaintTime; the digits-only path
            // returns before this point.
            int took = (int) (System.currentTimeMillis() - startTime);
            if (took > m_maxPaintTime && took <= 1000)
            {
               m_maxPaintTime = took;
            }
         }
      }
      catch (Exception e)
      {
      }
      catch (Error e)
      {
      }
   }

   public final void setTimer(IntervalTimer timer)
   //=============================================
   {
      // A new timer forces a full layout reset and returns to the digits view; setting the same
      // timer again does nothing.
      if (timer != m_timer)
      {
         m_timer = timer;
         m_layoutDirty = true;
         requestRepaint();
         showScreenMode(0);
      }
   }

   public final void setIgnoredKeys(Vector ignoredKeys)
   //==================================================
   {
      // The vector is kept as given; the handlers test each key code, as an Integer, against it.
      m_ignoredKeys = ignoredKeys;
   }

   @Override
   protected final void onPointerPressed(int x, int y)
   //=================================================
   {
      // The first press on a non-touch layout sets the static flag, so this and every later layout
      // switch to touch; the shown code never clears the flag.
      if (!m_touchScreen && !m_touchDetected)
      {
         // switch to touch layout
         m_touchDetected = true;
         m_layoutDirty = true;
         requestRepaint();
      }
      // If an earlier press is still active, the repeater is stopped before the new key is
      // handled.
      if (m_pressedKey != 0)
      {
         m_keyRepeater.stop();
      }
      // A press outside every button sends Integer.MIN_VALUE, which onKeyPressed passes straight
      // to handleKey, where it can toggle the control keys.
      Integer integer = m_buttons.findArea(x, y);
      int key = Integer.MIN_VALUE;
      if (integer != null)
      {
         key = integer.intValue();
      }
      m_pressedKey = key;
      onKeyPressed(key);
   }

   public final void showMessage(String message)
   //===========================================
   {
      // The message is shown for 5 s: mode 0x8080 both selects m_message and arms the deadline.
      m_message = message;
      setMode(0x8080, 5);
      requestRepaint();
   }

   @Override
   protected final void onSizeChanged()
   //==================================
   {
      // A new size rebuilds the whole layout at the next paint.
      m_layoutDirty = true;
      requestRepaint();
      requestRepaint();
   }

   @Override
   protected final void onPointerReleased(int x, int y)
   //==================================================
   {
      // Release stops the repeater unless the key under the pointer is ignored; the key is the one
      // where the pointer lifts, not where it went down.
      Integer integer = m_buttons.findArea(x, y);
      int key = integer != null ? integer.intValue() : Integer.MIN_VALUE;
      BaseTimerScreen.touch();
      if (!m_ignoredKeys.contains(new Integer(key)))
      {
         m_keyRepeater.stop();
      }
   }

   @Override
   protected final void onKeyPressed(int key)
   //========================================
   {
      BaseTimerScreen.touch();
      if (!m_ignoredKeys.contains(new Integer(key)))
      {
         // Codes from 1 to 32511, which include the adjust keys, pause and stop, are handed to the
         // repeater; zero, negative codes and codes from 32512 up go straight to handleKey.
         if (key < 32512 && key > 0)
         {
            // ordinary key, may repeat
            m_pressedKey = key;
            m_keyRepeater.start(key);
         }
         else
         {
            handleKey(key);
         }
      }
   }

   @Override
   protected final void onKeyReleased(int key)
   //=========================================
   {
      BaseTimerScreen.touch();
      if (!m_ignoredKeys.contains(new Integer(key)))
      {
         m_keyRepeater.stop();
      }
   }

   public final void setDisplayFlags(int flags)
   //==========================================
   {
      // No relayout is requested, so the new flags show at the next paint, whatever triggers it.
      m_displayFlags = flags;
   }

   protected final void showScreenMode(int type)
   //===========================================
   {
      // Mode 0 hides the controls and the times view and clears any notice; any other mode shows
      // the controls. Mode 1 also arms a 0x8010 notice for 30 s when the controls were hidden, or
      // 2 s when they were up, so paint hides them again when it expires. Changing mode marks the
      // buttons for rebuilding.
      if (m_buttons == null)
      {
         m_buttons = new HitAreaList();
         m_buttonsDirty = true;
      }
      if (m_screenMode != type)
      {
         m_buttonsDirty = true;
      }
      if (type != 0)
      {
         if (type == 1)
         {
            setMode(0x8010, !m_controlsShown ? 30 : 2);
         }
         m_controlsShown = true;
      }
      else
      {
         m_timesShown = false;
         m_controlsShown = false;
         m_messageType = 0;
         m_deadline = 0L;
         m_message = null;
      }
      m_screenMode = type;
   }

   /**
    * runs action for key pressed,
    * common to touch-screen presses and key presses
    * @param key key pressed
    */
   protected final void handleKey(int key)
   //=====================================
   {
      // A locked platform only gets a 2 s notice, and key 0 is ignored. Any other key goes through
      // typed-digit entry during setup, then the mapping of game actions to internal codes, then
      // one action chosen by timer state, ending in a full or digits-only repaint as needed.
      if (m_platform.isLocked())
      {
         m_message = "Screen locked.\nPress Unlock";
         setMode(0x8080, 2);
         requestRepaint();
      }
      else if (key != 0)
      {
         boolean repaint = false;
         boolean changed = false;
         int code;
         // upper case letters
         if (key >= 97 && key <= 122)
         {
            // Lower-case letters are turned into upper case before the game-action lookup; the
            // original key is still used for the KEY_SETTINGS, KEY_GO, KEY_CLOSE, KEY_PAUSE and
            // time-button tests.
            code = key - 32;
         }
         else
         {
            code = key;
         }
         int action = 0;
         try
         {
            action = toGameAction(code);
         }
         catch (IllegalArgumentException e)
         {
         }
         if (m_timer.isActive())
         {
            boolean handled = false;
            int length = m_timeEntered.length();
            // While digits are being typed, a code of zero or less, such as a tap on no button, is
            // dropped unless its action is 65537.
            if (length > 0 && code <= 0 && action != 65537)
            {
               code = 0;
            }
            else
            {
               // Codes 7 to 16 are read as digits 0 to 9. Only the last five digits are kept and
               // leading zeros are stripped, so typing only zeros clears the timer's interval.
               int digit = code - 7;
               if (digit >= 0 && digit <= 9)
               {
                  // digit typed
                  m_timeEntered.append((char) (digit + 48));
                  if (m_timeEntered.length() > 5)
                  {
                     m_timeEntered.deleteCharAt(0);
                  }
                  while (m_timeEntered.length() > 0 && m_timeEntered.charAt(0) == '0')
                  {
                     m_timeEntered.deleteCharAt(0);
                  }
                  if (m_timeEntered.length() == 0)
                  {
                     m_timer.adjustInterval(Integer.MIN_VALUE);
                     m_timeEntered.setLength(0);
                     m_buttonsDirty = true;
                     requestRepaint();
                  }
                  handled = true;
                  code = 0;
               }
               else if (code == 18)
               {
                  // delete last digit
                  if (length > 0)
                  {
                     // Code 18 removes the last typed digit; any other key while digits exist
                     // drops them all and is then handled as usual.
                     length--;
                     m_timeEntered.setLength(length);
                     handled = true;
                     code = 0;
                  }
               }
               else if (length != 0)
               {
                  m_timeEntered.setLength(0);
               }
               if (handled)
               {
                  // digits typed as h:mm:ss, 60+ carries over
                  int entered = m_timeEntered.length();
                  // Digits are read right to left as seconds, minutes and hours, and a tens digit
                  // of 6 to 9 carries a minute or an hour: "90" is 1:30 and "12345" is 1:23:45, or
                  // 5025 seconds. The difference from the remaining time becomes the pending
                  // adjustment.
                  int hours = 0;
                  int mins = 0;
                  int secs = 0;
                  for (int pos = 0; pos < entered; pos++)
                  {
                     int value = m_timeEntered.charAt(entered - 1 - pos) - 48;
                     if (pos == 0)
                     {
                        secs += value;
                     }
                     else if (pos == 1)
                     {
                        if (value < 6)
                        {
                           secs += value * 10;
                        }
                        else
                        {
                           secs += (value - 6) * 10;
                           mins++;
                        }
                     }
                     else if (pos == 2)
                     {
                        mins += value;
                     }
                     else if (pos == 3)
                     {
                        if (value < 6)
                        {
                           mins += value * 10;
                        }
                        else
                        {
                           mins += (value - 6) * 10;
                           hours++;
                        }
                     }
                     else
                     {
                        for (int i = 0; i < pos - 4; i++)
                        {
                           value *= 10;
                        }
                        hours += value;
                     }
                  }
                  m_pendingAdjust = hours * 3600 + mins * 60 + secs - m_timer.getRemainingSeconds();
               }
            }
            // changed is true while digits are typed, so the digit-width check below runs.
            changed = m_timeEntered.length() > 0;
         }
         if (code != 0)
         {
            // Game actions map to the same codes the hardware keys use, and the second switch maps
            // four more actions to the adjust keys; any other action leaves the code unchanged.
            switch (action)
            {
               case 19:
                  code = 9;
                  break;
               case 20:
                  code = 15;
                  break;
               case 21:
                  code = 11;
                  break;
               case 22:
                  code = 13;
                  break;
               case 65537:
                  code = 12;
                  break;
               default:
                  break;
            }
            switch (action)
            {
               case 65538:
                  code = KEY_MINUTES_UP;
                  break;
               case 65539:
                  code = KEY_SECONDS_UP;
                  break;
               case 65540:
                  code = KEY_MINUTES_DOWN;
                  break;
               case 65541:
                  code = KEY_SECONDS_DOWN;
                  break;
               default:
                  break;
            }
         }
         // KEY_SETTINGS opens setup, and KEY_GO and KEY_CLOSE only return to the digits view;
         // every other key needs a non-zero code.
         if (key == KEY_SETTINGS)
         {
            m_platform.onSetup();
            repaint = false;
         }
         else if (key != KEY_GO && key != KEY_CLOSE)
         {
            if (code != 0)
            {
               if (m_timer.isActive())
               {
                  boolean reset = true;
                  switch (code)
                  {
                     case KEY_MINUTES_UP:
                     case KEY_MINUTES_DOWN:
                        m_minutesMode = true;
                        break;
                     case KEY_SECONDS_UP:
                     case KEY_SECONDS_DOWN:
                        m_minutesMode = false;
                        break;
                     default:
                        break;
                  }
                  // step is read after the switch above, so each adjust key uses its own unit:
                  // minutes keys step 60 s and seconds keys 1 s.
                  int step = m_minutesMode ? 60 : 1;
                  int direction = -1;
                  // A time button sets the interval to its seconds by adjusting by the difference,
                  // then acts as start: key 32858 with 30 s remaining adjusts by 60 and starts the
                  // 90 s interval.
                  if (key > TIME_KEY_BASE)
                  {
                     // time button chosen
                     m_timer.adjustInterval(key - TIME_KEY_BASE - m_timer.getRemainingSeconds());
                     code = KEY_START;
                  }
                  boolean adjust = false;
                  switch (code)
                  {
                     case 7:
                     case KEY_PAUSE:
                     case KEY_CLEAR:
                        m_timer.adjustInterval(Integer.MIN_VALUE);
                        m_timeEntered.setLength(0);
                        m_buttonsDirty = true;
                        requestRepaint();
                        changed = true;
                        break;
                     case 9:
                     case KEY_MINUTES_UP:
                     case KEY_SECONDS_UP:
                        direction = 1;
                        adjust = true;
                        break;
                     case 11:
                     case 13:
                        m_minutesMode = !m_minutesMode;
                        changed = true;
                        break;
                     case 12:
                     case KEY_START:
                        // Start works only when time is set; starting returns to the digits view
                        // and skips the reset to the controls.
                        if (m_timer.getRemainingSeconds() > 0)
                        {
                           m_platform.handleStart();
                           showScreenMode(0);
                           reset = false;
                        }
                        break;
                     case 15:
                     case KEY_MINUTES_DOWN:
                     case KEY_SECONDS_DOWN:
                        adjust = true;
                        break;
                     case KEY_SHOW_TIMES:
                        repaint = true;
                        showScreenMode(3);
                        m_timesShown = true;
                        setMode(0x8010, 30);
                        reset = false;
                        break;
                     default:
                        // An unrecognised key closes the times view if it is open, and otherwise
                        // switches between minutes and seconds.
                        if (m_timesShown)
                        {
                           m_timesShown = false;
                           reset = true;
                           break;
                        }
                        m_minutesMode = !m_minutesMode;
                        break;
                  }
                  if (adjust)
                  {
                     // The step is only added to any step not yet applied here, and applied in
                     // the changed branch below or at the next paint.
                     m_pendingAdjust += direction * (step * 1);
                     reset = true;
                     changed = true;
                  }
                  // Any adjustment or other reset returns to mode 2 with the controls shown, and
                  // clears the notice and its deadline.
                  if (reset)
                  {
                     showScreenMode(2);
                     m_messageType = 0;
                     m_deadline = 0L;
                  }
               }
               else if (m_timer.getFinishTime() != Integer.MIN_VALUE)
               {
                  // Outside setup, any key stops a timer that has a finish time, and any key
                  // resumes a paused timer.
                  m_platform.handleStop();
                  showScreenMode(0);
                  repaint = false;
               }
               else if (m_timer.isPaused())
               {
                  m_platform.resumeTimer();
                  showScreenMode(0);
                  repaint = false;
               }
               else if (key != KEY_PAUSE && key != 7)
               {
                  // Codes 9 and 15 change the volume by 10, and 11 and 13 move to the previous or
                  // next phase only when flag 8 is set; each of these sets a 2 s notice. Other
                  // codes, and 11 or 13 with the flag clear, set no notice, and then a positive
                  // code or a tap on no button toggles the controls.
                  if (code != KEY_STOP && code != 12)
                  {
                     int mode;
                     switch (code)
                     {
                        case 9:
                           m_platform.adjustVolume(10);
                           mode = 0x8004;
                           repaint = true;
                           break;
                        case 11:
                           if ((m_displayFlags & 8) != 0)
                           {
                              m_platform.previousPhase();
                              mode = 0x8001;
                              repaint = false;
                              break;
                           }
                           repaint = false;
                           mode = 0;
                           break;
                        case 13:
                           if ((m_displayFlags & 8) != 0)
                           {
                              m_platform.nextPhase();
                              mode = 0x8002;
                              repaint = false;
                              break;
                           }
                           repaint = false;
                           mode = 0;
                           break;
                        case 15:
                           m_platform.adjustVolume(-10);
                           mode = 0x8008;
                           repaint = true;
                           break;
                        default:
                           repaint = false;
                           mode = 0;
                           break;
                     }
                     setMode(mode, 2);
                     if (mode == 0 && (code > 0 || code == Integer.MIN_VALUE))
                     {
                        // toggle control keys
                        showScreenMode(m_controlsShown ? 0 : 1);
                        repaint = true;
                     }
                  }
                  else
                  {
                     // KEY_STOP and code 12 stop the timer here; KEY_PAUSE and code 7 pause it in
                     // the branch below.
                     m_platform.handleStop();
                     showScreenMode(0);
                     repaint = false;
                  }
               }
               else
               {
                  m_platform.pauseTimer();
                  showScreenMode(0);
                  repaint = false;
               }
            }
            else
            {
               repaint = false;
            }
         }
         else
         {
            showScreenMode(0);
            repaint = false;
         }
         // After an edit during setup, a change in digit width or a zero time forces a full
         // relayout, so going from 9:59 to 10:00 rebuilds it. Otherwise, when the repeater reports
         // no ticks, the pending adjustment is applied now with a full repaint; if not, only the
         // digits area is repainted once its position is known, and paint applies the adjustment.
         if (changed)
         {
            int remaining = m_timer.getRemainingSeconds();
            boolean zero = false;
            int hourDigits = 0;
            int minuteDigits;
            if (m_timeEntered.length() > 0)
            {
               // Typed digits set the widths directly: 5 digits give 3 minute digits, which become
               // 2 minute digits and 1 hour digit.
               minuteDigits = m_timeEntered.length() - 2;
               if (minuteDigits > 2)
               {
                  hourDigits = minuteDigits - 2;
                  minuteDigits = 2;
               }
            }
            else
            {
               // Without typed digits, the widths come from the time after the pending step: 3725
               // s gives a one-digit minute value of 2 and an hour value of 1.
               int total = remaining + m_pendingAdjust;
               int mins = total / 60;
               int hours = mins / 60;
               minuteDigits = ("" + mins % 60).length();
               hourDigits = ("" + hours).length();
               if (total == 0)
               {
                  zero = true;
               }
            }
            if (remaining != 0 && !zero)
            {
               if (minuteDigits == m_lastMinuteDigits && hourDigits == m_lastHourDigits)
               {
                  // same layout, only the digits change
                  if (m_keyRepeater.getTicks() == 0)
                  {
                     repaint = true;
                     m_timer.adjustInterval(m_pendingAdjust);
                     m_pendingAdjust = 0;
                  }
                  else if (m_digitsArea[0] == 0)
                  {
                     repaint = true;
                  }
                  else
                  {
                     repaintArea(m_digitsArea[0], m_digitsArea[1], m_digitsArea[2], m_digitsArea[3]);
                  }
               }
               else
               {
                  m_buttonsDirty = true;
                  repaint = true;
                  m_lastMinuteDigits = minuteDigits;
                  m_lastHourDigits = hourDigits;
               }
            }
            else
            {
               m_buttonsDirty = true;
               repaint = true;
            }
         }
         if (repaint)
         {
            requestRepaint();
         }
      }
   }

   @Override
   public final boolean hasTouch()
   //=============================
   {
      // Equals the platform's answer, or a touch device, or an earlier pointer press: the
      // conditional returns touch when touch is true or neither other source holds, and true
      // otherwise.
      boolean touch = super.hasTouch();
      return touch || !BaseCanvas.isTouchDevice() && !m_touchDetected ? touch : true;
   }

   @Override
   protected final void onShow()
   //===========================
   {
      // The repeater is created on the first show and restarted with key 0 on later shows; onHide
      // stops and cancels it but keeps the reference.
      if (m_keyRepeater == null)
      {
         m_keyRepeater = new TickThread(this);
      }
      else
      {
         m_keyRepeater.start(0);
      }
   }

   @Override
   protected final void onHide()
   //===========================
   {
      if (m_keyRepeater != null)
      {
         m_keyRepeater.stop();
         m_keyRepeater.cancel();
      }
      super.onHide();
   }

   public final void invalidate()
   //==================================
   {
      // Marks the layout for rebuilding without asking for a repaint; refreshLayout below does
      // both.
      m_layoutDirty = true;
   }

   public final void refreshLayout()
   //===============================
   {
      m_layoutDirty = true;
      requestRepaint();
   }

   public final void showAdjustControls()
   //====================================
   {
      // Shows the controls in mode 2 and drops any notice with its deadline, as handleKey does
      // after an adjustment.
      showScreenMode(2);
      m_messageType = 0;
      m_deadline = 0L;
   }

   public final void clearTime()
   //===========================
   {
      // Clears the interval with adjustInterval(Integer.MIN_VALUE), the same call handleKey uses
      // for clear, drops typed digits and forces a relayout.
      m_timer.adjustInterval(Integer.MIN_VALUE);
      m_timeEntered.setLength(0);
      m_buttonsDirty = true;
      requestRepaint();
   }
}
