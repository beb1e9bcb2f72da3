/*
 * Stand-in for Google Analytics' install-referrer receiver: it records nothing, the referrer of an
 * INSTALL_REFERRER broadcast becomes a log line.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.i("CampaignTracking", "install referrer: " + intent.getStringExtra("referrer"));
        }
    }
}
