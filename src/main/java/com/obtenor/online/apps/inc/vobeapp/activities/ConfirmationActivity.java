/*
 * Shows confirmation_activity through the resource-id setContentView, which BaseActivity wraps in
 * its root, and keeps a reference to the attached ConfirmationFragment. onResume and onPause only
 * defer to BaseActivity, so receiver registration and the connection bar follow the base
 * behaviour.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.confirmation.ConfirmationFragment;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class ConfirmationActivity extends BaseActivity {
    private static final Logger LOGGER = Logger.getLogger(ConfirmationActivity.class);

    private ConfirmationFragment confirmationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirmation_activity);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ConfirmationFragment) {
            confirmationFragment = (ConfirmationFragment)fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
