/*
 * The host view forwards its drawing and touch events here and supplies its scroll range, offset
 * and scrolling through Host. The thumb's place is derived from offset over range at each draw,
 * and a drag maps the finger's height back to a fraction of the range and scrolls the host there.
 * The dragging flag links both paths: touch sets and clears it, and drawing shows the popup only
 * while it is set. The constructor reads the host view's resources, so the host must return its
 * view by then.
 */
package sk.melverio.utils.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A thumb on the right edge of a scrolling view that the user drags to scroll it. While it is
 * dragged, the listener is told the fraction scrolled and a popup shows the text the listener sets.
 */
public class FastScrollDelegate {

    /** The scrolling view that hosts the thumb. */
    interface Host {
        View getView();
        int getScrollRange();   // how far the content can scroll, in pixels
        int getScrollOffset();  // how far it has scrolled
        void scrollToOffset(int offset);
    }

    /**
     * current is the host's offset after scrolling, last the scroll range and offset the drag
     * fraction from 0 to 1.
     */
    public interface OnFastScrollListener {
        void onFastScrolled(View view, FastScrollDelegate delegate, int current, int last, float offset);
        void onFastScrollStart(View view, FastScrollDelegate delegate);
        void onFastScrollEnd(View view, FastScrollDelegate delegate);
    }

    /** The popup beside the thumb that shows the indicator text while dragging. */
    public static class IndicatorPopup {
        final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        public static class Builder {
            private final FastScrollDelegate delegate;
            private float textSizeSp = 16;
            private int color = 0xff607d8b;

            public Builder(FastScrollDelegate delegate) {
                this.delegate = delegate;
            }

            public Builder textSize(int sp) {
                textSizeSp = sp;
                return this;
            }

            public Builder backgroundColor(int color) {
                this.color = color;
                return this;
            }

            public IndicatorPopup build() {
                IndicatorPopup popup = new IndicatorPopup();
                popup.background.setColor(color);
                popup.text.setColor(0xffffffff);
                popup.text.setTextAlign(Paint.Align.CENTER);
                popup.text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                        delegate.host.getView().getResources().getDisplayMetrics()));
                return popup;
            }
        }
    }

    private final Host host;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndicatorPopup indicatorPopup;
    private OnFastScrollListener listener;
    /**
     * Starts empty, so no popup is drawn until setIndicatorText gives it text.
     */
    private String indicatorText = "";
    private boolean dynamicHeight = true;
    private int thumbWidth, thumbHeight;
    /**
     * Set by an ACTION_DOWN on the thumb and cleared by ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;

    FastScrollDelegate(Host host) {
        this.host = host;
        thumbPaint.setColor(0xaa757575);
        setThumbSize(8, 48);
    }

    /**
     * Returns the resolved value's data field; for a colour attribute that is the colour, and for
     * an attribute that is not found it is the fresh TypedValue's 0.
     */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public void setIndicatorPopup(IndicatorPopup popup) {
        indicatorPopup = popup;
    }

    public void setIndicatorText(String text) {
        indicatorText = text;
        host.getView().invalidate();
    }

    public void setThumbDynamicHeight(boolean dynamic) {
        dynamicHeight = dynamic;
    }

    /** The thumb's width and height in dp. */
    public void setThumbSize(int widthDp, int heightDp) {
        // Example: at density 2.0, 8 by 48 dp gives 16 by 96 px; the int cast drops fractions.
        float density = host.getView().getResources().getDisplayMetrics().density;
        thumbWidth = (int) (widthDp * density);
        thumbHeight = (int) (heightDp * density);
    }

    public void setOnFastScrollListener(OnFastScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Scales the thumb by the visible share, height times height over content height: a 1000 px
     * view with a 3000 px range gives 1000*1000/4000 = 250 px, and never less than thumbHeight.
     */
    private int currentThumbHeight() {
        View v = host.getView();
        if (!dynamicHeight) return thumbHeight;
        int range = host.getScrollRange() + v.getHeight();
        return Math.max(thumbHeight, range == 0 ? v.getHeight() : v.getHeight() * v.getHeight() / range);
    }

    private RectF thumbRect() {
        View v = host.getView();
        int range = host.getScrollRange();
        // Example: offset 1500 of 3000 gives 0.5, so with a 1000 px view and a 250 px thumb the
        // top sits 375 px below scrollY; scrollY is added because the canvas is in the host's
        // scrolled coordinates.
        float fraction = range <= 0 ? 0 : Math.min(1f, host.getScrollOffset() / (float) range);
        int h = currentThumbHeight();
        float top = v.getScrollY() + fraction * (v.getHeight() - h);
        float right = v.getScrollX() + v.getWidth();
        return new RectF(right - thumbWidth, top, right, top + h);
    }

    /** Draws the thumb, and the popup while dragging; the host calls it after drawing itself. */
    void draw(Canvas canvas) {
        // Nothing is drawn when the content fits, matching the touch check that refuses a drag
        // then.
        if (host.getScrollRange() <= 0) return;
        RectF thumb = thumbRect();
        canvas.drawRoundRect(thumb, thumbWidth / 4f, thumbWidth / 4f, thumbPaint);
        if (dragging && indicatorPopup != null && indicatorText != null && !indicatorText.isEmpty()) {
            float size = indicatorPopup.text.getTextSize() * 3;
            // The popup is a square three text sizes wide, left of the thumb with a gap of one
            // thumb width, centred on the thumb's middle.
            RectF box = new RectF(thumb.left - size - thumbWidth, thumb.centerY() - size / 2, thumb.left - thumbWidth, thumb.centerY() + size / 2);
            canvas.drawRoundRect(box, size / 4, size / 4, indicatorPopup.background);
            canvas.drawText(indicatorText, box.centerX(), box.centerY() - (indicatorPopup.text.descent() + indicatorPopup.text.ascent()) / 2, indicatorPopup.text);
        }
    }

    /** Returns true when the touch belongs to the thumb. */
    boolean onTouchEvent(MotionEvent event) {
        View v = host.getView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down counts only within two thumb widths of the right edge, and within one
                // thumb width above or below the thumb, measured in content coordinates.
                if (host.getScrollRange() <= 0 || event.getX() < v.getWidth() - thumbWidth * 2) return false;
                RectF thumb = thumbRect();
                float y = event.getY() + v.getScrollY();
                if (y < thumb.top - thumbWidth || y > thumb.bottom + thumbWidth) return false;
                dragging = true;
                // Stops parent views from taking over the gesture while the thumb is held.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onFastScrollStart(v, this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                int h = currentThumbHeight();
                // Centres the thumb on the finger: with a 1000 px view and a 250 px thumb, y 500
                // gives (500 - 125) / 750 = 0.5, clamped to 0..1, so the host scrolls to half its
                // range.
                float fraction = Math.max(0f, Math.min(1f, (event.getY() - h / 2f) / (v.getHeight() - h)));
                int range = host.getScrollRange();
                host.scrollToOffset((int) (fraction * range));
                if (listener != null) listener.onFastScrolled(v, this, host.getScrollOffset(), range, fraction);
                v.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (listener != null) listener.onFastScrollEnd(v, this);
                v.invalidate();
                return true;
        }
        // Other actions are consumed only while a drag is under way.
        return dragging;
    }
}
