package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The creator locks adding and deleting bubbles and voting in the vobe's settings; leaving them saves the locks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class LockSettingsTest {

    @Test
    public void lockSettings() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Budget");
        screen.more("Settings");
        assertEquals(PollActivity.Mode.SETTINGS, screen.activity().getMode());

        screen.press(R.id.controls_text);
        screen.press(R.id.config_vobe_owner_lock);
        screen.device.back();

        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        screen.device.waitFor("the locks", () -> screen.poll().isCreateBubbleLocked() && screen.poll().isVoteLocked());
        assertTrue(screen.poll().isMultiSelect());
        screen.seenBy(PollScreen.myOtherPhone(), "the locks", poll -> ((Number) poll.get("flags")).intValue() == (0x40 | 6 | 32));
    }
}
