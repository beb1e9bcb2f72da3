/*
 * Opens a vobe the other phone created with lock flags and one bubble, then tries three things as
 * a participant. A tap on free space tries to add a bubble, a double tap on the bubble's rim tries
 * to delete it, and a drag from the user's bench onto it tries to vote. After each attempt the
 * test checks that nothing changed and that TooltipManager holds tooltip 0. It hides that tooltip
 * before the next attempt, so each check sees the tooltip raised by its own attempt.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The creator's locks hold for the other participants: no new bubble, no deleted bubble, no vote. */
@RunWith(RobolectricTestRunner.class)
public class LocksTest {

    @Test
    public void locksHoldForParticipants() throws Exception {
        PollScreen screen = new PollScreen();
        screen.othersVobe("Rules", 2 | 4 | 32, "Tea");
        PollActivity activity = screen.activity();

        screen.tap(screen.freeSpot());
        assertEquals(PollActivity.Mode.DEFAULT, activity.getMode());
        assertNotNull("the lock is told", TooltipManager.getInstance(activity).get(0));
        TooltipManager.getInstance(activity).hide(0);

        screen.doubleTap(screen.rim(screen.bubble("Tea")));
        // The bubble survives the double tap on its rim.
        assertNotNull(screen.bubble("Tea"));
        assertNotNull("the lock is told", TooltipManager.getInstance(activity).get(0));
        TooltipManager.getInstance(activity).hide(0);

        screen.drag(screen.atMe(null), screen.at(screen.bubble("Tea")));
        assertNull(screen.me().getVote());
        assertNotNull("the lock is told", TooltipManager.getInstance(activity).get(0));
        // Exactly one undeleted bubble is left in the cache, so neither the add nor the delete
        // went through.
        assertEquals(1, Cache.getInstance().getUndeletedBubblesOfPoll(screen.poll().getPid()).size());
    }
}
