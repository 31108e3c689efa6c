/*
 * Wires a FastScrollDelegate into a RecyclerView: it answers the Host calls from RecyclerView's
 * scroll measures and lets the delegate draw last and see each touch first.
 */
package sk.melverio.utils.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView with a fast-scroll thumb. */
public class FastScrollRecyclerView extends RecyclerView implements FastScrollDelegate.Host {

    /**
     * Created in the field initializer, which runs after the super constructor, so getView()
     * already has resources when the delegate reads them.
     */
    private final FastScrollDelegate delegate = new FastScrollDelegate(this);

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollDelegate getFastScrollDelegate() {
        return delegate;
    }

    @Override public View getView() { return this; }
    @Override public int getScrollRange() { return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent()); }
    @Override public int getScrollOffset() { return computeVerticalScrollOffset(); }
    /**
     * RecyclerView scrolls by deltas, so the target offset is turned into the difference from the
     * current one.
     */
    @Override public void scrollToOffset(int offset) { scrollBy(0, offset - computeVerticalScrollOffset()); }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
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
