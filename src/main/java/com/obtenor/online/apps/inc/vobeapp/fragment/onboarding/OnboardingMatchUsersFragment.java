package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MatchMobileUsersTask;

/**
 * Onboarding step that matches the phone's contacts with the server's users. The step shows
 * progress until MatchMobileUsersTask reports "match_users_finished", then moves on to the
 * matched users.
 */
public class OnboardingMatchUsersFragment extends OnboardingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_match_users, container, false);
    }

    @Override
    public void onResume() {
        // The receiver is registered by super.onResume, before the task is queued.
        super.onResume();
        showProgress();
        TaskQueueManager.getInstance().addToQueue(new MatchMobileUsersTask(getActivity()));
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String message, Intent intent) {
        if ("match_users_finished".equals(message)) {
            hideProgress();
            show(OnboardingMatchUsersSuccessFragment.class);
        }
    }
}
