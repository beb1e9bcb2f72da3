/*
 * Shows the push notification settings screen by inflating its layout and setting it as content;
 * everything else comes from the base activity.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;

public class PushNotificationSettingsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.view_pushnotificationsettings, null, false);
        setContentView(contentView);
    }
}
