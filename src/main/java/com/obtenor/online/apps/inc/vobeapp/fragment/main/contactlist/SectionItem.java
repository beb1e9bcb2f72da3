/*
 * Shows a header row in the contact list: createViewHolder inflates the section layout and keeps
 * its two text views, and bindViewHolder writes the item's label into one of them. getType reports
 * SECTION, so the list can pair this item with that holder.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class SectionItem extends ContactListItem {

    private String label;

    @Override
    public void bindViewHolder(ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {
        // The cast only holds when the adapter gives SECTION items a holder built by
        // createViewHolder; any other holder type throws ClassCastException here.
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        viewHolder.label.setText(label);
    }

    @Override
    public Type getType() {
        return Type.SECTION;
    }

    public static ViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contactlist_item_section, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.label = (TextView) ViewUtils.findViewById(v, R.id.section_label);
        viewHolder.sectionId = (TextView) ViewUtils.findViewById(v, R.id.section_id);
        return viewHolder;
    }

    public static class ViewHolder extends ContactListItemViewHolder<SectionItem> {

        public TextView label;
        public TextView sectionId;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
