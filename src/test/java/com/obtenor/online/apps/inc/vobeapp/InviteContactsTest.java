/*
 * Has a second backend user create a vobe of their own, then has the app user create a vobe and
 * invite that user from the more menu's invite mode. The test checks three things: the mode falls
 * back to default, the other phone's update shows the vobe with its title and two participants,
 * and the stub server's push log holds an invite push addressed to that user's uid.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The user invites someone they met in another vobe to their own vobe, from the invite list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class InviteContactsTest {

    @Test
    public void inviteContact() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Bob's vobe");
        screen.press(R.id.mainButton);
        screen.createVobe("Ann's vobe");
        screen.skipShowcase();

        screen.more("Invite friends");
        // Choosing "Invite friends" switches PollActivity into its invite mode before any name can
        // be picked.
        assertEquals(PollActivity.Mode.INVITE_USERS, screen.activity().getMode());
        screen.device.clickText("Bob");
        screen.press(R.id.invite_text_view);

        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        // seenBy waits until the other phone's view of the vobe has two participants, the creator
        // and the invitee, and hands back that poll map.
        Map<String, Object> invited = screen.seenBy(bob, "the invitation", poll -> OtherPhone.list(poll, "participants").size() == 2);
        assertEquals("Ann's vobe", invited.get("title"));
        assertTrue(screen.device.server().pushLog().stream().anyMatch(push -> "invite".equals(push.get("event")) && bob.uid.equals(push.get("to"))));
    }
}
