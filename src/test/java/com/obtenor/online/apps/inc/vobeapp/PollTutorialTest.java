package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateTutorialPollWithSubObjectsTask;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * J16: the poll tutorial from the main list: tooltips, three options typed in, the user's ball dragged onto one;
 * then its upload as the onboarding's phone step queues it after registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PollTutorialTest {

    @Test
    public void pollTutorial() throws Exception {
        PollScreen screen = new PollScreen();
        screen.device.registerUser("Ann", "+4915100000001");
        screen.device.launch();
        screen.device.waitForActivity(MainActivity.class);
        screen.clickText("Play the tutorial");
        PollTutorialActivity tutorial = screen.device.waitForActivity(PollTutorialActivity.class);
        String pid = screen.poll().getPid();
        // each tap closes a tooltip; the one on the second places the first option
        for (int id = 0; id < 3; id++) {
            tooltip(screen, tutorial, id);
            screen.tap(new Vec2(160, 250));
        }
        tooltip(screen, tutorial, 3);
        List<BubbleRecord> bubbles = Cache.getInstance().getUndeletedBubblesOfPoll(pid);
        assertEquals(3, bubbles.size());
        BubbleRecord pizza = screen.bubble("Pizza");
        screen.drag(screen.atMe(null), screen.at(pizza));
        tooltip(screen, tutorial, 4);
        screen.tap(new Vec2(160, 250));
        screen.device.waitForActivity(MainActivity.class);

        assertEquals(pizza.getBid(), screen.me(pid).getVote());
        assertTrue(Settings.getInstance().tutorialHintSeen(2L));
        assertFalse(screen.device.shows("Play the tutorial"));

        // the onboarding's phone step uploads the tutorial vobe once the user is registered
        TaskQueueManager.getInstance().addToQueue(new CreateTutorialPollWithSubObjectsTask(RuntimeEnvironment.getApplication(), pid));
        screen.device.waitFor("the upload", () -> Cache.getInstance().getPoll(pid).isServerAcknowledged());
        OtherPhone annsOtherPhone = new OtherPhone(PollScreen.address(), Settings.getInstance().getUid(), Settings.getInstance().getAuthtoken());
        Map<String, Object> uploaded = null;
        long end = System.currentTimeMillis() + 30000;
        while (uploaded == null || OtherPhone.list(uploaded, "bubbles").size() < 3) {
            assertTrue("the uploaded vobe", System.currentTimeMillis() < end);
            screen.device.idle(500);
            for (Map<String, Object> poll : OtherPhone.list(annsOtherPhone.execute(), "polls")) {
                uploaded = pid.equals(poll.get("pid")) ? poll : uploaded;
            }
        }
        assertEquals(pizza.getBid(), OtherPhone.list(uploaded, "participants").get(0).get("vote"));
    }

    private static void tooltip(PollScreen screen, PollTutorialActivity tutorial, int id) {
        screen.device.waitFor("tooltip " + id, () -> TooltipManager.getInstance(tutorial).get(id) != null);
    }
}
