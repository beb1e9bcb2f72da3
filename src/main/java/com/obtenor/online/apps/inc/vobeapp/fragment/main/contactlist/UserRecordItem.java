/*
 * Displays one contact as a list row and keeps its selection, image alpha and overlay in the item
 * so they survive view recycling. bindViewHolder fills the image, the name, the new-contact and
 * new-message badges and an optional display name. It then applies the stored alpha, overlay and
 * selection to the holder and resets the swipe. Each tap target wired in createViewHolder reports
 * an Action to the Listener of whichever item the holder carries. The item and its holder point at
 * each other, and binding clears the previous item's link.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.Date;

public class UserRecordItem extends ContactListItem {

    private final PollRecord seenInPoll;
    private UserRecord userRecord;

    private boolean selected;
    /**
     * Held by the item rather than the view, so each bind reapplies it; it defaults to fully
     * opaque.
     */
    private float userImageAlpha = 1f;
    /**
     * May be null; it is passed to the holder unchanged on every bind.
     */
    private Integer userImageOverlayResId;
    private UserRecordItemViewHolder viewHolder;
    /**
     * Shown as the description line when non-empty; otherwise the description stays hidden.
     */
    private final String contactDisplayName;
    private Listener listener;

    public UserRecordItem(UserRecord userRecord, String displayName, PollRecord seenInPoll) {
        this.userRecord = userRecord;
        this.contactDisplayName = displayName;
        this.seenInPoll = seenInPoll;
    }

    public void setUserRecord(UserRecord userRecord) {
        this.userRecord = userRecord;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getUid() {
        return userRecord != null ? userRecord.getUid() : null;
    }

    public String getUserName() {
        return userRecord != null ? userRecord.getName() : "";
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected, boolean animateSelection) {
        this.selected = selected;
        // The animated path checks for a bound holder inside animateSelection, so with no holder
        // neither path touches a view.
        if (animateSelection) {
            animateSelection();
        } else if (viewHolder != null) {
            viewHolder.updateSelectionState();
        }
    }

    private void animateSelection() {
        if (viewHolder != null) {
            viewHolder.animateSelection();
        }
    }

    @Override
    public void bindViewHolder(ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {
        UserRecordItemViewHolder viewHolder = (UserRecordItemViewHolder) recyclerViewHolder;
        Context context = viewHolder.itemView.getContext();

        // Clearing the old item's link means its later setSelected calls no longer change a row
        // that now shows this item.
        if (viewHolder.item != null) {
            viewHolder.item.viewHolder = null;
        }

        this.viewHolder = viewHolder;
        viewHolder.setItem(this);
        // Hidden first and shown again only when a display name exists, so a recycled holder never
        // keeps showing an earlier contact's text.
        viewHolder.description.setVisibility(View.GONE);

        if (userRecord != null) {
            ImageUtils.loadUserImageInto(context, userRecord, viewHolder.userImage);
            viewHolder.userName.setText(userRecord.getName());

            // a contact counts as new for three days after the relationship changed, until the flag is seen
            boolean newUser = !userRecord.isFlags(UserRecord.FLAG_NEW_FLAG_SEEN)
                    && userRecord.getRelationshipUpdated() != null
                    && new DateTimeUtils(userRecord.getRelationshipUpdated(), new Date()).calcDaysBetweenWithZeroTime() < 3;
            // Example: a day count of 2 shows the badge and a count of 3 hides it. A seen flag or
            // a missing update date hides it whatever the count.
            viewHolder.newUserIcon.setVisibility(newUser ? View.VISIBLE : View.GONE);

            // The same flag makes a row click open the chat instead of the profile in
            // UserRecordItemListener.
            boolean newChatMsg = userRecord.isFlags(UserRecord.FLAG_NEW_OOO_MSG);
            viewHolder.newChatMsgIcon.setVisibility(newChatMsg ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(contactDisplayName)) {
                viewHolder.description.setText(contactDisplayName);
                viewHolder.description.setVisibility(View.VISIBLE);
            }
        }

        // These run whether or not a record exists, so an item without a record still shows its
        // stored alpha, overlay and selection.
        viewHolder.setUserImageAlpha(userImageAlpha);
        viewHolder.setUserImageOverlayResId(userImageOverlayResId);
        viewHolder.updateSelectionState();

        viewHolder.resetSwipe();
    }

    @Override
    public Type getType() {
        return Type.USER_RECORD;
    }

    public static ContactListItemViewHolder<? extends ContactListItem> createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_contactlist_item_user, viewGroup, false);
        final UserRecordItemViewHolder viewHolder = AbstractContactViewHolder.createViewHolder(new UserRecordItemViewHolder(v), v);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item, Listener.Action.SHOW);
                }
            }
        });
        // The image has its own tap target: a short tap reports SELECTED instead of opening the
        // row, and a long press is reported like a row long-press.
        viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRecordItem userRecordItem = viewHolder.item;
                if (userRecordItem.listener != null) {
                    userRecordItem.listener.onClick(userRecordItem, Listener.Action.SELECTED);
                }
            }
        });
        viewHolder.userImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false with no listener leaves the long press unhandled, so Android may
                // then deliver it as an ordinary click, which here reports SELECTED.
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item, Listener.Action.LONG_CLICK);
                    return true;
                }
                return false;
            }
        });
        // The two action views are found once per holder and report CHAT and NEW_VOBE directly.
        ViewUtils.findViewById(v, R.id.user_record_chat_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item, Listener.Action.CHAT);
                }
            }
        });
        ViewUtils.findViewById(v, R.id.user_record_new_vobe_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item, Listener.Action.NEW_VOBE);
                }
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item, Listener.Action.LONG_CLICK);
                    return true;
                }
                return false;
            }
        });
        return viewHolder;
    }

    public UserRecord getUserRecord() {
        return userRecord;
    }

    public void setUserImageOverlayResId(Integer userImageOverlayResId) {
        this.userImageOverlayResId = userImageOverlayResId;
    }

    public void setUserImageAlpha(float userImageAlpha) {
        this.userImageAlpha = userImageAlpha;
    }

    public interface Listener {

        void onClick(UserRecordItem userRecordListItem, Action action);

        public enum Action {
            SHOW, CHAT, NEW_VOBE, LONG_CLICK, SELECTED;
        }
    }
}
