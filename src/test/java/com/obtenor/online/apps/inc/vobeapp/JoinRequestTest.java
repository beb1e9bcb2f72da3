package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.view.JoinPollRequestPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J35: someone nearby asks to join the creator's published vobe; the creator lets them in from the popup. */
@RunWith(RobolectricTestRunner.class)
public class JoinRequestTest {

    @Test
    public void acceptJoinRequest() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Party");
        OtherPhone bob = new OtherPhone(screen.device.server(), PollScreen.address(), "Bob", "+4915100000002");
        PublishNearbyTest.publish(screen, true);
        screen.device.waitFor("back on the vobe", () -> screen.activity().getMode() == PollActivity.Mode.DEFAULT);
        String pid = screen.poll().getPid();

        bob.execute(map("cmd", "joinPollRequest", "pid", pid, "name", "Bob"));
        screen.device.waitFor("the join request", () -> popup() != null && popup().isShowing());
        TextView description = popup().getContentView().findViewById(R.id.description);
        assertTrue(description.getText().toString().contains("Bob"));
        screen.device.click(popup().getContentView().findViewById(R.id.accept));

        screen.seenBy(bob, "Bob let in", poll -> OtherPhone.list(poll, "participants").size() == 2);
        screen.device.waitFor("Bob in the vobe", () -> screen.poll().getState().getParticipantsList().size() == 2);
    }

    private static PopupWindow popup() {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup instanceof JoinPollRequestPopup ? popup : null;
    }
}
