package unnamed;

/**
 * Drawing operations that components paint through, with AndroidGraphics as the implementation
 * BitmapImage returns. Colours, fonts, text, images, pixel arrays, rectangles, triangles and arcs
 * all go through it.
 */
public interface Graphics {
    TextStyle getFont(); 
    void drawChar(char ch, int x, int y);

    void setColor(int col);
    void drawLine(int y1, int x2, int y2);
    void strokeRect(int x, int y,
       int width, int height); 
    void fillTriangle(int x1, int y1, 
          int x2, int y2, int x3, int y3);
    void setFont(TextStyle f);
    void drawImage(BitmapImage image, int x, int y, int anchor);
    void drawString(String text, int x, int y, int flags);
    void drawPixels(int[] pixels, int scanlen, int x, int y, int width, int height);
    int getClipX();
    void fillRect(int x, int y, int width, int height);
    void fillArc(int x, int y, int width, int height,
          int startAngle, int arcAngle);
}
