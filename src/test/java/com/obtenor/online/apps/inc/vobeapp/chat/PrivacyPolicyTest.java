/*
 * Drives a fresh install through the onboarding to the phone number step, then opens the browser
 * three times: twice from the info dialog and once from the privacy policy view. Each browser
 * opening is recorded by the device as an intent, and the test checks the action, the address and
 * the order of all three.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On the onboarding's phone number step the user reads the privacy policies and the terms of use in the browser. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void opensThePoliciesAndTheTerms() {
        Users users = new Users();
        users.device.launch();
        users.device.waitForActivity(OnboardingActivity.class);
        // The button must have a click listener before it is clicked, or the click would do
        // nothing and the next step would never appear.
        users.device.waitFor("the login buttons", () -> users.device.view(R.id.button_register_with_phone).hasOnClickListeners());
        users.device.click(R.id.button_register_with_phone);
        users.device.type(R.id.name_edit_text, "Ann");
        users.device.click(R.id.name_continue);
        users.device.waitFor("the picture step", () -> users.device.shows("Add a profile picture"));
        users.device.click(R.id.skip_button);
        // The phone number step is recognised by its info button being in the layout, since later
        // steps look it up by id.
        users.device.waitFor("the phone number step", () -> users.device.current().findViewById(R.id.info_button) != null);

        users.device.click(R.id.info_button);
        // The dialog's first entry is labelled as the service's privacy policy; the two entries
        // are picked in turn below.
        assertEquals("Privacy policy of the service", shadowOf(users.device.alertDialog()).getItems()[0].toString());
        // Picking an entry closes the dialog, so the info button is clicked again before picking
        // the second entry.
        shadowOf(users.device.alertDialog()).clickOnItem(0);
        users.device.pump();
        users.device.click(R.id.info_button);
        shadowOf(users.device.alertDialog()).clickOnItem(1);
        users.device.pump();
        users.device.click(R.id.privacy_policy);

        // Exactly three intents are recorded: dialog entry 0, dialog entry 1, then the privacy
        // policy view, in that order.
        assertEquals(3, users.device.recorded.size());
        assertView("https://www.example.com/privacy", users.device.recorded.get(0));
        assertView("https://vobe.example.com/privacy", users.device.recorded.get(1));
        assertView("https://www.invite-com.example/terms-of-use", users.device.recorded.get(2));
    }

    /**
     * Checks that an intent is a plain VIEW of exactly this address, compared as the whole data
     * string.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
