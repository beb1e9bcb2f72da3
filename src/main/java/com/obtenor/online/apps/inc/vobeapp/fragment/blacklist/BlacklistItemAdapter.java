/*
 * RecyclerView adapter for BlacklistItem rows, with a single view type; each item inflates and
 * binds its own view holder.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.blacklist;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class BlacklistItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Starts empty, so getItemCount returns zero before the first load.
     */
    private List<BlacklistItem> blacklistItems = Collections.emptyList();

    public void setBlacklistItems(List<BlacklistItem> blacklistItems)
    {
        // The given list itself is kept rather than a copy, and every row is redrawn.
        this.blacklistItems = blacklistItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return BlacklistItem.createViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        blacklistItems.get(position).bindViewHolder(viewHolder);
    }

    @Override
    public int getItemCount()
    {
        return blacklistItems.size();
    }
}
