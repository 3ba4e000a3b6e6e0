/*
 * RenderView hands drawing and measuring to a BaseComponent. In each onDraw it binds its single
 * AndroidGraphics to the current canvas and passes the view's size to paint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class RenderView extends View {
    private BaseComponent component;
    private AndroidGraphics graphics = new AndroidGraphics();
    
    public RenderView(BaseComponent c, Context context) {
        super(context);
        component = c;
    }

    @Override
    protected final void onDraw(Canvas cv) {
        graphics.setCanvas(cv);
        component.paint(graphics, getWidth(), getHeight());
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is packed in the high 32 bits, height in the low 32 bits
        long sizes = component.measureSize(widthMeasureSpec, heightMeasureSpec);
        // The unsigned shift extracts the width, and the int cast keeps the low 32 bits as the
        // height.
        setMeasuredDimension((int) (sizes >>> 32), (int) sizes);
    }
}
