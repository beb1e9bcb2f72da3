/*
 * Row for nearby polls that reuses the new-poll layout and flip card, shows a nearby icon and
 * reports join or dismiss actions. Unlike the parent row, a tap on the front always flips the card
 * instead of showing the poll.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;

public class NearbyPollVH extends NewPollVH {

    public static NearbyPollVH create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_new_poll, parent, false);
        return new NearbyPollVH(view);
    }

    public NearbyPollVH(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(String pid) {
        // Must run first, since NewPollVH.onBind sets stateView INVISIBLE, which the next two
        // lines override.
        super.onBind(pid);

        stateView.setImageResource(R.drawable.ic_nearby);
        stateView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canBeSwiped() {
        return false;
    }

    @Override
    public void onClick(View v) {
        RecordClickListener.Action action = null;

        if (v == contentView) {
            startBackViewSwitchAnimation();
        }
        else if (v == backView) {
            startBackViewSwitchAnimation();
        }
        else if (v == confirmButton) {
            action = RecordClickListener.Action.JOIN_NEARBY_POLL;
            // Confirm and dismiss both flip the card back to the front and report the nearby
            // action.
            startBackViewSwitchAnimation();
        }
        else if (v == dismissButton) {
            action = RecordClickListener.Action.DISMISS_NEARBY_POLL;
            startBackViewSwitchAnimation();
        }

        if (action != null) {
            recordClickListener.onRecordClick(itemView, pid, action);
        }
    }
}
