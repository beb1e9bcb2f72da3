/*
 * Renders the header row of the public-vobes section in the main list. It shows how many public
 * vobes there are and an on/off icon for whether nearby polls are shown. A tap anywhere on the row
 * passes the row's pid to the shared record click listener with the SHOW action.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class SectionTitlePublicVobesVH extends MainVH implements View.OnClickListener {
    /**
     * Passing parent with attachToRoot false gives the row the parent's layout params without
     * adding it to the parent.
     */
    public static SectionTitlePublicVobesVH create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_main_section_public_vobes, parent, false);
        return new SectionTitlePublicVobesVH(itemView);
    }

    public SectionTitlePublicVobesVH(View itemView) {
        super(itemView);
        publicVobeCount = (TextView) ViewUtils.findViewById(itemView, R.id.caption);
        action = (ImageView) ViewUtils.findViewById(itemView, R.id.action);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onBind(String pid) {
        // This bind only stores the pid, so the count and the icon keep whatever an earlier
        // three-argument bind set.
        this.pid = pid;
    }

    public void onBind(String pid, int nbrPublicVobes, boolean nearbyPollsShown) {
        this.pid = pid;
        publicVobeCount.setText(Integer.toString(nbrPublicVobes));
        // The icon depends only on nearbyPollsShown, so the caller must pass the current state on every
        // bind.
        action.setImageResource(nearbyPollsShown ? R.drawable.ic_section_action_on : R.drawable.ic_section_action_off);
    }

    @Override
    public boolean canBeSwiped() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on the row are ignored.
        if (recordClickListener != null) {
            recordClickListener.onRecordClick(itemView, pid, RecordClickListener.Action.SHOW);
        }
    }

    private String pid;
    private TextView publicVobeCount;
    private ImageView action;
}
