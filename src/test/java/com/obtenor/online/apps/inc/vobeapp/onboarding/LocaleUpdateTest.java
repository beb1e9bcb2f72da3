/*
 * Registers Anna and then changes the JVM's default locale twice. The first change is picked up by
 * the next launch, the second by an ACTION_LOCALE_CHANGED broadcast. After each one the test waits
 * until the server's user record holds the new value, in Locale.toString form such as de_DE.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The app tells the backend the phone's language on every start and when the user changes it. */
@RunWith(RobolectricTestRunner.class)
public class LocaleUpdateTest {

    @Test
    public void sendsTheLocaleOnStartAndOnChange() {
        Device device = new Device();
        device.registerUser("Anna", Onboarding.MOBILE);
        // The uid is the key for the user record on the server.
        String uid = Settings.getInstance().getUid();

        Locale.setDefault(Locale.GERMANY);
        device.launch();
        device.waitForActivity(MainActivity.class);
        device.waitFor("de_DE at the backend", () -> "de_DE".equals(device.server().user(uid).get("locale")));

        Locale.setDefault(Locale.FRANCE);
        // Locale.setDefault alone tells the app nothing; the broadcast is what the app reacts to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        device.waitFor("fr_FR at the backend", () -> "fr_FR".equals(device.server().user(uid).get("locale")));
    }
}
