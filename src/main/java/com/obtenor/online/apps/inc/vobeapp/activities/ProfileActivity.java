package com.obtenor.online.apps.inc.vobeapp.activities;

import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;

/**
 * Settings screen. Shows activity_profile, which hosts ProfileSettingsFragment and the frameContent
 * container that the fragment fills with DeveloperOptionsFragment.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_profile, null, false);
        setContentView(contentView);
    }
}
