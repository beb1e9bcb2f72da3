/*
 * Shows the push notification options as a single-column list backed by
 * PushNotificationSettingsItemAdapter, with a back button that finishes the activity. The shared
 * PushNotificationSettingsManager holds the check states, and onPause tells it to save them.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.PushNotificationSettingsManager;

public class PushNotificationSettingsFragment extends BaseFragment {

    public PushNotificationSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_push_notification_settings, container, false);

        RecyclerView settings = (RecyclerView) ViewUtils.findViewById(contentView, R.id.list);
        // The row layout does not depend on content changes, which lets the RecyclerView skip full
        // re-measures when items change.
        settings.setHasFixedSize(true);

        // A GridLayoutManager with one vertical span lays rows out like a plain vertical list.
        int spanCount = 1;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount,
                GridLayoutManager.VERTICAL, false);
        settings.setLayoutManager(layoutManager);

        PushNotificationSettingsItemAdapter itemAdapter = new PushNotificationSettingsItemAdapter();
        settings.setAdapter(itemAdapter);

        ViewUtils.findViewById(contentView, R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left);
            }
        });

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving whenever the fragment pauses persists the toggles when the user leaves, including
        // through the back button's finish.
        PushNotificationSettingsManager.getInstance().saveSettings();
    }
}
