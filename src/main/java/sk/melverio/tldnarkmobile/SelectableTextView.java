/*
 * A text view that passes each selection change, as start and end offsets, to one optional
 * SelectionListener. Setting a listener replaces the previous one, and setting null stops the
 * callbacks.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.util.AttributeSet;

public class SelectableTextView extends androidx.appcompat.widget.AppCompatTextView {

    public interface SelectionListener {
        public void onSelectionRangeChanged(int first, int second);
    }

    SelectionListener selectionListener = null;

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selectionStart, int selectionEnd) {
        // The superclass handles the change first; the listener is told after that.
        super.onSelectionChanged(selectionStart, selectionEnd);
        if (selectionListener != null) {
            selectionListener.onSelectionRangeChanged(selectionStart, selectionEnd);
        }
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        selectionListener = listener;
    }

}
