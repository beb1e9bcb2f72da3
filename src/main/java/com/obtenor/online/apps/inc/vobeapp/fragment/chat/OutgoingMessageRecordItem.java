/*
 * Chat row for a message the current user sent. bindViewHolder appends a read-status icon to the
 * message text as an image span and picks the seen-by-all icon from the acks. In a group chat,
 * every participant other than the current user must have acked; in a one-to-one chat, a single
 * ack is enough. It also sets the pin marker and the timestamp and tints the bubble with the
 * schema colour. The participant set is shared with the loader and read at bind time.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.DynamicDrawableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageAckRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.List;
import java.util.Set;

public class OutgoingMessageRecordItem extends MessageRecordItem {

    private final String uid;
    /**
     * The same set object the loader fills, stored as passed.
     */
    private final Set<String> participantUids;


    public OutgoingMessageRecordItem(final MessageRecord messageRecord, final ColorSchema colorSchema, final Set<String> participantUids, final String uid) {
        super(messageRecord, colorSchema);
        this.participantUids = participantUids;
        this.uid = uid;
    }


    public static RecyclerView.ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_record_item_out, parent, false);

        final ViewHolder vh = new ViewHolder(v);
        vh.messageText = ViewUtils.findViewById(v, R.id.message_text);
        vh.messageText.setAutoLinkMask(Linkify.ALL);
        vh.timestamp = ViewUtils.findViewById(v, R.id.timestamp);
        vh.pinned = ViewUtils.findViewById(v, R.id.message_pinned);

        return vh;
    }


    /**
     * Linear scan of the acks; calls equals on uid, so uid must not be null.
     */
    private boolean containsUid(final List<MessageAckRecord> messageAckRecords, final String uid) {
        for (final MessageAckRecord messageAckRecord : messageAckRecords) {
            if (uid.equals(messageAckRecord.getUid())) {
                return true;
            }
        }

        return false;
    }


    /**
     * In a group, returns false when the acks list is missing, and otherwise true only if every
     * other participant appears in it; with no other participants it is true. In a one-to-one
     * chat, any ack counts.
     */
    private boolean seenByAll(final boolean isGroupChat) {
        if (isGroupChat) {
            if (messageRecord.getAcks() != null) {
                for (final String uid : participantUids) {
                    // The current user is skipped, so only the other participants need to have
                    // acked.
                    if (!this.uid.equals(uid)) {
                        if (!containsUid(messageRecord.getAcks(), uid)) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return messageRecord.getAck() != null;
        }
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, boolean isLatestAnimatable, boolean isGroupChat, ChatItem prevItem, ChatItem nextItem) {
        final ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        final View itemView = viewHolder.itemView;

        final SpannableStringBuilder text = new SpannableStringBuilder();
        final Resources resources = itemView.getResources();
        int bubblesColor = colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE;

        text.append(messageRecord.getMsg());

        // Two spaces are appended, and the span covers only the second, so one plain space
        // separates text and icon. Example: text of length 5 puts the span over index 6 to 7.
        int indicatorPosition = text.length();
        text.append("  ");

        Drawable drawable;
        if (seenByAll(isGroupChat)) {
            drawable = resources.getDrawable(R.drawable.message_status_seen_by_all);
        } else {
            drawable = resources.getDrawable(R.drawable.message_status_seen_by_nobody);
        }

        if (drawable != null) {
            // 0.75 * 255 = 191.25 truncates to 191.
            drawable.setAlpha((int) (0.75f * 255));
        }

        final Drawable spanDrawable = drawable;
        // The icon is made a square one text line high so it fits within the line.
        final int lineHeight = viewHolder.messageText.getLineHeight();

        // Gives the icon square bounds of one line height on the first request; later calls return
        // the same instance.
        DynamicDrawableSpan span = new DynamicDrawableSpan() {
            private Drawable mDrawable;

            @Override
            public Drawable getDrawable() {
                if (mDrawable == null) {
                    try {
                        mDrawable = spanDrawable;
                        mDrawable.setBounds(0, 0, lineHeight, lineHeight);
                    } catch (Exception e) {
                    }
                }

                return mDrawable;
            }
        };

        text.setSpan(span, indicatorPosition + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.messageText.setLinkTextColor(viewHolder.messageText.getCurrentTextColor());
        // The SPANNABLE buffer type keeps the image span attached to the text.
        viewHolder.messageText.setText(text, android.widget.TextView.BufferType.SPANNABLE);
        viewHolder.pinned.setVisibility(messageRecord.isPinned() ? View.VISIBLE : View.GONE);

        final Time sent = new Time();
        sent.set(messageRecord.getSent().getTime());
        viewHolder.timestamp.setText(sent.format(resources.getString(R.string.date_chat_message)));
        viewHolder.timestamp.setTextColor(ColorUtils.darken(bubblesColor, 0.7f));

        final Drawable background = viewHolder.messageText.getBackground();
        // The bubble is tinted with the schema colour using SRC_ATOP. Its alpha is 255 for the
        // latest animatable message and 178 otherwise.
        background.setColorFilter(bubblesColor, PorterDuff.Mode.SRC_ATOP);
        background.setAlpha((int) ((isLatestAnimatable ? 1f : 0.7f) * 255));
    }


    @Override
    public String getUid() {
        // Always the current user's uid given at construction, not the message's partner.
        return this.uid;
    }


    @Override
    public int getViewType() {
        // Distinguishes outgoing rows from incoming ones (3) and from the base message type (0).
        return 4;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView pinned;
        public TextView messageText;
        public TextView timestamp;


        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
