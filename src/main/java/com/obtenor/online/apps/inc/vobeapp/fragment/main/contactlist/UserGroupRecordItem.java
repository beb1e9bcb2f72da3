/*
 * Displays one user group as a contact-list row: an initials image, the group name or an unnamed
 * placeholder, and a one-line list of member names looked up in the caches. Row clicks, row
 * long-clicks and image clicks reach a Listener as an Action, read from whichever item the holder
 * carries. Selection is stored in the item and pushed to the bound holder, animated or as a plain
 * refresh, and group rows report that they cannot be swiped.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class UserGroupRecordItem extends ContactListItem {

    /**
     * getGroupName and getGid cope with a null record and fall back to an empty string and null,
     * but bindViewHolder reads it directly, so an item needs a record before it is bound.
     */
    private final UserGroupRecord userGroupRecord;
    private boolean selected;
    private Listener listener;
    /**
     * Holder last bound to this item, null until the first bind; setSelected uses it to update the
     * visible row.
     */
    private ViewHolder viewHolder;

    public UserGroupRecordItem(UserGroupRecord userGroupRecord) {

        this.userGroupRecord = userGroupRecord;
    }

    public String getGroupName() {

        return userGroupRecord != null && userGroupRecord.getName() != null ? userGroupRecord.getName() : "";
    }

    public UserGroupRecord getUserGroupRecord() {

        return userGroupRecord;
    }

    @Override
    public void bindViewHolder(ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        Context context = viewHolder.itemView.getContext();
        this.viewHolder = viewHolder;
        viewHolder.setItem(this);

        ImageUtils.loadUserInitialsImageInto(context, userGroupRecord.getName(), viewHolder.userImage);

        if (TextUtils.isEmpty(userGroupRecord.getName())) {
            viewHolder.userName.setText(viewHolder.itemView.getResources().getString(R.string.user_group_unnamed));
        } else {
            viewHolder.userName.setText(userGroupRecord.getName());
        }
        List<String> memberUserNames = new ArrayList<String>();

        Cache cache = Cache.getInstance();

        // Each member uid from the group cache is resolved through the user cache, and a uid with
        // no cached user is skipped. For example, a group of three members with one uncached user
        // gives a description of two names joined as "A, B".
        for (String uid : UserGroupCache.getInstance().getAllMemberUidsOfGroup(userGroupRecord.getGid())) {

            UserRecord userRecord = cache.getUser(uid);
            if (userRecord != null) {
                memberUserNames.add(userRecord.getName());
            }
        }

        // With no resolvable members the description is hidden rather than left as an empty line.
        if (memberUserNames.isEmpty()) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setSingleLine(true);
            viewHolder.description.setMaxLines(1);
            viewHolder.description.setText(TextUtils.join(", ", memberUserNames));
        }

        // Resetting the swipe and refreshing the selection after the text is set makes a recycled
        // holder show this item's state rather than its earlier item's.
        viewHolder.resetSwipe();
        viewHolder.updateSelectionState();
    }

    @Override
    public Type getType() {
        return Type.USER_GROUP_RECORD;
    }

    public static ContactListItemViewHolder<? extends ContactListItem> createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_contactlist_item_user, viewGroup, false);
        // Group rows reuse the contact-row layout and its shared holder setup, which provides the
        // image, name and description views that bindViewHolder fills.
        final ViewHolder viewHolder = AbstractContactViewHolder.createViewHolder(new ViewHolder(v), v);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.getItem(), Listener.Action.CLICKED);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.getItem(), Listener.Action.LONG_CLICKED);
                }
                // The long-click is consumed even with no listener, so Android does not also
                // deliver it as an ordinary click.
                return true;
            }
        });
        viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.getItem(), Listener.Action.ICON_CLICKED);
                }
            }
        });
        return viewHolder;
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    public String getGid() {
        return userGroupRecord != null ? userGroupRecord.getGid() : null;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Animates when asked and a holder is bound, and otherwise just refreshes the bound holder.
     * With no holder only the flag changes, and the next bind applies it.
     */
    public void setSelected(boolean selected, boolean animateSelection) {
        this.selected = selected;
        if (animateSelection && viewHolder != null) {
            viewHolder.animateSelection();
        } else if (viewHolder != null) {
            viewHolder.updateSelectionState();
        }
    }

    public interface Listener {

        void onClick(UserGroupRecordItem userGroupRecordListItem, Action action);

        public enum Action {
            CLICKED, ICON_CLICKED, LONG_CLICKED;
        }

    }

    public static class ViewHolder extends AbstractContactViewHolder<UserGroupRecordItem> {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Group rows opt out of horizontal swipe.
         */
        @Override
        public boolean canBeSwiped() {
            return false;
        }
    }
}
