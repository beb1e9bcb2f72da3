package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving a vobe saves where its bubbles were; the saved layout is what the vobe shows when reopened. */
@RunWith(RobolectricTestRunner.class)
public class SavepointTest {

    @Test
    public void savepoint() throws Exception {
        PollScreen screen = new PollScreen();
        screen.othersVobe("Colours", 0, "Red", "Blue");
        BubbleRecord redBubble = screen.bubble("Red");
        screen.at(redBubble);
        String pid = screen.poll().getPid();

        screen.device.click(R.id.mainButton);
        screen.device.waitForActivity(MainActivity.class);
        // where the bubble stood when the vobe was left: the drawing stops with it
        Vec2 red = new Vec2(redBubble.getState().getPos());

        // the rows, as a restarted app reads them
        screen.device.waitFor("the savepoint", () -> BubbleRecord.find(BubbleRecord.class, "bid = ?", "Red").get(0).getLastx() != 0);
        BubbleRecord saved = BubbleRecord.find(BubbleRecord.class, "bid = ?", "Red").get(0);
        assertEquals(red.x, saved.getLastx(), 1f);
        assertEquals(red.y, saved.getLasty(), 1f);
        assertNotNull(PollRecord.find(PollRecord.class, "pid = ?", pid).get(0).getLastvisit());

        screen.device.clickText("Colours");
        screen.open();
        // where it was left, give or take the balls' drift
        Vec2 shown = new Vec2(screen.bubble("Red").getState().getPos());
        assertEquals(saved.getLastx(), shown.x, 5f);
        assertEquals(saved.getLasty(), shown.y, 5f);
    }
}
