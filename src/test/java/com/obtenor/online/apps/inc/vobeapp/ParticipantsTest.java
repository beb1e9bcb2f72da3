/*
 * Opens a vobe the other phone created and reaches the participant list from the more menu. It
 * taps the other user's name to open the profile, then backs out twice, checking PollActivity's
 * mode at each step. The first back has to land on ParticipantListFragment in the
 * swipe_back_layout container, so the profile sits above the list rather than replacing it.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vobe's participants from the more menu; one of them tapped shows their profile. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

    @Test
    public void participantListAndProfile() throws Exception {
        PollScreen screen = new PollScreen();
        screen.othersVobe("Gym", 0, "Monday");
        screen.more("Participants");
        assertEquals(PollActivity.Mode.PARTICIPANT_LIST, screen.activity().getMode());
        assertTrue(screen.device.shows("Bob"));

        screen.device.clickText("Bob");
        assertEquals(PollActivity.Mode.USER_PROFILE, screen.activity().getMode());
        // The profile is filled in with the tapped user's name.
        assertEquals("Bob", ((TextView) screen.device.view(R.id.user_name)).getText().toString());

        screen.device.back();
        // The fragment is looked up by its container id, not by the activity's mode.
        assertTrue(screen.activity().getFragmentManager().findFragmentById(R.id.swipe_back_layout) instanceof ParticipantListFragment);
        screen.device.back();
        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
    }
}
