package com.obtenor.online.apps.inc.vobeapp.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over its own copy of a list of items. Changes reach the view as
 * notifications, animated where the list is changed item by item.
 */
public abstract class ListItemAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    /**
     * With force the whole list is replaced and redrawn; otherwise the shown list is changed into
     * the new one by animated removes, inserts and moves.
     */
    public void setItems(List<T> newItems, boolean force) {
        if (force) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        } else {
            animateTo(newItems);
        }
    }

    /**
     * Items are matched by equals, and each item is expected once in a list. For example [A, B, C]
     * to [C, A, D] removes B, moves C to the front and inserts D.
     */
    public void animateTo(List<T> newItems) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!newItems.contains(items.get(i))) {
                removeItem(i);
            }
        }
        for (int to = 0; to < newItems.size(); to++) {
            T item = newItems.get(to);
            int from = items.indexOf(item);
            if (from < 0) {
                items.add(to, item);
                notifyItemInserted(to);
            } else if (from != to) {
                items.add(to, items.remove(from));
                notifyItemMoved(from, to);
            }
        }
    }

    public T removeItem(int position) {
        T item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    /**
     * Does nothing for an item that isn't shown.
     */
    public void notifyItemChanged(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }
}
