/*
 * Drives one phone sign-in through its failures in order, on one device and one server: a short
 * number the backend refuses, a country code with no country, a wrong SMS code, then the right
 * code once the server has stopped. Each stage starts on the screen the previous one left.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone sign-in's error paths: a number the backend refuses or that has no country, a wrong SMS code, no network when the code is sent. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignInErrorsTest {

    @Test
    public void showsTheServersErrorsAndLetsTheUserTryAgain() {
        Device device = new Device();
        Onboarding.signInWithPhone(device);
        device.type(R.id.name_edit_text, "Anna");
        device.click(R.id.name_continue);
        device.click(R.id.skip_button);
        Onboarding.dial(device, "23");
        device.click(R.id.ok_button);
        device.waitFor("the backend's refusal by the number", () -> TooltipManager.getInstance(device.current()).get(0) != null);

        device.type(R.id.country_code, "999");
        assertFalse("no such country", device.view(R.id.ok_button).isEnabled());
        device.type(R.id.country_code, "1");
        device.click(R.id.delete_phone_number);
        Onboarding.enterNumber(device);
        String code = device.server().lastSmsCode(Onboarding.MOBILE);
        // Dials a code that cannot match the one sent: if the sent code is 1111 it dials 2222,
        // otherwise 1111.
        Onboarding.dial(device, code.equals("1111") ? "2222" : "1111");
        device.click(R.id.ok_button);
        device.waitFor("the backend's error", () -> device.dialog() != null);
        device.viewWithText("The confirmation code is not correct.");
        device.clickText("OK");

        // Once the server has stopped, even the correct code fails, which gives the dialog checked
        // below.
        device.server().stop();
        // Four deletes clear the four-digit wrong code, so the correct code is dialled onto an
        // empty field.
        for (int i = 0; i < 4; i++) {
            device.click(R.id.delete);
        }
        Onboarding.dial(device, code);
        device.click(R.id.ok_button);
        device.waitFor("the failure", () -> device.dialog() != null);
        device.viewWithText("The code is not valid for " + Onboarding.MOBILE);
        device.clickText("OK");
        assertTrue(device.view(R.id.ok_button).isEnabled());
    }
}
