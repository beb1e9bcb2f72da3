/*
 * Leaves the onboarding on the SMS code step, starts it again and takes the resume button. It then
 * finishes with the code the server sent and ends on the matched contacts.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user who left the onboarding at the SMS code step starts the app again and resumes there. */
@RunWith(RobolectricTestRunner.class)
public class ResumeOnboardingTest {

    @Test
    public void resumesAtTheStepLeft() {
        Device device = new Device();
        AddressBook.add("Mum", "+12025550100", null);
        Onboarding.upToSmsCode(device, "Anna");

        // Starting sign-in again on the same device is expected to offer resuming instead of a new
        // registration.
        Onboarding.signInWithPhone(device);
        device.click(R.id.resume_registration_button);
        device.waitFor("the SMS code step", () -> Onboarding.showsStep(device, R.id.smscode_message_info));
        Onboarding.enterCode(device);
        // Registration must be confirmed before the contacts step is awaited.
        device.waitFor("the registration", () -> Settings.getInstance().isRegConfirmed());
        device.waitFor("the matched contacts", () -> Onboarding.showsStep(device, R.id.next));
    }
}
