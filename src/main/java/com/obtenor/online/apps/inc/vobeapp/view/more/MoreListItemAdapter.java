/*
 * Feeds a list of MoreListItem rows to a RecyclerView. Row creation and binding are left to
 * MoreListItem, so all rows share one layout and the view type is ignored.
 */
package com.obtenor.online.apps.inc.vobeapp.view.more;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class MoreListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before the first load. setMoreListItems keeps the
     * caller's list reference and redraws every row.
     */
    private List<MoreListItem> moreListItems = Collections.emptyList();

    public void setMoreListItems(final List<MoreListItem> moreListItems) {
        this.moreListItems = moreListItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
        return MoreListItem.createViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        moreListItems.get(position).bindViewHolder(viewHolder);
    }

    @Override
    public int getItemCount() {
        return moreListItems.size();
    }
}
