/*
 * Chat row for a message received from another user. createViewHolder inflates the incoming layout
 * and caches its views, and bindViewHolder fills the text, pin marker and timestamp. In group
 * chats, bindViewHolder compares the sender with the neighbouring items, so a run of consecutive
 * messages from one user shows the name only on the first row and the avatar only on the last. The
 * sender record may be null, in which case group headers are hidden and getUid falls back to the
 * message partner. A listener set from outside receives avatar taps.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

public class IncomingMessageRecordItem extends MessageRecordItem {

    /**
     * Sender of the message; may be null, which both the group-chat branch and getUid check for.
     */
    private final UserRecord userRecord;
    /**
     * Not set by the constructor and stays null until setListener is called; avatar taps are
     * ignored while it is null.
     */
    private ChatItemAdapter.Listener listener;


    public IncomingMessageRecordItem(final MessageRecord messageRecord, final ColorSchema colorSchema, final UserRecord userRecord) {
        super(messageRecord, colorSchema);
        this.userRecord = userRecord;
    }


    public void setListener(final ChatItemAdapter.Listener listener) {
        this.listener = listener;
    }


    public static RecyclerView.ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_record_item_in, parent, false);

        final ViewHolder vh = new ViewHolder(v);
        vh.userName = ViewUtils.findViewById(v, R.id.user_name);
        vh.userImage = ViewUtils.findViewById(v, R.id.user_image);
        vh.messageText = ViewUtils.findViewById(v, R.id.message_text);
        // Linkify.ALL makes the text view detect and link every supported kind of link when text
        // is set.
        vh.messageText.setAutoLinkMask(Linkify.ALL);
        vh.timestamp = ViewUtils.findViewById(v, R.id.timestamp);
        vh.pinned = ViewUtils.findViewById(v, R.id.message_pinned);

        return vh;
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, boolean isLatestAnimatable, boolean isGroupChat, ChatItem prevItem, ChatItem nextItem) {
        final ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        final View itemView = viewHolder.itemView;

        final SpannableStringBuilder text = new SpannableStringBuilder();
        final Resources resources = itemView.getResources();
        int bubblesColor = colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE;

        text.append(messageRecord.getMsg());

        // Links are drawn in the same colour as the surrounding text instead of a separate link
        // colour.
        viewHolder.messageText.setLinkTextColor(viewHolder.messageText.getCurrentTextColor());
        viewHolder.messageText.setText(messageRecord.getMsg());
        // 0.7 * 255 = 178.5 truncates to 178, so the bubble background is about 70 percent opaque.
        viewHolder.messageText.getBackground().setAlpha((int) (0.7f * 255));
        viewHolder.pinned.setVisibility(messageRecord.isPinned() ? View.VISIBLE : View.GONE);

        // Default visibility for group versus one-to-one chat; in group chats the branches below
        // may override it.
        viewHolder.userName.setVisibility(isGroupChat ? View.VISIBLE : View.GONE);
        viewHolder.userImage.setVisibility(isGroupChat ? View.VISIBLE : View.GONE);

        if (isGroupChat) {
            // True only when the adjacent item is also an incoming message whose sender has the
            // same uid, so a divider or an outgoing message in between breaks the run.
            final boolean sameUserAsBefore = userRecord != null && prevItem instanceof IncomingMessageRecordItem && ((IncomingMessageRecordItem) prevItem).userRecord != null && ((IncomingMessageRecordItem) prevItem).userRecord.getUid().equals(userRecord.getUid());
            final boolean sameUserAsNext = userRecord != null && nextItem instanceof IncomingMessageRecordItem && ((IncomingMessageRecordItem) nextItem).userRecord != null && ((IncomingMessageRecordItem) nextItem).userRecord.getUid().equals(userRecord.getUid());
            // Middle of a run: the name is hidden and the avatar is INVISIBLE rather than GONE, so
            // it still takes its layout space and the bubbles stay aligned.
            if (sameUserAsBefore && sameUserAsNext) {
                viewHolder.userName.setVisibility(View.GONE);
                viewHolder.userImage.setVisibility(View.INVISIBLE);
            } else if (sameUserAsBefore) {
                viewHolder.userName.setVisibility(View.GONE);
                ImageUtils.loadUserImageInto(itemView.getContext(), userRecord, viewHolder.userImage);
            } else if (sameUserAsNext) {
                viewHolder.userName.setText(userRecord.getName());
                viewHolder.userName.setVisibility(View.VISIBLE);
                viewHolder.userImage.setVisibility(View.INVISIBLE);
            } else {
                // A lone message from this sender gets both name and avatar, while an unknown
                // sender gets neither.
                if (userRecord != null) {
                    viewHolder.userName.setText(userRecord.getName());
                    viewHolder.userName.setVisibility(View.VISIBLE);
                    viewHolder.userImage.setVisibility(View.VISIBLE);
                    ImageUtils.loadUserImageInto(itemView.getContext(), userRecord, viewHolder.userImage);
                } else {
                    viewHolder.userName.setVisibility(View.GONE);
                    viewHolder.userImage.setVisibility(View.GONE);
                }
            }

            // A new handler is attached on every bind; it reads the listener field at tap time, so
            // a listener set after binding is still used.
            viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        listener.onUserImageClicked(userRecord);
                    }
                }
            });
        } else {
            // Cleared so that a holder reused after a group-chat bind carries no click handler.
            viewHolder.userImage.setOnClickListener(null);
        }

        final Time sent = new Time();
        sent.set(messageRecord.getSent().getTime());
        // The time is formatted with the date_chat_message pattern, and its colour is the bubble
        // colour passed through ColorUtils.darken with factor 0.7.
        viewHolder.timestamp.setText(sent.format(resources.getString(R.string.date_chat_message)));
        viewHolder.timestamp.setTextColor(ColorUtils.darken(bubblesColor, 0.7f));
    }


    @Override
    public String getUid() {
        // Falls back to the message partner's uid when no sender record is present.
        return userRecord != null ? userRecord.getUid() : messageRecord.getPartner();
    }


    @Override
    public int getViewType() {
        // Distinguishes incoming rows from outgoing ones (4) and from the base message type (0).
        return 3;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView timestamp;
        public TextView messageText;
        public TextView userName;
        public ImageView userImage;
        public ImageView pinned;


        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
