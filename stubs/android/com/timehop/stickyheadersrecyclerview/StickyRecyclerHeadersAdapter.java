/*
 * Stand-in for the sticky-headers RecyclerView library: the app calls an adapter and decoration API
 * (onCreateHeaderViewHolder(ViewGroup, long), the onDrawHeader hook) that no served version has. A header id of -1
 * means the row has no header; rows with the same id share one header above the first of them.
 */
package com.timehop.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent, long headerId);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
