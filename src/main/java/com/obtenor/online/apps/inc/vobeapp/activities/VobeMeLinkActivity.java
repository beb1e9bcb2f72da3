/*
 * Shows the activity_vobeme layout, inflated without a parent, and adds no behaviour beyond what
 * BaseActivity provides.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;

public class VobeMeLinkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = getLayoutInflater()
                .inflate(R.layout.activity_vobeme, null, false);

        setContentView(contentView);

    }

}
