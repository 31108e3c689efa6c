/*
 * Binds the shared FileInbox entries to RecyclerView rows, in the inbox's published order. Each
 * row shows the file's name, formatted time and formatted size. A tap on the icon is passed to the
 * listener with the row position.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import shared.android.helper.size.SizeFormatter;
import app.time.TimeUtils;

/**
 * The adapter holds no list of its own; every count and every row is read from the FileInbox
 * singleton.
 */
public class FileInboxAdapter extends RecyclerView.Adapter<FileInboxAdapter.FileViewHolder> {
    FileInbox inbox;
    Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * The listener must also be a Context, because it is cast to one to reach the application
     * context; any other listener fails with ClassCastException.
     */
    public FileInboxAdapter(OnItemClickListener listener) {
        this.listener = listener;
        context = ((Context) listener).getApplicationContext();
        inbox = FileInbox.getInstance(context);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, final int position) {
        // getFile returns null for a position outside the published list, and then the holder is
        // left untouched.
        NameIdKey item = inbox.getFile(position);
        if (item == null) {
            return;
        }
        if (item.getName()!=null) {
            holder.nameView.setText(item.getName());
        } else {
            // Clears the field rather than skipping it, so a recycled holder does not keep the
            // previous row's text.
            holder.nameView.setText("");
        }
        if (item.getTime() != null) {
            holder.timeView.setText(TimeUtils.formatDateTime(item.getTime()));
        } else {
            holder.timeView.setText("");
        }

        if (item.getSize() != null) {
            holder.sizeView.setText(SizeFormatter.formatSize(item.getSize()));
        } else {
            holder.sizeView.setText("");
        }
        // A new click listener is attached on each bind, and it captures the position as it was at
        // bind time.
        holder.iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });
    }



    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).
        inflate(R.layout.fileinbox_icon_item, parent, false);
        return new FileViewHolder(itemView, viewType);
    }

    @Override
    public int getItemCount() {
        // Follows the inbox's published list, so the count is 0 after a failed parse.
        return inbox.getFileCount();
    }

    @Override
    public int getItemViewType(int position){
        return 0;
    }


    // inner class
    public class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public TextView sizeView;
        public ImageView iconView;

        /**
         * Looks up the four row views by id in the fileinbox_icon_item layout. The type argument
         * is not read here.
         */
        public FileViewHolder(View view,int type) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvFileItemName1);
            timeView = (TextView) view.findViewById(R.id.tvFileItemTime1);
            sizeView = (TextView) view.findViewById(R.id.tvFileItemSize1);
            iconView = (ImageView) view.findViewById(R.id.ivFileItemIcon1);

        }
    }

}
