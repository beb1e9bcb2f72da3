/*
 * Goes up to the SMS code step and checks that the first code was sent by SMS. It then advances
 * the main looper by 30 s and asks for a call, waiting until the server sends a VOICE code.
 * Finally it follows the description's link back to the phone step and checks that the number
 * field holds the national number.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** No SMS code arrives; after 30 s the app offers a call, and from the number the user goes back to correct it. */
@RunWith(RobolectricTestRunner.class)
public class NoCodeReceivedTest {

    @Test
    public void callsTheUserThenLetsTheNumberBeCorrected() {
        Device device = new Device();
        Onboarding.upToSmsCode(device, "Anna");
        assertEquals("SMS", device.server().lastCodeType(Onboarding.MOBILE));

        // Advancing the looper makes the call offer appear without waiting 30 real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        device.clickText("Call me");
        device.waitFor("the call", () -> "VOICE".equals(device.server().lastCodeType(Onboarding.MOBILE)));

        TextView description = device.view(R.id.description);
        Spanned text = (Spanned) description.getText();
        // A span is not a view, so the first ClickableSpan's onClick is called directly with the
        // TextView.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(description);
        // Pumping runs the UI work the link started before the next screen is searched.
        device.pump();
        device.clickText("Correct the phone number");
        assertEquals(Onboarding.NATIONAL, ((EditText) device.view(R.id.phone_number)).getText().toString());
    }
}
