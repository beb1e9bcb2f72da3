package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The poll tutorial from the last onboarding step: tooltips, three options typed in, the user's ball dragged
 * onto one; back in onboarding, the tutorial vobe is uploaded for the registered user.
 */
@RunWith(RobolectricTestRunner.class)
public class PollTutorialTest {

    @Test
    public void pollTutorial() throws Exception {
        PollScreen screen = new PollScreen();
        Device device = screen.device;
        Onboarding.upToLastStep(device, "Ann", R.id.start_tutorial_button);
        device.click(R.id.start_tutorial_button);

        BubbleRecord pizza = play(screen);
        device.waitForActivity(OnboardingActivity.class);
        assertUploaded(screen, pizza);
    }

    /** Plays the tutorial that is on screen to its last tooltip and closes it; gives the option voted for. */
    static BubbleRecord play(PollScreen screen) {
        Device device = screen.device;
        PollTutorialActivity tutorial = device.waitForActivity(PollTutorialActivity.class);
        String pid = screen.poll().getPid();
        // each tap closes a tooltip; the one on the second places the first option
        for (int id = 0; id < 3; id++) {
            tooltip(device, tutorial, id);
            screen.tap(new Vec2(160, 250));
        }
        tooltip(device, tutorial, 3);
        List<BubbleRecord> bubbles = Cache.getInstance().getUndeletedBubblesOfPoll(pid);
        assertEquals(3, bubbles.size());
        BubbleRecord pizza = screen.bubble("Pizza");
        screen.drag(screen.atMe(null), screen.at(pizza));
        tooltip(device, tutorial, 4);
        screen.tap(new Vec2(160, 250));
        return pizza;
    }

    /** The tutorial vobe, with the user's vote on this option, is on the backend for the registered user. */
    static void assertUploaded(PollScreen screen, BubbleRecord pizza) throws Exception {
        Device device = screen.device;
        String pid = pizza.getPid();
        assertEquals(pizza.getBid(), screen.me(pid).getVote());
        assertTrue(Settings.getInstance().tutorialHintSeen(2L));

        device.waitFor("the upload", () -> Cache.getInstance().getPoll(pid).isServerAcknowledged());
        OtherPhone annsOtherPhone = PollScreen.myOtherPhone();
        Map<String, Object> uploaded = null;
        long end = System.currentTimeMillis() + 30000;
        while (uploaded == null || OtherPhone.list(uploaded, "bubbles").size() < 3) {
            assertTrue("the uploaded vobe", System.currentTimeMillis() < end);
            device.idle(500);
            for (Map<String, Object> poll : OtherPhone.list(annsOtherPhone.execute(), "polls")) {
                uploaded = pid.equals(poll.get("pid")) ? poll : uploaded;
            }
        }
        assertEquals(pizza.getBid(), OtherPhone.list(uploaded, "participants").get(0).get("vote"));
    }

    private static void tooltip(Device device, PollTutorialActivity tutorial, int id) {
        device.waitFor("tooltip " + id, () -> TooltipManager.getInstance(tutorial).get(id) != null);
    }
}
