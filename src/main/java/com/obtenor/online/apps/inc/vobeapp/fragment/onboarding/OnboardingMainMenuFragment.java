/*
 * Inflates the main menu layout and wires its two buttons, logging each press as an analytics
 * button event. The tutorial button casts the hosting activity to OnboardingActivity and lets it
 * start the tutorial, so this step works only inside that activity. The app button opens
 * MainActivity in a new, cleared task with a slide transition.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

/**
 * Last onboarding step: play the poll tutorial, or go to the app.
 */
public class OnboardingMainMenuFragment extends OnboardingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.onboarding_main_menu, container, false);

        ViewUtils.findViewById(contentView, R.id.start_tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the cast below, which throws ClassCastException if the host is not
                // an OnboardingActivity.
                GoogleAnalytics.trackButtonPress("onboarding_start_tutorial");
                ((OnboardingActivity) getActivity()).startTutorial();
            }
        });

        ViewUtils.findViewById(contentView, R.id.start_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("onboarding_start_app");
                // The task is cleared, so back does not return into onboarding.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TASK takes effect only together with NEW_TASK, so both flags are needed to
                // drop the onboarding screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Must come right after startActivity to apply to this transition: the new screen
                // moves in from the right and the old one leaves to the left.
                getActivity().overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });
        return contentView;
    }
}
