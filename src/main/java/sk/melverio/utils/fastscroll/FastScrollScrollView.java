/*
 * Wires a FastScrollDelegate into a ScrollView, measuring the range as content height minus view
 * height and scrolling by absolute position.
 */
package sk.melverio.utils.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/** A ScrollView with a fast-scroll thumb. */
public class FastScrollScrollView extends ScrollView implements FastScrollDelegate.Host {

    private final FastScrollDelegate delegate = new FastScrollDelegate(this);

    public FastScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The built-in scrollbar is turned off so only the delegate's thumb shows on the right
        // edge.
        setVerticalScrollBarEnabled(false);
    }

    public FastScrollDelegate getFastScrollDelegate() {
        return delegate;
    }

    @Override public View getView() { return this; }
    @Override public int getScrollRange() { return Math.max(0, computeVerticalScrollRange() - getHeight()); }
    @Override public int getScrollOffset() { return getScrollY(); }
    @Override public void scrollToOffset(int offset) { scrollTo(getScrollX(), offset); }

    /**
     * dispatchDraw runs after the children are drawn, so the thumb lies above the content; its
     * canvas is offset by the scroll, which thumbRect allows for with getScrollY.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        delegate.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return delegate.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return delegate.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
