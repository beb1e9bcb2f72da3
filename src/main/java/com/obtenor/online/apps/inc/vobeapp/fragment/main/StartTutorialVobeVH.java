/*
 * Shows the tutorial entry row of the main list by reusing the new-vobe row layout with its title
 * and description replaced. A tap logs analytics events and opens the poll tutorial screen with
 * the custom open transition. The row carries no data and can't be swiped.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class StartTutorialVobeVH extends MainVH implements View.OnClickListener, View.OnLongClickListener {
    @Override
    public void onBind(String pid) {}

    @Override
    public boolean canBeSwiped() {
        return false;
    }

    public static MainVH create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_main_start_new_vobe, parent, false);
        // The texts are set once per inflated view and stay across rebinds, because onBind does
        // nothing.
        ViewUtils.findViewById(itemView, R.id.title, TextView.class).setText(R.string.start_tutorial_vobe_title);
        ViewUtils.findViewById(itemView, R.id.description, TextView.class).setText(R.string.start_tutorial_vobe_description);
        return new StartTutorialVobeVH(itemView);
    }

    public StartTutorialVobeVH(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        GoogleAnalytics.trackButtonPress("vobe_list_start_tutorial_vobe");
        GoogleAnalytics.trackFirstUserAction("mainMenu_StartTutorial_Cell");

        Intent intent = new Intent(v.getContext(), PollTutorialActivity.class);
        v.getContext().startActivity(intent);
        ((Activity) v.getContext()).overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, so lifting the finger still runs
        // onClick and opens the tutorial.
        return false;
    }
}
