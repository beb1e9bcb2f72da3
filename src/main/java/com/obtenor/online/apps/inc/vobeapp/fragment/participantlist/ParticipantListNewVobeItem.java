/*
 * A list row that opens CreateVobeActivity preselected with a list of user ids. Click handlers are
 * attached once in createViewHolder and read uids from the holder at click time. bindViewHolder
 * overwrites those uids on each bind, so a recycled holder launches with the uids of the item it
 * currently shows.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.List;

public class ParticipantListNewVobeItem extends ParticipantListItem {

    private final String bid;
    private List<String> uids;

    public ParticipantListNewVobeItem(String bid, List<String> uids) {
        this.bid = bid;
        this.uids = uids;
    }

    /**
     * The button and the whole row start the same activity. Casting the parent's context to
     * Activity means the RecyclerView must be inflated with an Activity context.
     */
    public static RecyclerView.ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog_participant_new_vobe, parent, false);

        final ViewHolder viewHolder = new ViewHolder(v);

        viewHolder.newVobeButton = ViewUtils.findViewById(v, R.id.newVobe);
        viewHolder.newVobeButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateVobeActivity.startActivity((Activity) parent.getContext(), viewHolder.uids);
                }
            });

        viewHolder.itemView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateVobeActivity.startActivity((Activity) parent.getContext(), viewHolder.uids);
                }
            });

        return viewHolder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        final ViewHolder vh = (ViewHolder) viewHolder;
        // Stores the item's list reference itself, not a copy, so later changes to that list are
        // seen at click time.
        vh.uids = this.uids;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageButton newVobeButton;

        /**
         * Stays null until the holder is first bound.
         */
        public List<String> uids;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
