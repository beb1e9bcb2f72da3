package com.obtenor.online.apps.inc.vobeapp;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as the platform handles it (robolectric.properties): Robolectric's own activity shadow finishes the activity at
 * once, where the platform first pops the activity's fragment back stack.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = realActivity.getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            realActivity.finish();
        }
    }
}
