/*
 * Shows journal entries from the StickerList singleton as cards in a RecyclerView. getItemViewType
 * maps each entry to one of five row kinds, and onCreateViewHolder inflates the matching layout.
 * The holder looks up only the views that layout has, so onBindViewHolder must check the holder's
 * type before touching type-specific views while it fills text, visibility and card colour.
 * Partner names come from PartnerRepository, and the selected customer comes from CustomerManager;
 * together they decide which sender, recipient and file fields appear. Taps and long presses go
 * back to the listener together with the adapter position.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.time.TimeUtils;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private OnStickerClickListener listener;
    Context context;
    StickerList stickerStore;
    PartnerRepository partnerRepo;
    /**
     * Scratch value rewritten on each bind; only the colour chosen last in onBindViewHolder
     * reaches the card.
     */
    int barColor;
    CustomerManager customerManager;

    /**
     * The listener must also be a Context, since it is cast to one; its application context is
     * used to fetch the three singletons.
     */
    public StickerAdapter(OnStickerClickListener listener) {
        this.listener = listener;
        this.context = ((Context) listener).getApplicationContext();
        this.stickerStore = StickerList.getInstance(this.context);
        partnerRepo = PartnerRepository.getInstance(this.context);
        customerManager = CustomerManager.getInstance(this.context);
    }

    /**
     * onStickerClick receives both card taps and taps on the show-children button, which the
     * listener can tell apart by the view passed in.
     */
    public interface OnStickerClickListener {
        void onStickerClick(View view, int position);
        void onStickerLongClick(View view, int position);
    }

    /**
     * Fields that a row kind does not use stay null, so code reading them must first check
     * viewType.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        public LinearLayout senderLayout;
        public LinearLayout recipientLayout;
        public TextView idText;
        public TextView regTimeText;
        public TextView messageTypeText;
        public TextView senderNameText;
        public TextView recipientNameText;
        public TextView descriptionText;
        public TextView messageCountText;
        public LinearLayout fileLayout;
        public LinearLayout idLayout;
        public LinearLayout stateLayout;
        public LinearLayout descriptionLayout;
        public TextView stateText;

        public RelativeLayout showChildButton;

        public TextView parentIdText;

        public TextView fileText;

        public TextView senderSidText;
        public TextView senderSedidText;
        public TextView recipientRidText;
        public TextView recipientRedidText;
        public TextView senderFileText;
        public TextView recipientFileText;

        public TextView interchangeText;

        /**
         * Stays 0 when the constructor meets an unknown type.
         */
        int viewType = 0;
        public StickerViewHolder(View itemView, int viewType) {
            super(itemView);

            // These common views are looked up for every kind, including the hidden one, whose
            // layout may lack them; findViewById then yields null, and onBindViewHolder returns
            // before using them for hidden rows.
            cardView = itemView.findViewById(R.id.cvStickerItem1);

            senderLayout = itemView.findViewById(R.id.llStickerItemSender1);
            recipientLayout = itemView.findViewById(R.id.llStickerItemRecipient1);

            idText = itemView.findViewById(R.id.tvStickerItemId1);
            regTimeText = itemView.findViewById(R.id.tvStickerItemTReg1);
            messageTypeText = itemView.findViewById(R.id.tvStickerItemMessageType1);
            senderNameText = itemView.findViewById(R.id.tvStickerItemSenderName1);
            recipientNameText = itemView.findViewById(R.id.tvStickerItemRecipientName1);
            descriptionText = itemView.findViewById(R.id.tvStickerItemDescription1);
            messageCountText = itemView.findViewById(R.id.tvStickerItemMessageCnt1);

            fileLayout = itemView.findViewById(R.id.llStickerItemFile1);
            idLayout = itemView.findViewById(R.id.llStickerItemId1);
            LinearLayout interchangeLayout = itemView.findViewById(R.id.llStickerItemInterchange1);
            stateLayout = itemView.findViewById(R.id.llStickerItemState1);
            descriptionLayout = itemView.findViewById(R.id.llStickerItemDescription1);
            stateText = itemView.findViewById(R.id.tvStickerItemState1);

            // Parent kinds 2 and 3 get the show-children button, unfolded kinds 3 and 5 get the
            // sender and recipient detail fields, and child kinds 4 and 5 get the parent id.
            if (viewType == 2) {
                this.viewType = 2;
                showChildButton = itemView.findViewById(R.id.rlStickerShowChildButton1);
            } else if (viewType == 3) {
                this.viewType = 3;
                senderSidText = itemView.findViewById(R.id.tvStickerItemSenderDetailSid1);
                senderSedidText = itemView.findViewById(R.id.tvStickerItemSenderDetailSedid1);
                recipientRidText = itemView.findViewById(R.id.tvStickerItemRecipientDetailRid1);
                recipientRedidText = itemView.findViewById(R.id.tvStickerItemRecipientDetailRedid1);
                senderFileText = itemView.findViewById(R.id.tvStickerItemSenderFile1);
                recipientFileText = itemView.findViewById(R.id.tvStickerItemRecipientFile1);

                showChildButton = itemView.findViewById(R.id.rlStickerShowChildButton1);
            } else if (viewType == 4) {
                this.viewType = 4;
                parentIdText = itemView.findViewById(R.id.tvStickerItemIdParent1);
            } else if(viewType == 5) {
                this.viewType = 5;
                parentIdText = itemView.findViewById(R.id.tvStickerItemIdParent1);
                senderSidText = itemView.findViewById(R.id.tvStickerItemSenderDetailSid1);
                senderSedidText = itemView.findViewById(R.id.tvStickerItemSenderDetailSedid1);
                recipientRidText = itemView.findViewById(R.id.tvStickerItemRecipientDetailRid1);
                recipientRedidText = itemView.findViewById(R.id.tvStickerItemRecipientDetailRedid1);
                senderFileText = itemView.findViewById(R.id.tvStickerItemSenderFile1);
                recipientFileText = itemView.findViewById(R.id.tvStickerItemRecipientFile1);
            } else if(viewType == 1) {
                this.viewType = 1;
            } else return;

            // The file line exists only in the folded layouts, and the interchange line only in
            // the unfolded ones.
            if(viewType == 2 || viewType == 4) {
                fileText = itemView.findViewById(R.id.tvStickerItemFile1);
            }

            if( viewType == 3 || viewType == 5) {
                interchangeText = itemView.findViewById(R.id.tvStickerItemInterchange1);
            }
        }
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        // Hidden rows have no content to fill.
        if(holder.viewType == 1) return;

        // Starts from the parent colour. The child, error and warning checks below may overwrite
        // it, and the last one that applies wins.
        if(AppSettings.isLightTheme() || AppSettings.isWhiteTheme()) {
            barColor = context.getResources().getColor(R.color.color_sticker_parent_light);
        } else {
            barColor = context.getResources().getColor(R.color.color_sticker_parent_dark);
        }

        // The position indexes StickerList directly; a null entry leaves the holder untouched.
        JournalEntry sticker = stickerStore.getSticker(position);
        if( sticker == null ) return;

        // Each field is set on both branches so that a recycled holder never keeps text from its
        // previous entry.
        if(sticker.getMessageType() != null) {
            holder.messageTypeText.setText(sticker.getMessageType());
        } else {
            holder.messageTypeText.setText("");
        }
        // The count shows only above 1: a count of 3 shows "(3)", while 1 or null shows nothing.
        if (sticker.getMessageCount() != null && sticker.getMessageCount() > 1) {
            holder.messageCountText.setText("(" + sticker.getMessageCount() + ")");
        }
        else {
            holder.messageCountText.setText("");
        }
        if(sticker.getRegistrationTime() != null) {
            holder.regTimeText.setText(TimeUtils.formatDateTime(sticker.getRegistrationTime()));
        } else {
            holder.regTimeText.setText("");
        }
        // getNameById yields "" for an id missing from the partner set.
        if(sticker.getSenderId() != null) {
            holder.senderNameText.setText(partnerRepo.getNameById(sticker.getSenderId()));
            // Compares unboxed ints, so a sender equal to the selected customer is hidden unless
            // the entry is unfolded.
            if(sticker.isUnfolded() || customerManager.getSelectedId() != sticker.getSenderId())
                holder.senderLayout.setVisibility(View.VISIBLE);
            else
                holder.senderLayout.setVisibility(View.GONE);
        } else {
            holder.senderNameText.setText("");
        }
        // Same rule as for the sender, so on the selected customer's own messages only the other
        // party shows unless the entry is unfolded.
        if(sticker.getRecipientId() != null) {
            holder.recipientNameText.setText(partnerRepo.getNameById(sticker.getRecipientId()));
            if(sticker.isUnfolded() || customerManager.getSelectedId() != sticker.getRecipientId())
                holder.recipientLayout.setVisibility(View.VISIBLE);
            else
                holder.recipientLayout.setVisibility(View.GONE);
        } else {
            holder.recipientNameText.setText("");
        }
        if(sticker.getId() != null) {
            holder.idText.setText(sticker.getId().toString());
        } else {
            holder.idText.setText("");
        }

        if(sticker.getDescription() != null) {
            holder.descriptionText.setText(sticker.getDescription());
        } else {
            holder.descriptionText.setText("");
        }

        if(sticker.getState() != null) {
            holder.stateText.setText(sticker.getState());
        } else {
            holder.stateText.setText("");
        }

        // Child rows show their parent id and use the child colour instead of the
        // parent colour.
        if(holder.viewType == 4 || holder.viewType == 5) {
            if (sticker.getParentId() != null) {
                holder.parentIdText.setText(sticker.getParentId().toString());
            } else {
                holder.parentIdText.setText("");
            }
            if (AppSettings.isLightTheme() || AppSettings.isWhiteTheme())
                barColor = context.getResources().getColor(R.color.color_sticker_child_light);
            else
                barColor = context.getResources().getColor(R.color.color_sticker_child_dark);
        }

        if(holder.viewType == 3 || holder.viewType == 5) {
            if (sticker.getSenderEdiId() != null) {
                holder.senderSedidText.setText(sticker.getSenderEdiId());
            } else {
                holder.senderSedidText.setText("");
            }
            // Without a sender id the EDI id is blanked too, even when present, so an EDI id never
            // shows without its id; the recipient pair below follows the same rule.
            if (sticker.getSenderId() != null) {
                holder.senderSidText.setText(sticker.getSenderId().toString());
            } else {
                holder.senderSidText.setText("");
                holder.senderSedidText.setText("");
            }
            if (sticker.getRecipientEdiId() != null) {
                holder.recipientRedidText.setText(sticker.getRecipientEdiId());
            } else {
                holder.recipientRedidText.setText("");
            }
            if (sticker.getRecipientId() != null) {
                holder.recipientRidText.setText(sticker.getRecipientId().toString());
            } else {
                holder.recipientRidText.setText("");
                holder.recipientRedidText.setText("");
            }
            // DELIVERY messages never show a sender file name.
            if (sticker.getSenderFileName() != null && !"DELIVERY".equals(sticker.getMessageType())) {
                holder.senderFileText.setText(sticker.getSenderFileName());
            } else {
                holder.senderFileText.setText("");
            }
            if(sticker.getRecipientFileName() != null) {
                holder.recipientFileText.setText(sticker.getRecipientFileName());
            } else {
                holder.recipientFileText.setText("");
            }
            if(sticker.getInterchange() != null) {
                holder.interchangeText.setText(sticker.getInterchange());
            } else {
                holder.interchangeText.setText("");
            }
        }

        // Only parent kinds have the button. It shows only when the entry has children and reports
        // the same position as a card tap.
        if(holder.viewType == 3 || holder.viewType == 2)
            if(sticker.hasChildren()) {
                holder.showChildButton.setVisibility(View.VISIBLE);
                // A new listener on each bind replaces the one left from the holder's previous
                // entry.
                holder.showChildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onStickerClick(v, position);
                    }
                });
            } else {
                holder.showChildButton.setVisibility(View.GONE);
            }

        // Folded rows show one file name. With no selected customer (id 0), a state that is
        // missing, blank, EDIREX or SENDMAIL_SFINX picks the recipient file, and any other state
        // picks the sender file. With a selected customer, the recipient file shows when that
        // customer is the recipient. " " marks no file and hides the line below.
        if(holder.viewType == 4 || holder.viewType == 2) {
            // A missing note counts as not DELIVERY, and a missing message as an empty one.
            if (!"DELIVERY".equals(sticker.getMessageType())) {
                if(customerManager.getSelectedId() == 0) {
                    if (sticker.getState() == null ||
                            sticker.getState().equals("EDIREX") ||
                            sticker.getState().equals("SENDMAIL_SFINX") ||
                            sticker.getState().equals("") ||
                            sticker.getState().equals(" ")) {
                        if (sticker.getRecipientFileName() != null) {
                            holder.fileText.setText(sticker.getRecipientFileName());
                        } else {
                            holder.fileText.setText(" ");
                        }
                    } else {
                        if (sticker.getSenderFileName() != null) {
                            holder.fileText.setText(sticker.getSenderFileName());
                        } else {
                            holder.fileText.setText(" ");
                        }
                    }
                } else {
                    // Boxed comparison, so a null recipient id fails the match and the sender file
                    // is used.
                    if(Integer.valueOf(customerManager.getSelectedId()).equals(sticker.getRecipientId())) {
                        if(sticker.getRecipientFileName() != null) {
                            holder.fileText.setText(sticker.getRecipientFileName());
                        } else {
                            holder.fileText.setText(" ");
                        }
                    } else {
                        if(sticker.getSenderFileName() != null) {
                            holder.fileText.setText(sticker.getSenderFileName());
                        } else {
                            holder.fileText.setText(" ");
                        }
                    }
                }
            } else {
                holder.fileText.setText(" ");
            }
            // foldStickerItems is a bit mask: 1 file, 2 id, 4 state, 8 description. For example, 5
            // shows the file and state lines, each only when it has text, and hides the id and
            // description.
            if((AppSettings.foldStickerItems & 1) != 0 && !holder.fileText.getText().equals(" "))
                holder.fileLayout.setVisibility(View.VISIBLE);
            else
                holder.fileLayout.setVisibility(View.GONE);
            if((AppSettings.foldStickerItems & 2) != 0)
                holder.idLayout.setVisibility(View.VISIBLE);
            else
                holder.idLayout.setVisibility(View.GONE);
            // A state of "" or " " hides the line even when bit 4 is set.
            if((AppSettings.foldStickerItems & 4) != 0 && !holder.stateText.getText().equals("") && !holder.stateText.getText().equals(" "))
                holder.stateLayout.setVisibility(View.VISIBLE);
            else
                holder.stateLayout.setVisibility(View.GONE);
            if((AppSettings.foldStickerItems & 8) != 0)
                holder.descriptionLayout.setVisibility(View.VISIBLE);
            else
                holder.descriptionLayout.setVisibility(View.GONE);
        }

        if(sticker.hasError()) {
            if(AppSettings.isLightTheme() || AppSettings.isWhiteTheme())
                barColor = context.getResources().getColor(R.color.color_sticker_registered_error_light);
            else
                barColor = context.getResources().getColor(R.color.color_sticker_registered_error_dark);
        }

        // Runs after the error check, so an entry flagged with both an error and a warning gets
        // the solved-error colour.
        if(sticker.hasWarning()) {
            if(AppSettings.isLightTheme() || AppSettings.isWhiteTheme())
                barColor = context.getResources().getColor(R.color.color_sticker_solved_error_light);
            else
                barColor = context.getResources().getColor(R.color.color_sticker_solved_error_dark);
        }

        holder.cardView.setCardBackgroundColor(barColor);
        // The click reports the position passed to this bind.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStickerClick(v, position);
            }
        });
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no tap follows it.
                listener.onStickerLongClick(v, position);
                return true;
            }
        });

    }

    /**
     * Inflates the layout for the kind from getItemViewType and passes the kind on so the holder
     * finds its views; values outside 1 to 5 return null.
     */
    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View stickerParent1View = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sticker_item_parent_modif, parent, false);

            return new StickerViewHolder(stickerParent1View, viewType);
        }
        else if(viewType == 3) {
            View stickerParent2View = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sticker_item_parent_unfold, parent, false);

            return new StickerViewHolder(stickerParent2View, viewType);
        }
        else if(viewType == 4) {
            View stickerChild1View = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sticker_item_child_modif, parent, false);
            return new StickerViewHolder(stickerChild1View, viewType);
        }
        else if(viewType == 5) {
            View stickerChild1View = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sticker_item_child_unfold, parent, false);
            return new StickerViewHolder(stickerChild1View, viewType);
        }
        else if(viewType == 1) {
            View itemHiddenView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hidden, parent, false);
            return new StickerViewHolder(itemHiddenView, viewType);
        } else return null;
    }

    /**
     * Counts every entry, including hidden children, which take up empty rows.
     */
    @Override
    public int getItemCount() {
        return stickerStore.size();
    }

    // 1 = hidden, 2 = parent, 3 = parent unfolded, 4 = child, 5 = child unfolded
    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a hidden row.
        JournalEntry sticker = stickerStore.getSticker(position);
        if(sticker == null) return 1;
        // Entries that are not children are parents. Children are shown only when isShown() is
        // true; otherwise they collapse to the hidden type.
        if(!sticker.isChild()) {
            if(sticker.isUnfolded()) return 3;
            else return 2;
        } else {
            if(!sticker.isShown()) return 1;
            if(sticker.isUnfolded()) return 5;
            else return 4;
        }

    }
}
