/*
 * Tests the creator's "more" menu actions, each driven by touch and then checked both on the local
 * poll and on the server copy through another phone for the same user. The colour is picked by
 * swiping on the colour circle and the background by pressing a grid cell. The deadline is set by
 * dragging the dial handle a quarter turn, then cleared again with the reset button. After each
 * action the activity must be back in DEFAULT mode.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** The creator changes the vobe's colour, its background and sets a deadline by turning the dial, and takes it back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class ChangeVobeTest {

    @Test
    public void colourBackgroundDeadline() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Concert");
        OtherPhone mine = PollScreen.myOtherPhone();

        screen.more("Change colour");
        assertEquals(PollActivity.Mode.CHANGE_COLOR, screen.activity().getMode());
        View colors = screen.device.view(R.id.create_vobe_color_picker);
        // the second colour on the circle, a 1/n turn from the right
        int n = ColorSchemaManager.getInstance().getNumberOfColors();
        // The swipe target radius is half the width less 30 dp; for a 300 px wide picker at
        // density 2 that is 150 - 60 = 90 px.
        float r = colors.getWidth() / 2f - 30 * colors.getResources().getDisplayMetrics().density;
        double angle = 2 * Math.PI / n;
        // Screen y grows downward, so a positive sine lands below the centre: the point sits 2π/n
        // clockwise from the right, e.g. 45° for n = 8.
        Vec2 second = new Vec2(colors.getWidth() / 2f + r * (float) Math.cos(angle), colors.getHeight() / 2f + r * (float) Math.sin(angle));
        screen.swipe(colors, second);
        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        // The colour is read after the swipe and kept in a final local, so the lambda compares
        // against what the app chose.
        String colour = screen.poll().getColor();
        screen.seenBy(mine, "the colour", poll -> colour.equals(poll.get("color")));

        screen.more("Change background");
        RecyclerView backgrounds = screen.device.view(R.id.create_vobe_background_grid_view);
        screen.press(backgrounds.getChildAt(2).findViewById(R.id.vobe_image_grid_view_image));
        // The third grid cell and the third background name are assumed to be the same entry, so
        // the server value must equal this name.
        String background = BackgroundManager.getInstance().getBackgroundNames().get(2);
        screen.seenBy(mine, "the background", poll -> background.equals(poll.get("bgimage")));

        screen.more("Set deadline");
        View dial = screen.device.view(R.id.create_vobe_deadline_dial);
        // the handle starts on the right; a quarter turn clockwise, in steps
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f;
        float stroke = 10 * dial.getResources().getDisplayMetrics().density;
        // The handle radius is half the smaller side less 1.5 strokes and 25 dp; at density 2 on a
        // 300 × 300 dial that gives 150 - 20 - 10 - 50 = 70 px.
        float handle = Math.min(dial.getWidth(), dial.getHeight()) / 2f - stroke - stroke / 2 - 25 * dial.getResources().getDisplayMetrics().density;
        Vec2[] turn = new Vec2[10];
        for (int i = 0; i < turn.length; i++) {
            // The angle runs from 0 to π/2 in nine steps of π/18, so the last point is straight
            // below the centre, a quarter turn clockwise.
            double a = Math.PI / 2 * i / (turn.length - 1);
            turn[i] = new Vec2(cx + handle * (float) Math.cos(a), cy + handle * (float) Math.sin(a));
        }
        screen.swipe(dial, turn);
        screen.device.clickText(screen.activity().getString(R.string.label_done));
        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        long minutes = (screen.poll().getDeadline().getTime() - new Date().getTime()) / 60000;
        // A quarter turn is 15 minute steps (π/2 divided by steps of π/30). Time spent since the
        // deadline was set, plus truncating integer division, can make the measured value 14.
        assertTrue("deadline in " + minutes + " minutes", minutes == 14 || minutes == 15);
        screen.seenBy(mine, "the deadline", poll -> poll.get("deadline") != null);

        // and takes it back: the server's copy loses it too
        screen.more("Change deadline");
        screen.device.click(R.id.create_vobe_deadline_reset_timer);
        screen.device.clickText(screen.activity().getString(R.string.label_skip));
        // Reset and skip must leave the local poll with a null deadline, not just an unchanged
        // one.
        assertNull(screen.poll().getDeadline());
        screen.seenBy(mine, "no deadline", poll -> poll.get("deadline") == null);
    }
}
