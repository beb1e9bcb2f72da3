/*
 * Drives a newly created own vobe through its showcase tutorial by clicking the showcase button
 * four times, pausing after each click. It then checks that the showcase is gone, that no pending
 * new bubble or undeleted bubble is left, and that Settings records tutorial hint 2 as seen. The
 * next helper looks up the current showcase on each call, so it may only be called while one is on
 * screen.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's first own vobe walks them through adding an option, voting and inviting, once. */
@RunWith(RobolectricTestRunner.class)
public class FirstVobeShowcaseTest {

    @Test
    public void firstVobeShowcase() {
        PollScreen screen = new PollScreen();
        screen.newVobe("Trip");
        screen.device.waitFor("the showcase", () -> screen.showcase() != null);
        assertTrue(screen.device.shows("Next"));

        // After the first click the demo option appears on its own, so the test waits for it
        // instead of clicking straight on.
        next(screen);
        // the demo option types itself in
        screen.device.waitFor("the demo option", () -> screen.demoOptionShown());
        next(screen);
        next(screen);
        assertTrue(screen.device.shows("Got it"));
        next(screen);

        assertNull(screen.showcase());
        // The demo leaves neither a half-made bubble in the poll state nor a saved bubble in the
        // cache.
        assertNull(screen.poll().getState().getNewBubble());
        assertEquals(0, Cache.getInstance().getUndeletedBubblesOfPoll(screen.poll().getPid()).size());
        assertTrue(Settings.getInstance().tutorialHintSeen(2L));
    }

    private static void next(PollScreen screen) {
        ShowcaseView showcase = screen.showcase();
        screen.device.click(showcase.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
        // Lets queued UI work run for 1500 ms of device time, so the next showcase() call finds
        // the following step's view.
        screen.device.idle(1500);
    }
}
