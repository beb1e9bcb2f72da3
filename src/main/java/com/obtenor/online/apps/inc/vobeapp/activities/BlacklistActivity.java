/*
 * Shows the blacklist_activity layout; inflating without a parent and calling setContentView(View)
 * still gets BaseActivity's wrapped root and connection bar.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;

public class BlacklistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.blacklist_activity, null, false);
        setContentView(contentView);
    }
}
