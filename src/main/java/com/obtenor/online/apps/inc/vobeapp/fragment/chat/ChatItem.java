/*
 * Abstract row of the chat list: each item names its view type, binds a view holder with its
 * neighbours in view, and supplies the date it sorts by.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.support.v7.widget.RecyclerView;

import java.util.Date;

public abstract class ChatItem {

	public abstract int getViewType();

	public abstract void bindViewHolder(RecyclerView.ViewHolder holder, boolean highlighted, boolean isGroupChat, ChatItem prevChatItem, ChatItem nextChatItem);

	public abstract Date getSortDate();
}
