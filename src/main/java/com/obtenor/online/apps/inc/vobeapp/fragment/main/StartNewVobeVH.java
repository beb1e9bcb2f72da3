/*
 * Shows the "start a new vobe" row of the main list. A tap logs two analytics events and opens the
 * vobe-creation screen with a custom transition. A long press logs the events and starts a quick
 * vobe instead. The row holds no data, so binding does nothing and it can't be swiped.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

public class StartNewVobeVH extends MainVH implements View.OnClickListener, View.OnLongClickListener {
    @Override
    public void onBind(String pid) {}

    @Override
    public boolean canBeSwiped() {
        return false;
    }

    public static MainVH create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_main_start_new_vobe, parent, false);
        return new StartNewVobeVH(itemView);
    }

    public StartNewVobeVH(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        GoogleAnalytics.trackButtonPress("vobe_list_new_vobe");
        GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Cell");

        Intent intent = new Intent(v.getContext(), CreateVobeActivity.class);
        // The row's context is cast to Activity so the open animation replaces the default
        // transition of the activity just started.
        v.getContext().startActivity(intent);
        ((Activity) v.getContext()).overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    @Override
    public boolean onLongClick(View view) {
        GoogleAnalytics.trackLongButtonPress("vobe_list_new_vobe");
        GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Cell");

        PollUtils.startNewQuickVobe(view.getContext());
        // Returning true consumes the long press, so releasing the finger doesn't also run
        // onClick.
        return true;
    }
}
