/*
 * Renders a single tappable row whose whole area and whose button both report a click to an
 * optional Listener. createViewHolder wires both click handlers once per holder. The handlers read
 * the listener from whichever item the holder currently carries, so bindViewHolder must hand the
 * holder its item before a tap can be handled. setListener can be called before or after binding,
 * and with a null listener a tap does nothing.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class StartFbFriendsConnectItem extends ContactListItem {

    private ViewHolder viewHolder;
    private Listener listener;

    @Override
    public void bindViewHolder(ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        this.viewHolder = viewHolder;
        // Giving the holder this item is what lets the click handlers find the current listener; a
        // recycled holder then reports to the newly bound item, not to the old one.
        viewHolder.setItem(this);
    }

    @Override
    public Type getType() {
        return Type.FBFRIENDS_CONNECT;
    }

    public static ContactListItemViewHolder<? extends ContactListItem> createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_start_fb_friends_connect, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.fbFriendsConnectButton = (ImageView) ViewUtils.findViewById(v, R.id.fbFriends_connect_button);

        // Row and button forward to the same callback, so a tap on either has the same effect.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick();
                }
            }
        });
        viewHolder.fbFriendsConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick();
                }
            }
        });
        return viewHolder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends ContactListItemViewHolder<StartFbFriendsConnectItem> {

        public ImageView fbFriendsConnectButton;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface Listener {
        void onClick();
    }
}
