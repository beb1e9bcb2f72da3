/*
 * Bob creates a poll on the server, and Ann opens an invitation link built from its pid and Bob's
 * uid and secret. She confirms and returns to the main screen. The test then fetches Bob's updates
 * until Ann appears among the poll's participants as invited by link. The poll must exist before
 * the link is opened.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ConfirmationActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Ann opens Bob's invitation link to his vobe, sees who invites her to what, accepts, and joins it. */
@RunWith(RobolectricTestRunner.class)
public class AcceptInvitationLinkTest {

    @Test
    public void acceptedInvitationMakesAnnAParticipant() throws Exception {
        Users users = new Users().start();
        // The pid tripspid given here is the one the invitation code below is built from; the two
        // must match.
        users.bob.execute(map("cmd", "createPoll", "pid", "tripspid", "title", "Trip", "creatorParticipantAid", "bobaid01"));
        users.main("Contacts");

        users.openLink("http://invite-com.example/" + IdUtils.getInvitationCode("tripspid", users.bob.uid, users.bob.secret));
        users.device.waitForActivity(ConfirmationActivity.class);
        // Both the inviter's name and the vobe's title must be on screen before OK is pressed.
        users.device.waitFor("the invitation", () -> users.device.shows("Bob") && users.device.shows("Trip"));
        users.device.click(R.id.ok_button);

        users.device.waitForActivity(MainActivity.class);
        users.device.waitFor("the vobe on the main screen", () -> users.device.shows("Trip"));
        // Bob's update lists all his polls with their participants. The wait ends only on an entry
        // with Ann's uid and invitedvia "link", so a participant added any other way does not
        // count.
        users.device.waitFor("Ann among the participants on Bob's phone", () -> {
            for (Map<String, Object> poll : OtherPhone.list(users.bobUpdate(), "polls")) {
                for (Map<String, Object> participant : OtherPhone.list(poll, "participants")) {
                    if (users.ann.equals(participant.get("uid")) && "link".equals(participant.get("invitedvia"))) {
                        return true;
                    }
                }
            }
            // Returning false makes waitFor try again with a fresh update from Bob.
            return false;
        });
    }
}
