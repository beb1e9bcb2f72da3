/*
 * Ends a vobe from the more menu, confirming with the dialog's button, then resumes it. After the
 * end, the test waits for the vobe to be terminated locally and for the backend copy to carry a
 * deadline. After the resume, the deadline must be gone, votes unlocked and multi-select kept,
 * both in the cache and on the backend.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The creator resumes a vobe they ended: no deadline, the locks as before, still multi-select. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class ResumeVobeTest {

    @Test
    public void resumeVobe() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Quiz");
        screen.more("End now");
        screen.press(R.id.error_button);
        screen.device.waitFor("ended", () -> screen.poll() != null && screen.poll().isTerminated());
        // Resume runs only once the backend has the end.
        screen.seenBy(PollScreen.myOtherPhone(), "the end", poll -> poll.get("deadline") != null);

        screen.more("Resume");
        screen.device.waitFor("resumed", () -> !screen.poll().isTerminated());
        assertNull(screen.poll().getDeadline());
        assertFalse(screen.poll().isVoteLocked());
        assertTrue(screen.poll().isMultiSelect());
        // Flags of exactly 0x40 mean multi-select is set and the 0x20 vote lock, like any other
        // flag, is clear.
        screen.seenBy(PollScreen.myOtherPhone(), "the vobe resumed", poll -> poll.get("deadline") == null
                && ((Number) poll.get("flags")).intValue() == 0x40);
    }
}
