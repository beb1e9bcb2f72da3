/*
 * Drives Ann's main screen against the test backend. Carl, whose phone is kept out of Ann's
 * address book, creates two vobes and invites Ann. The test confirms one invitation card and
 * dismisses the other. Confirming opens the vobe in PollActivity and waits until the cached poll
 * is no longer new. Dismissing waits for the row to leave the list. Carl's next update from the
 * backend is then read: Ann's participant row in Party must have a first visit and no delete time,
 * and her row in Quiz must have a delete time.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Accept or decline a new vobe invitation in the list (from someone who is not a friend, so the card flips). */
@RunWith(RobolectricTestRunner.class)
public class AnswerInvitationTest {

    @Test
    public void acceptOneInvitationAndDeclineTheOther() throws Exception {
        Device device = new Device();
        // false keeps Carl out of Ann's address book, so he counts as someone who is not a friend
        // and his invitations arrive as cards that flip.
        OtherPhone carl = MainScreen.phone(device, "Carl", "+491705550001", false);
        MainScreen.launchAsAnn(device);
        MainScreen.invite(carl, "partypid", "Party", MainScreen.ann());
        MainScreen.invite(carl, "quizpid", "Quiz", MainScreen.ann());
        device.waitFor("the invitations", () -> device.shows("Party") && device.shows("Quiz"));

        View party = device.rowWithText("Party");
        // A tap on the card's content flips it; the confirm button only becomes visible after the
        // flip, so the click waits for it.
        device.click(party.findViewById(R.id.content));
        device.waitFor("the card to flip", () -> party.findViewById(R.id.confirmButton).isShown());
        device.click(party.findViewById(R.id.confirmButton));
        device.waitForActivity(PollActivity.class);
        device.waitFor("the vobe", () -> "partypid".equals(SwipeState.getInstance().getAccessiblePoll()));
        // Leaving before the cached poll stops being new could skip the first visit, and the check
        // on Carl's update at the end depends on it.
        device.waitFor("the first visit", () -> !Cache.getInstance().getPoll("partypid").isNewpoll());

        device.back();
        device.waitForActivity(MainActivity.class);
        View quiz = device.rowWithText("Quiz");
        device.click(quiz.findViewById(R.id.content));
        device.waitFor("the card to flip", () -> quiz.findViewById(R.id.dismissButton).isShown());
        device.click(quiz.findViewById(R.id.dismissButton));
        device.waitFor("the row to go", () -> !device.shows("Quiz"));
        // The pause gives the dismiss time to reach the backend before Carl's update is read.
        device.idle(1000);

        Map<String, Map<String, Object>> polls = MainScreen.polls(carl);
        Map<String, Object> annInParty = MainScreen.participant(polls.get("partypid"), MainScreen.ann());
        assertNotNull(annInParty.get("firstvisit"));
        assertNull(annInParty.get("deletetime"));
        assertNotNull(MainScreen.participant(polls.get("quizpid"), MainScreen.ann()).get("deletetime"));
        assertTrue(device.shows("Party"));
    }
}
