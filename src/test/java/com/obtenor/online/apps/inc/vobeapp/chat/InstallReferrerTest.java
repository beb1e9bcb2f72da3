/*
 * Sends the install-referrer broadcast to the app's own package and pumps the device so that
 * delivery happens. It then reads the referrer back from the shared preferences file where the app
 * keeps it.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Play store's install referrer broadcast, as the device delivers it after an install, is kept by the app. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void keepsTheReferrer() {
        Users users = new Users();
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=invite&code=AbCdEfGhI"));
        // Broadcast delivery is queued, so the preference is read only after the device has been
        // pumped.
        users.device.pump();

        // The preference file and its key share one name, and the referrer must come back
        // unchanged, query string included.
        assertEquals("utm_source=invite&code=AbCdEfGhI", context.getSharedPreferences("invitation_code_install_referrer", Context.MODE_PRIVATE)
                .getString("invitation_code_install_referrer", null));
    }
}
