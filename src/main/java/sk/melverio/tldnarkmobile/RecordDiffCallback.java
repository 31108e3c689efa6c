/*
 * Tells DiffUtil how two snapshots of journal items differ: rows count as the same item when their
 * indexes match, and as unchanged only when their shown fields match too. Both lists are kept by
 * reference, so they must not change while a diff runs.
 */
package sk.melverio.tldnarkmobile;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

public class RecordDiffCallback extends DiffUtil.Callback
{
    private final List<JournalItem> oldList;
    private final List<JournalItem> newList;

    public RecordDiffCallback(List<JournalItem> oldList, List<JournalItem> newList)
    {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize()
    {
        return oldList.size();
    }

    @Override
    public int getNewListSize()
    {
        return newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        JournalItem oldItem = oldList.get(oldItemPosition);
        JournalItem newItem = newList.get(newItemPosition);
        // The id, text, description, error mark and both expanded flags are compared, so a change
        // in any of them rebinds the row.
        return (
            (oldItem.getIndex() == newItem.getIndex()) &&
            Objects.equals(oldItem.getText(), newItem.getText()) &&
            Objects.equals(oldItem.getDescription(), newItem.getDescription()) &&
            (oldItem.hasError() == newItem.hasError()) &&
            (oldItem.isErrorsExpanded() == newItem.isErrorsExpanded()) &&
            (oldItem.isExpanded() == newItem.isExpanded())
        );
    }

    /**
     * Matching by index lets DiffUtil report moves and in-place changes instead of a removal plus
     * an insertion.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        // Ids are compared with ==, which assumes getIndex returns a primitive.
        return oldList.get(oldItemPosition).getIndex() == newList.get(newItemPosition).getIndex();
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
      // The default returns null, so every changed row is rebound in full rather than with a
      // partial payload.
      return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
