/*
 * The creator ends a vobe with two bubbles from the more menu, presses the error screen's button
 * twice, marks Pasta's rim and accepts. The screen's mode goes from TERMINATE_AND_DECIDE to DECIDE
 * to DEFAULT. The decision is then checked on this phone and in what the server sends the user's
 * other phone.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The creator ends the vobe now, then decides it by marking the winning bubble. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class TerminateAndDecideTest {

    @Test
    public void terminateAndDecide() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Dinner");
        // Only Pasta's bid is kept, because the check on the other phone tells bubbles apart by
        // bid.
        String pasta = screen.addBubble("Pasta").getBid();
        screen.addBubble("Curry");

        screen.more("End now");
        assertEquals(PollActivity.Mode.TERMINATE_AND_DECIDE, screen.activity().getMode());
        // The same button is pressed twice: the first press terminates the poll, the second moves
        // the screen on to deciding.
        screen.press(R.id.error_button);
        assertTrue(screen.poll().isTerminated());
        screen.press(R.id.error_button);
        assertEquals(PollActivity.Mode.DECIDE, screen.activity().getMode());

        screen.tap(screen.rim(screen.bubble("Pasta")));
        screen.press(R.id.accept);
        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        screen.device.waitFor("the decision", () -> screen.poll().isDecided());
        assertTrue(screen.bubble("Pasta").isResult());
        assertFalse(screen.bubble("Curry").isResult());
        screen.seenBy(PollScreen.myOtherPhone(), "the decision", poll -> {
            for (Map<String, Object> bubble : OtherPhone.list(poll, "bubbles")) {
                // Comparing the two booleans returns false when bit 1 is set on a bubble other
                // than Pasta or missing on Pasta. For example, Curry with flags 1 fails, and Pasta
                // with flags 0 fails.
                if ((((Number) bubble.get("flags")).intValue() & 1) != 0 != pasta.equals(bubble.get("bid"))) {
                    return false;
                }
            }
            // Besides the per-bubble bits, the poll itself must have bit 16 set and carry a
            // deadline.
            return (((Number) poll.get("flags")).intValue() & 16) != 0 && poll.get("deadline") != null;
        });
    }
}
