/*
 * Offers two choices. Start over sends the user to name entry, and resume passes the global
 * Settings to the host activity's resumeOnboarding. Each press is tracked in analytics first.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

/**
 * Lets the user either start the onboarding over or resume the registration.
 */
public class OnboardingResumeFragment extends OnboardingFragment {

    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.onboarding_resume_fragment, container, false);

        ViewUtils.findViewById(v, R.id.start_over_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GoogleAnalytics.trackButtonPress("start_over_button");
                show(OnboardingNameFragment.class);
            }
        });

        ViewUtils.findViewById(v, R.id.resume_registration_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GoogleAnalytics.trackButtonPress("resume_registration_button");
                // The host must be an OnboardingActivity, or this cast throws a
                // ClassCastException.
                OnboardingActivity onboardingActivity = ((OnboardingActivity)getActivity());
                onboardingActivity.resumeOnboarding(Settings.getInstance());
            }
        });
        return v;
    }
}
