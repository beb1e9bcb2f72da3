/*
 * Routes a link opened with ACTION_VIEW to a target screen once the cache database is ready, then
 * finishes. forward can be reached from onCreate, onResume and the database_ready broadcast.
 * Whichever call first finds the database ready and link data present starts the target and
 * finishes.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class LinkActivity extends BaseActivity {

    private static final Logger LOGGER = Logger.getLogger(LinkActivity.class);

    private Intent startIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // The inflated placeholder layout is all this activity displays while it waits to forward.
        View dummyContentView = inflater.inflate(R.layout.dum_view, null, false);
        setContentView(dummyContentView);

        startIntent = getIntent();
        String action = startIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            forward();
        } else {
            // Any other action closes the activity at once, without forwarding.
            finish();
        }
    }

    /**
     * The receiver is registered only now: a database that became ready after onCreate's check
     * sent its broadcast before it, so forwarding is tried again here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        forward();
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        if ("database_ready".equals(action)) {
            forward();
        }
    }

    private void forward() {
        String dataString = startIntent.getDataString();
        // Until the cache database is ready, and while there is no data, this returns without
        // finishing, so the activity waits for "database_ready". Once finishing, it forwards no
        // more.
        if (!isFinishing() && Cache.getInstance().isDatabaseReady() && dataString != null) {
            LOGGER.i("Resolving link: " + dataString);
            Intent targetIntent = null;
            boolean validLink = false;
            // A link is valid if the http check passes, or if the whole string is one of the three
            // other prefixes followed by 9 or 10 letters, digits, hyphens or underscores. For
            // example, a prefix followed by an 11-character code fails the match.
            validLink = LinkUtils.checkVobeItLinkHttpScheme(dataString);
            if (validLink
                    || dataString.matches("^("
                    + LinkUtils.getVobeItLinkCustomScheme()
                    + "|"
                    + LinkUtils.getVobeMeLinkHttpScheme()
                    + "|"
                    + LinkUtils.getVobeMeLinkCustomScheme()
                    + ")[a-zA-Z0-9-_]{9,10}$")) {
                validLink = true;
            }

            boolean confirmed = Settings.getInstance().isRegConfirmed();
            // Confirmed users go to confirmation for a valid link and to the main screen
            // otherwise. Unconfirmed users go to onboarding only for a valid link, and an invalid
            // link leaves no target.
            if (confirmed) {
                if (validLink) {
                    targetIntent = new Intent(this, ConfirmationActivity.class);
                } else {
                    targetIntent = new Intent(this, MainActivity.class);
                }
                LOGGER.i("Confirmed & target: " + targetIntent);
            } else {
                if (validLink) {
                    targetIntent = new Intent(this, OnboardingActivity.class);
                }
            }

            if (targetIntent != null) {
                // The target starts as the root of a new task with the prior task cleared, and it
                // carries the original data and action so it reads the same link.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                targetIntent.setData(startIntent.getData());
                targetIntent.setAction(startIntent.getAction());
                LOGGER.i("Successfully resolved to target:" + targetIntent.getComponent() + " with data:" + targetIntent.getDataString());
                startActivity(targetIntent);
            } else {
                LOGGER.e("Could not resolve to target! Invalid link! Closing down...");
            }
            // Finishes whether or not a target was found, so an unresolvable link simply closes.
            finish();
        }
    }
}
