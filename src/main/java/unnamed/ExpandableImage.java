/*
 * Draws a source bitmap at any size as a nine-slice image: the corner and edge margins keep their
 * size, and the middle row and column are tiled to fill the rest. Each requested size is rendered
 * once into an offscreen ARGB bitmap, cached by size and then blitted. If creating an offscreen
 * bitmap runs out of memory, caching is switched off for the life of the object, and later draws
 * paint straight onto the given Graphics. clear() drops every cached render.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Hashtable;

public final class ExpandableImage
{
    private Hashtable cache;
    private boolean disabled;
    private BitmapImage source;
    /**
     * Source widths of the left margin, the middle and the right margin. For example, a 30-wide
     * source with marginX 8 gives {8, 14, 8}. ySlices holds the same for heights.
     */
    private int[] xSlices;
    private int[] ySlices;

    public ExpandableImage( BitmapImage source, int marginX, int marginY )
    {
        cache = new Hashtable();
        disabled = false;
        this.source = source;

        int w = source.getWidth();
        int h = source.getHeight();

        xSlices = new int[]{ marginX, w - ( marginX << 1 ), marginX };
        ySlices = new int[]{ marginY, h - ( marginY << 1 ), marginY };
    }

    public final void clear()
    {
        cache.clear();
    }

    public final boolean draw( Graphics graphics, int x, int y, int width, int height )
    {
        boolean needsDraw = false;
        BitmapImage image = null;
        // Packs width into the upper 16 bits and height into the lower ones. For example, 100x40
        // becomes 100*65536+40 = 6553640. Height must stay below 65536 for keys to stay distinct.
        Integer key = new Integer( ( width << 16 ) + height );
        boolean cacheable = false;

        int destX;
        Graphics target;
        int destY;

        if( disabled )
        {
            needsDraw = true;
            target = graphics;
            destX = x;
            destY = y;
            cacheable = false;
        }
        else
        {
            image = (BitmapImage) cache.get( key );
            if( image == null )
            {
                try
                {
                    Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
                    image = new BitmapImage( bitmap );
                    target = image.createGraphics();
                    destX = 0;
                    destY = 0;
                    needsDraw = true;
                    cacheable = true;
                }
                catch( OutOfMemoryError e )
                {
                    // Once set, disabled is never cleared, so every later call takes the
                    // direct-drawing branch. Image stays null, so this call returns false after
                    // painting.
                    disabled = true;
                    image = null;
                    needsDraw = true;
                    target = graphics;
                    cacheable = true;
                    destY = y;
                    destX = x;
                }
            }
            else
            {
                // Cache hit: nothing is rendered, and the cached image is only blitted at the end.
                needsDraw = false;
                target = graphics;
                cacheable = false;
                destY = y;
                destX = x;
            }
        }

        if( needsDraw )
        {
            try
            {
                int srcY = 0;
                // Pixel data for each of the nine slices, indexed row*3+col. Each slice is fetched
                // from the source on its first use in this call and reused for every repeat.
                int[][] tiles = new int[ 9 ][];

                for( int k = 0; k < 9; k++ )
                {
                    tiles[ k ] = null;
                }

                // Space left for the middle column after both margins. For example, width 100 with
                // margins 8 and 8 gives 84.
                int midW = width - xSlices[ 0 ] - xSlices[ 2 ];
                int midH = height - ySlices[ 0 ] - ySlices[ 2 ];
                int curY = destY;

                // Draw the nine slices, tiling the middle row and column to fill the requested size
                for( int row = 0; row < 3; row++ )
                {
                    int sliceH = ySlices[ row ];
                    int rowEnd = curY + sliceH;

                    if( row == 1 )
                    {
                        // The middle row runs down to the top of the bottom margin so its slice
                        // repeats. For example, height 40, ySlices {6,10,6} and destY 0 give
                        // rowEnd 34, so tiles start at 6, 16 and 26, and the last one is cut to 8.
                        rowEnd = height - ySlices[ 2 ] + destY;
                        // Clamps the middle slice when the space left for it is smaller than the
                        // slice, so it does not draw past the bottom margin.
                        if( sliceH > midH )
                        {
                            sliceH = midH;
                        }
                    }

                    int tileH;
                    for( ; curY < rowEnd; curY += tileH )
                    {
                        // The last tile in a row is shortened so it ends exactly at rowEnd.
                        tileH = Math.min( sliceH, rowEnd - curY );
                        int srcX = 0;
                        int curX = destX;

                        for( int col = 0; col < 3; col++ )
                        {
                            int sliceW = xSlices[ col ];
                            int colEnd = curX + sliceW;

                            if( col == 1 )
                            {
                                colEnd = width - xSlices[ 2 ] + destX;
                                if( sliceW > midW )
                                {
                                    sliceW = midW;
                                }
                            }

                            int tileW;
                            for( ; curX < colEnd; curX += tileW )
                            {
                                tileW = Math.min( sliceW, colEnd - curX );
                                int idx = row * 3 + col;
                                int[] tile = tiles[ idx ];
                                if( tile == null )
                                {
                                    tile = new int[ tileW * tileH ];
                                    source.getRgb( tile, tileW, srcX, srcY, sliceW, sliceH );
                                    tiles[ idx ] = tile;
                                }

                                target.drawPixels( tile, sliceW, curX, curY, tileW, tileH );
                            }

                            // Advances by the full source slice width, not the clamped one, so the
                            // next column reads the right source pixels.
                            srcX += xSlices[ col ];
                        }
                    }

                    srcY += ySlices[ row ];
                }
            }
            catch( Exception e )
            {
                // Any failure while drawing drops the image, so nothing is cached or blitted.
                image = null;
            }
        }

        if( image != null )
        {
            // Only newly rendered images are stored, because cache hits are already in the table.
            if( cacheable )
            {
                cache.put( key, image );
            }
            graphics.drawImage( image, x, y, 20 );
        }

        // True only when an offscreen image, cached or new, was blitted. Direct drawing and
        // failures give false.
        return image != null;
    }
}
