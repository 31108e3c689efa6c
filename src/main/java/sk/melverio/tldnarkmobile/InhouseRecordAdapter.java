/*
 * Binds the visible journal items of an InHouseViewerViewModel to RecyclerView rows in five
 * layouts: a message header, a line header, a line item with its definition, a plain text row and
 * a hidden placeholder. getItemViewType picks the layout from the item's type, or 98 for a missing
 * item. onCreateViewHolder inflates that layout and wires click handlers that pass the clicked
 * view and the current adapter position to the listener. onBindViewHolder fills the row from the
 * item and, for line items, from the DefinitionItem found by the item's group index. Row colours
 * depend on the theme settings and on a code mapped to a palette index, and subscribe pushes the
 * view model's computed diff into the adapter.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Objects;

public class InhouseRecordAdapter extends RecyclerView.Adapter<InhouseRecordAdapter.ViewHolder> {
    // mapovanie kódu na farebný tón pozadia
    // SYS=1, HDR=2, HDD=3, LIN=4, TXT=5, SUM=6, REG=7, ERR=8, RSP=9, LER=10, CTA=11, NOT=12, NAD=13, PAR=14, CPS=15, PAL=16
    // hodnota 0 je pre neznáme kódy
    private final String[] typeCodes = new String[] {"SYS", "HDR", "HDD", "LIN", "TXT", "SUM", "REG", "ERR", "RSP", "LER", "CTA", "NOT", "NAD", "PAR", "CPS", "PAL"};

    /**
     * Holds seventeen colours: entry 0 for unknown codes and entries 1 to 16 for the codes in
     * typeCodes order, so adding a code means adding a colour at the matching index in both
     * arrays.
     */
    private final int[] lightColors = new int[] {0xffd7ccc8, 0xffc5cae9, 0xffe1bee7, 0xffd1c4e9
        , 0xfffff9c4, 0xffbbdefb, 0xffc8e6c9, 0xffb3e5fc, 0xffffcdd2, 0xffffecb3
        , 0xfff0f4c3, 0xffffccbc, 0xffbbdefb, 0xffb2dfdb, 0xffb2dfdb, 0xffffe0b2
        , 0xffffe0b2};
    /**
     * Used instead of lightColors whenever neither the light nor the white theme is on, and
     * indexed exactly like lightColors.
     */
    private final int[] darkColors = new int[] {0xff5d4037, 0xff1a237e, 0xff4a148c, 0xff311b92
        , 0x40ffeb3b, 0xff002171, 0xff003300, 0xff002f6c, 0xff7f0000, 0xffc43e00
        , 0xff524c00, 0xff870000, 0xff002171, 0xff004d40, 0xff004d40, 0xffac1900
        , 0xffac1900};

    // ak je na tretej pozícii číslica, zvyšok kódu je priamo index farby
    private int getColor(String code)
    {
        // The code must have at least three characters, or charAt throws
        // StringIndexOutOfBoundsException.
        int index;
        if (Character.isDigit(code.charAt(2))) {
            // Everything from the third character on is read as the index, so "XX12" gives 12; a
            // result outside 0 to 16 throws on the array access, and non-digits after the third
            // character throw NumberFormatException.
            index = Integer.parseInt(code.substring(2));
        } else {
            // indexOf returns -1 for a code not in typeCodes, so unknown codes land on entry 0,
            // while "HDR" sits at 1 and gives index 2.
            index = Arrays.asList(typeCodes).indexOf(code) + 1;
        }

        // The same index selects from either palette, so both arrays must stay the same length.
        if (AppSettings.isLightTheme() || AppSettings.isWhiteTheme())
            return lightColors[index];
        else
            return darkColors[index];
    }

    // získaj z hodnoty (napr. "10,02") podtržítka
    private String getDashesFromValue(String value)
    {
        int to;

        // Only the part before the first comma counts: "10,02" has its comma at 2, so "10" is
        // parsed and ten dashes are returned, while "7" uses the whole string.
        if (value.contains(",")) to = value.indexOf(",");
        else to = value.length();

        // An empty or non-numeric prefix throws NumberFormatException; zero or a negative length
        // skips the loop and returns an empty string.
        int length = Integer.parseInt(value.substring(0, to));

        String retval = "";
        for(int i = 0; i < length; i++) retval = retval + "-";

        return retval;
    }

    // "interface" pre kliknutí
    private OnItemClickListener listener;
    /**
     * Receives the clicked view, so the receiver can tell an error mark from a card by the view,
     * and the adapter position, which is RecyclerView.NO_POSITION if the row left the adapter
     * before the click was handled.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * Shared DefinitionFileLoader that resolves each item's group index to its DefinitionItem
     * during binding.
     */
    DefinitionFileLoader messageLookup;
    /**
     * Application context, used for colour and string resources while binding.
     */
    Context context;

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row

        // správa
        TextView messageName;
        TextView messageNumber;
        ImageButton messageErrorMark;
        CardView cvMessage;

        // riadok
        TextView lineName;
        TextView lineNumber;
        ImageButton lineErrorMark;
        CardView cvLine;

        // položka riadku
        TextView itemName;
        TextView itemNumber;

        TextView itemPosition;
        TextView itemLength;
        TextView itemNote;

        // hodnota
        TextView itemValueName;
        TextView itemValue;
        TextView itemErrorText;
        TextView itemValueUnderline;

        CardView cvItemValue;
        CardView cvLineName;

        LinearLayout lineNameLayout;
        LinearLayout definitionLayout;

        /**
         * Stays 99 when the constructor gets a type it does not handle; onBindViewHolder branches
         * on this field, so such a holder has no fields filled.
         */
        int viewType = 99;

        /**
         * Looks up only the views of the layout for vType and leaves the fields of other types
         * null, so a holder must only ever be bound as the type it was created with.
         */
        public ViewHolder(View itemView, int vType)
        {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            if (vType == 0) {
                viewType = 0;

                messageName = itemView.findViewById(R.id.tvInhouseRecordMessageName1);
                messageNumber = itemView.findViewById(R.id.tvInhouseRecordMessageNumber1);
                messageErrorMark = itemView.findViewById(R.id.ibInhouseRecordMessageErrorMark1);
                cvMessage = itemView.findViewById(R.id.cvInhouseRecordMessage1);
            } else if (vType == 1) {
                viewType = 1;

                lineName = itemView.findViewById(R.id.tvInhouseRecordLineName1);
                lineNumber = itemView.findViewById(R.id.tvInhouseRecordLineNumber1);
                lineErrorMark = itemView.findViewById(R.id.ibInhouseRecordLineErrorMark1);
                cvLine = itemView.findViewById(R.id.cvInhouseRecordLine1);
            } else if (vType == 2) {
                viewType = 2;

                itemName = itemView.findViewById(R.id.tvInhouseRecordLineItemName1);
                itemNumber = itemView.findViewById(R.id.tvInhouseRecordLineItemNumber1);

                itemValueName = itemView.findViewById(R.id.tvInhouseRecordLineItemNameOfValue1);
                itemValue = itemView.findViewById(R.id.tvInhouseRecordLineItemValue1);
                itemErrorText = itemView.findViewById(R.id.tvInhouseRecordLineItemErrorText1);
                itemValueUnderline = itemView.findViewById(R.id.tvInhouseRecordLineItemValueUnderline1);

                itemPosition = itemView.findViewById(R.id.tvInhouseRecordLineItemPosition1);
                itemLength = itemView.findViewById(R.id.tvInhouseRecordLineItemLength1);
                itemNote = itemView.findViewById(R.id.tvInhouseRecordLineItemNote1);

                cvLineName = itemView.findViewById(R.id.cvInhouseRecordLineName1);
                cvItemValue = itemView.findViewById(R.id.cvInhouseRecordLineValue1);

                lineNameLayout = itemView.findViewById(R.id.llInhouseRecordLineName1);
                definitionLayout = itemView.findViewById(R.id.llInhouseRecordLineItemDefinition1);

            } else if (vType == 3) {
                viewType = 3;

                // Text rows reuse the value view ids of the line item layout, so the same fields
                // serve both types.
                itemValueName = itemView.findViewById(R.id.tvInhouseRecordLineItemNameOfValue1);
                itemValue = itemView.findViewById(R.id.tvInhouseRecordLineItemValue1);
                itemErrorText = itemView.findViewById(R.id.tvInhouseRecordLineItemErrorText1);
                cvItemValue = itemView.findViewById(R.id.cvInhouseRecordLineValue1);
            } else if (vType == 98) {
                // Placeholder rows keep no view references, because binding returns before
                // touching them.
                viewType = 98;
            }
        }
    }

    // Store a member variable for the Records
    InHouseViewerViewModel records;

    // Pass in the records view model into the constructor
    public InhouseRecordAdapter(OnItemClickListener listener, InHouseViewerViewModel records) {
        this.listener = listener;
        // The listener must also be a Context, or this cast throws ClassCastException; only its
        // application context is kept.
        context = ((Context) listener).getApplicationContext();

        this.records = records;
        messageLookup = DefinitionFileLoader.getInstance(context);
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public InhouseRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each branch inflates with attachToRoot false, because RecyclerView attaches the row to
        // its parent itself.
        if ((viewType == 0)) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.inhouse_record_message, parent, false);

            final InhouseRecordAdapter.ViewHolder holder = new InhouseRecordAdapter.ViewHolder(contactView, viewType);

            holder.messageErrorMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at creation, because
                    // a recycled holder shows different items over time.
                    int itemPosition = holder.getAdapterPosition();
                    listener.onItemClick(v, itemPosition);
                }
            });

            // The error mark and the whole card report to the same listener, and the view passed
            // along tells them apart.
            holder.cvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = holder.getAdapterPosition();
                    listener.onItemClick(v, itemPosition);
                }
            });

            return (holder);

        } else if ((viewType == 1)) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.inhouse_record_line, parent, false);

            final InhouseRecordAdapter.ViewHolder holder = new InhouseRecordAdapter.ViewHolder(contactView, viewType);

            holder.lineErrorMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = holder.getAdapterPosition();
                    listener.onItemClick(v, itemPosition);
                }
            });

            holder.cvLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = holder.getAdapterPosition();
                    listener.onItemClick(v, itemPosition);
                }
            });

            return (holder);

        } else if ((viewType == 2)) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.inhouse_record_line_item, parent, false);

            final InhouseRecordAdapter.ViewHolder holder = new InhouseRecordAdapter.ViewHolder(contactView, viewType);

            // Line item rows react only to taps on their name strip, not on the value or
            // definition parts.
            holder.lineNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = holder.getAdapterPosition();
                    listener.onItemClick(v, itemPosition);
                }
            });

            return (holder);

        } else if ((viewType == 3)) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.inhouse_record_out_of_line, parent, false);

            // Text rows get no click handlers.
            return (new InhouseRecordAdapter.ViewHolder(contactView, viewType));

        } else if ((viewType == 98)) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Placeholder rows use a hidden layout, so missing items take up no visible space.
            View contactView = inflater.inflate(R.layout.item_hidden, parent, false);

            return (new InhouseRecordAdapter.ViewHolder(contactView, viewType));

        }

        return (null);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(InhouseRecordAdapter.ViewHolder viewHolder, int position) {

        // Placeholder rows return before getVisibleItem, whose null result for them would
        // otherwise be dereferenced below.
        if (viewHolder.viewType == 98) return;

        int hiddenColor = (((!AppSettings.isLightTheme()) && (!AppSettings.isWhiteTheme())) ?
            context.getResources().getColor(R.color.color_sticker_parent_dark)
            :
            context.getResources().getColor(R.color.color_sticker_parent_light)
        );

        // Get the data model based on position
        JournalItem record = records.getVisibleItem(position);
        // record is non-null here, since getItemViewType maps only null items to 98 and those
        // returned above; the definition is looked up for every type, but only line items read it.
        DefinitionItem definition = messageLookup.selectItem(record.getGroupIndex());

        if (viewHolder.viewType == 0) {
            viewHolder.messageName.setText(Objects.toString(record.getText(), ""));
            viewHolder.messageNumber.setText(Objects.toString(record.getDescription(), ""));

            // Message cards get a fixed background per theme rather than a code colour.
            if (((!AppSettings.isLightTheme()) && (!AppSettings.isWhiteTheme()))) {
                viewHolder.cvMessage.setCardBackgroundColor(0xff37474f);
            } else {
                viewHolder.cvMessage.setCardBackgroundColor(0xffcfd8dc);
            }

            if (record.hasError()) {
                viewHolder.messageErrorMark.setVisibility(View.VISIBLE);
                // The mark shows its negative icon while the record's errors are expanded and the
                // normal icon otherwise; records without an error set it to GONE, so it takes no
                // space.
                if (record.isErrorsExpanded()) {
                    viewHolder.messageErrorMark.setImageResource(R.drawable.ic_action_alert_negative);
                } else {
                    viewHolder.messageErrorMark.setImageResource(R.drawable.ic_action_alert);
                }
            } else {
                viewHolder.messageErrorMark.setVisibility(View.GONE);
            }
        }
        if (viewHolder.viewType == 1) {
            viewHolder.lineName.setText(Objects.toString(record.getText(), ""));
            viewHolder.lineNumber.setText(Objects.toString(record.getDescription(), ""));

            if (record.hasError()) {
                viewHolder.lineErrorMark.setVisibility(View.VISIBLE);
                if (record.isErrorsExpanded()) {
                    viewHolder.lineErrorMark.setImageResource(R.drawable.ic_action_alert_negative);
                } else {
                    viewHolder.lineErrorMark.setImageResource(R.drawable.ic_action_alert);
                }
            } else {
                viewHolder.lineErrorMark.setVisibility(View.GONE);
            }

            // The line colour comes from the record text itself, so that text must be a code of at
            // least three characters, as getColor requires.
            viewHolder.cvLine.setCardBackgroundColor(getColor(Objects.toString(record.getText(), "")));
        }
        if (viewHolder.viewType == 2) {
            // Without a matching definition, none of this row's views are set.
            if (definition != null) {
                viewHolder.itemName.setText(definition.getCode());
                viewHolder.itemNumber.setText(definition.getQualifier());

                // The code cell is coloured by the definition's code, using the same palette as
                // line headers.
                viewHolder.cvLineName.setCardBackgroundColor(getColor(definition.getCode()));

                viewHolder.itemValueName.setText(definition.getName());

                // Spaces become non-breaking spaces and slashes become fraction slashes, so the
                // TextView does not wrap the value at those characters.
                viewHolder.itemValue.setText(Objects.toString(record.getText(), "").replace(" ", "\u00A0").replace("/", "\u2044"));
                // The underline gets one dash per unit of the definition's length, so a length of
                // "10,02" draws ten dashes under the value.
                viewHolder.itemValueUnderline.setText(getDashesFromValue(definition.getLength()));

                if (((!AppSettings.isLightTheme()) && (!AppSettings.isWhiteTheme()))) {
                    viewHolder.cvItemValue.setCardBackgroundColor(0xff323232);
                } else {
                    viewHolder.cvItemValue.setCardBackgroundColor(0xfffefefe);
                }

                if (record.hasError()) {
                    viewHolder.itemErrorText.setVisibility(View.VISIBLE);
                    // For line items, the record description carries the error text shown under
                    // the value.
                    viewHolder.itemErrorText.setText(Objects.toString(record.getDescription(), ""));
                } else {
                    viewHolder.itemErrorText.setVisibility(View.GONE);
                }

                // Position range, length and note appear only while the item is expanded; a start
                // of 5 and an end of 14 show as "5-14".
                if (record.isExpanded()) {
                    viewHolder.itemPosition.setText(definition.getStartPosition() + "-" + definition.getEndPosition());
                    viewHolder.itemLength.setText(definition.getLength());

                    // The note is hidden when it is blank after trimming, and getNote must not
                    // return null here.
                    if (!definition.getNote().trim().isEmpty()) {
                        viewHolder.itemNote.setText(definition.getNote());
                        viewHolder.itemNote.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.itemNote.setVisibility(View.GONE);
                    }

                    viewHolder.definitionLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.definitionLayout.setVisibility(View.GONE);
                }
            }
        }
        if (viewHolder.viewType == 3) {
            // Text rows show a fixed label from resources instead of a definition name.
            viewHolder.itemValueName.setText(context.getResources().getString(R.string.activity_inhouseviewer_textaftertheend));
            viewHolder.itemValue.setText(Objects.toString(record.getText(), ""));

            if (((!AppSettings.isLightTheme()) && (!AppSettings.isWhiteTheme()))) {
                viewHolder.cvItemValue.setCardBackgroundColor(0xff323232);
            } else {
                viewHolder.cvItemValue.setCardBackgroundColor(0xfffefefe);
            }

            if (record.hasError()) {
                // An erroneous text row replaces that label with the unknown-line text and shows
                // the record description as the error.
                viewHolder.itemValueName.setText(context.getResources().getString(R.string.activity_inhouseviewer_textofunknownline));
                viewHolder.itemErrorText.setVisibility(View.VISIBLE);
                viewHolder.itemErrorText.setText(Objects.toString(record.getDescription(), ""));
            } else {
                viewHolder.itemErrorText.setVisibility(View.GONE);
            }
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // The count must agree with the positions that getVisibleItem accepts, since both read the
        // view model's visible items.
        return records.getVisibleCount();
    }

    @Override
    public int getItemViewType(int position) {
        JournalItem record = records.getVisibleItem(position);
        // A missing item yields 98, the hidden placeholder, and any other type comes straight from
        // the record; only 0 to 3 and 98 have layouts in onCreateViewHolder.
        return (record == null ? 98 : record.getType());
    }

    // prepojí výsledok z view modelu s týmto adaptérom
    public void subscribe() {
        // The DiffUtil result sends insert, remove, move and change notifications to this adapter,
        // and like any adapter notification it must run on the main thread.
        records.computeDiff().dispatchUpdatesTo(this);
    }

}
