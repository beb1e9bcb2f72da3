/*
 * Publishes the app user's vobe as nearby, then registers two more users whose phones send
 * joinPollRequest commands for its pid, one after the other. The creator answers both through
 * JoinPollRequestPopup. The asking and popup helpers read Robolectric's latest popup window,
 * ignore any that is not a join popup, and look for the requester's name in its description, so
 * each wait ends only when that exact request is on screen. The final state is checked from both
 * sides: three participants in the other phone's update and in the app's poll state.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.view.JoinPollRequestPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Two people nearby ask, one after the other, to join the creator's published vobe; the creator lets both in from
 * the popup, which keeps the first request until it is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinRequestTest {

    @Test
    public void acceptJoinRequest() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Party");
        OtherPhone bob = new OtherPhone(screen.device.server(), PollScreen.address(), "Bob", "+4915100000002");
        PublishNearbyTest.publish(screen, true);
        // Publishing leaves PollActivity in another mode; the pid is read only once it is back in
        // the default mode.
        screen.device.waitFor("back on the vobe", () -> screen.activity().getMode() == PollActivity.Mode.DEFAULT);
        String pid = screen.poll().getPid();

        OtherPhone carl = new OtherPhone(screen.device.server(), PollScreen.address(), "Carl", "+4915100000003");
        bob.execute(map("cmd", "joinPollRequest", "pid", pid, "name", "Bob"));
        screen.device.waitFor("Bob's join request", () -> asking("Bob"));
        // Carl asks while Bob's request is on screen: Carl's shows, and Bob's comes back once Carl is answered
        carl.execute(map("cmd", "joinPollRequest", "pid", pid, "name", "Carl"));
        screen.device.waitFor("Carl's join request", () -> asking("Carl"));
        // Accepting Carl's request is what brings Bob's held request back into the popup.
        screen.device.click(popup().getContentView().findViewById(R.id.accept));
        screen.device.waitFor("Bob's join request again", () -> asking("Bob"));
        screen.device.click(popup().getContentView().findViewById(R.id.accept));

        // Three participants are the creator plus both accepted users.
        screen.seenBy(bob, "Bob and Carl let in", poll -> OtherPhone.list(poll, "participants").size() == 3);
        screen.device.waitFor("Bob and Carl in the vobe", () -> screen.poll().getState().getParticipantsList().size() == 3);
    }

    private static boolean asking(String name) {
        // Returns false while no join popup is showing, so waitFor keeps polling instead of
        // failing on a missing view.
        if (popup() == null || !popup().isShowing()) {
            return false;
        }
        TextView description = popup().getContentView().findViewById(R.id.description);
        return description.getText().toString().contains(name);
    }

    private static PopupWindow popup() {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Any other kind of popup counts as no popup at all.
        return popup instanceof JoinPollRequestPopup ? popup : null;
    }
}
