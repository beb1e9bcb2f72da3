/*
 * Handles install referrer broadcasts. Each intent is first passed to the analytics
 * CampaignTrackingReceiver. Then, for the Play Store install referrer action, the "referrer" extra
 * is kept in private shared preferences so other code can read it later.
 */
package com.obtenor.online.apps.inc.vobeapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Receives referrer info. Uses CampaignTrackingReceiver internally.
 * Stores the received install referrer in shared preferences.
 */
public class LinkReferrerReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = Logger.getLogger(LinkReferrerReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwarded before any check, so analytics receives every broadcast whatever its action.
        new CampaignTrackingReceiver().onReceive(context, intent);
        try {
            // A null action would throw here. The catch below logs it instead of letting it escape
            // onReceive.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    // commit writes synchronously before onReceive returns. The file name and the
                    // key are the same string. A null referrer leaves any earlier stored value in
                    // place.
                    context.getSharedPreferences("invitation_code_install_referrer", Context.MODE_PRIVATE)
                            .edit()
                            .putString("invitation_code_install_referrer", referrer)
                            .commit();
                }
            }
        }
        catch (Exception e) {
            LOGGER.e("Error: ", e);
        }
    }
}
