/*
 * A row at the top of the chat list that offers to load older messages. It keeps the sort date it
 * was created with and reports view type 1. When bound, it makes the whole row clickable and
 * forwards taps to its OnClickListener, passing itself.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;

import java.util.Date;

public class LoadOlderMessagesItem extends ChatItem {

    private final Date sortDate;
    /**
     * Not final, so a listener can be supplied after construction; taps are ignored while it is
     * null.
     */
    private OnClickListener onClickListener;


    public LoadOlderMessagesItem(final Date date, final OnClickListener onClickListener) {
        sortDate = date;
        this.onClickListener = onClickListener;
    }


    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    @Override
    public int getViewType() {
        return 1;
    }


    @Override
    public Date getSortDate() {
        return sortDate;
    }


    public static ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_older_messages_item, parent, false);

        return new ViewHolder(v);
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, boolean isLatestAnimatable, boolean isGroupChat, ChatItem prev, ChatItem next) {
        // The handler reads the field at tap time, so a listener set after binding still receives
        // clicks.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(LoadOlderMessagesItem.this);
                }
            }
        });
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Receives the tapped item, whose getSortDate gives the date of the oldest loaded row.
     */
    public interface OnClickListener {

        public void onClick(final LoadOlderMessagesItem item);
    }
}
