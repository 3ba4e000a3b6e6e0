/*
 * Mutable x, y, width and height holder; toString prints x 10, y 20, width 30, height 40 as
 * "(10,20 30x40)".
 */
package unnamed;

/**
 * A rectangle of public ints: x, y, width and height.
 */
final class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;

    Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        return "(" + x + "," + y + " " + width + "x" + height + ")";
    }
}
