/*
 * Draws onto an Android Canvas for the Graphics interface through one shared Paint, whose style,
 * alignment and colour each call sets, so a setting left by one call carries into the next.
 * setCanvas must supply the target before any drawing or clip call, and anchor bit masks place
 * images and strings around the given point.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public final class AndroidGraphics implements Graphics {
  private Canvas canvas;
  private int baseColor = 0xFF000000;
  private Paint paint = new Paint();
  /**
   * Applied to the paint in the constructor, so text drawn before any setFont call already uses
   * it.
   */
  private TextStyle font = TextStyle.getDefault();
  private Rect clipRect;

  public AndroidGraphics() {
    font.applyTo(paint);
    clipRect = new Rect();
  }

  @Override
  public final TextStyle getFont() {
    return font;
  }

  @Override
  public final void drawChar(final char ch, final int x, final int y) {
    // Anchor 17 sets bit 1, so the character is centred on x; with none of 0x20, 0x40 or 2 set, y
    // is its top.
    drawString("" + ch, x, y, 17);
  }

  @Override
  public final void setColor(final int c) {
    // The alpha byte of c is replaced by the opaque base, so 0x12FF0000 becomes 0xFFFF0000.
    paint.setColor(baseColor + (0xFFFFFF & c));
  }

  @Override
  public final void drawLine(final int y1, final int x2, final int y2) {
    // The line always starts at the left edge, from (0, y1) to (x2, y2).
    canvas.drawLine(0, y1, x2, y2, paint);
  }

  @Override
  public final void strokeRect(final int x, final int y, final int width, final int height) {
    paint.setStyle(Paint.Style.STROKE);
    // Paint flags such as anti-aliasing are cleared only for this outline, then restored for later
    // calls.
    final int flags = paint.getFlags();
    paint.setFlags(0);
    final Rect rect = new Rect(x, y, x + width, y + height);
    canvas.drawRect(rect, paint);
    paint.setFlags(flags);
  }

  @Override
  public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
    paint.setStyle(Paint.Style.FILL);
    final Path path = new Path();
    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x3, y3);
    path.close();
    canvas.drawPath(path, paint);
  }

  @Override
  public final void setFont(final TextStyle font) {
    this.font = font;
    this.font.applyTo(paint);
  }

  // anchor bits: 4 keeps x, 8 aligns right, else centred; 0x10 keeps y, 0x20 aligns bottom, else centred
  @Override
  public final void drawImage(final BitmapImage image, final int x, final int y, final int anchor) {
    final int w = image.getWidth();
    // A 40-pixel-wide image at x 100 starts at 100 with bit 4, at 60 with bit 8, and at 80 with
    // neither.
    final int xx = (((anchor & 4) != 0) ? 0 : ((anchor & 8) != 0) ? -w : -w / 2) + x;
    final int h = image.getHeight();
    final int yy = (((anchor & 0x10) != 0) ? 0 : ((anchor & 0x20) != 0) ? -h : -h / 2) + y;
    canvas.drawBitmap(image.getBitmap(), xx, yy, paint);
  }

  public final void setCanvas(final Canvas canvas) {
    this.canvas = canvas;
  }

  // anchor bits: 1 centre, 8 right; 0x20 bottom, 0x40 baseline, 2 vertical centre, else top
  @Override
  public final void drawString(final String s, final int x, final int y, final int anchor) {
    paint.setTextAlign(((anchor & 1) != 0) ? Paint.Align.CENTER : ((anchor & 8) != 0) ? Paint.Align.RIGHT : Paint.Align.LEFT);
    paint.setStyle(Paint.Style.FILL);

    final Paint.FontMetrics metrics = paint.getFontMetrics();

    // With top -20, bottom 5 and leading 0, the baseline lands at y+20 for the top anchor, y-5 for
    // bottom, y+8 (7.5 rounded up) for vertical centre, and y for baseline.
    final float yStart = ((anchor & 0x20) != 0)
    ? (metrics.leading + (-metrics.bottom))
    : ((anchor & 0x40) != 0)
    ? 0
    : (anchor & 2) != 0
          ? (-metrics.top - ((metrics.leading + (-metrics.top + metrics.bottom)) / 2))
          : -metrics.top;

    final int yy = y + (int) Math.ceil(yStart);
    canvas.drawText(s, x, yy, paint);
  }

  @Override
  public final void drawPixels(final int[] rgb, final int scanlength, final int x, final int y, final int width, final int height) {
    canvas.drawBitmap(rgb, 0, scanlength, x, y, width, height, true, paint);
  }

  @Override
  public final int getClipX() {
    canvas.getClipBounds(clipRect);
    return clipRect.left;
  }

  @Override
  public final void fillRect(final int x, final int y, final int width, final int height) {
    paint.setStyle(Paint.Style.FILL);
    final Rect rect = new Rect(x, y, x + width, y + height);
    canvas.drawRect(rect, paint);
  }

  @Override
  public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
    paint.setStyle(Paint.Style.FILL);
    final RectF rect = new RectF(x, y, x + width, y + height);
    // Canvas arcs sweep clockwise, so both angles are negated to turn the given angles
    // counter-clockwise.
    canvas.drawArc(rect, -startAngle, -arcAngle, true, paint);
  }

  @Override
  public final String toString() {
    return "AndroidGraphics" + hashCode() + "(" + canvas + ")";
  }
}
