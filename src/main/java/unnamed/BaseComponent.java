package unnamed;

import android.view.View;

/**
 * A form item that paints itself, shown through a RenderView. Subclasses give the preferred width,
 * the height for a width, and the painting.
 */
public abstract class BaseComponent extends FormItem {

    public BaseComponent(String label) {
        super(label);
    }

    protected abstract int getPreferredWidth();

    protected abstract int measureHeight(int width);

    protected abstract void paint(Graphics g, int width, int height);

    /**
     * Width in the high 32 bits and height in the low 32 bits. The height is asked for the width
     * that the spec allows.
     */
    final long measureSize(int widthSpec, int heightSpec) {
        final int width = Widget.measure(widthSpec, getPreferredWidth());
        final int height = Widget.measure(heightSpec, measureHeight(width));
        return ((long) width << 32) | height;
    }

    /**
     * A new RenderView is made on the next refresh, so both the size and the drawing are
     * computed again.
     */
    protected final void invalidate() {
        scheduleRefresh();
    }

    @Override
    protected final View createContentView() {
        return new RenderView(this, AndroidPlatform.context);
    }
}
