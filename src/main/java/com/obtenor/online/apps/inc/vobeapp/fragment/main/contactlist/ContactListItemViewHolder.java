package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of the contact list and the item it shows. The item is set when the row is bound and
 * cleared when the row is recycled.
 */
public class ContactListItemViewHolder<T extends ContactListItem> extends RecyclerView.ViewHolder {
    T item;

    public ContactListItemViewHolder(View itemView) {
        super(itemView);
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }
}
