/*
 * Drives a poll screen through the bubble detail and checks that each change reaches a second
 * participant, Bob, through seenBy. Bob's vote has to be counted before the long press, so the
 * detail can list his name. The test renames the bubble and adds a picture. It then opens the
 * detail again with a second bubble, turns the pager and recreates the activity, and checks that
 * the app comes back as a PollActivity.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** A long press on a bubble opens its detail: who voted for it, its title to rename, its picture to change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleDetailTest {

    @Test
    public void bubbleDetail() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Movie", 0);
        String bid = screen.addBubble("Alien").getBid();
        screen.seenBy(bob, "the bubble", poll -> OtherPhone.list(poll, "bubbles").size() == 1);
        bob.execute(map("cmd", "vote", "pid", "pid-Movie", "aid", "bob", "vote", bid));
        // Device.waitFor pumps the device until the condition holds or 60 s pass; getState is
        // null-checked first because the bubble may have no state until the vote arrives.
        screen.device.waitFor("Bob's vote", () -> screen.bubble("Alien").getState() != null
                && screen.bubble("Alien").getState().getVotes() == 1);

        screen.longPress(screen.rim(screen.bubble("Alien")));
        assertEquals(PollActivity.Mode.BUBBLE_ZOOM, screen.activity().getMode());
        assertTrue(screen.device.shows("Bob"));

        View title = screen.device.view(R.id.bubble_title_text_layout);
        // A lone ACTION_UP at (1, 1) with no ACTION_DOWN before it goes to the title layout; after
        // it the test expects bubble_title_edit to be on screen.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        EditText edit = screen.device.view(R.id.bubble_title_edit);
        edit.setText("Aliens");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // One device step runs due main-looper work, started services and activities, so the DONE
        // action is handled before the wait for Bob begins.
        screen.device.pump();
        screen.seenBy(bob, "the new title", poll -> "Aliens".equals(OtherPhone.list(poll, "bubbles").get(0).get("title")));

        screen.device.click(R.id.image_tab);
        screen.device.click(R.id.addImage);
        screen.pickPicture();
        Map<String, Object> seen = screen.seenBy(bob, "the picture", poll -> OtherPhone.list(poll, "bubbles").get(0).get("bgimage") != null);
        // The bgimage value Bob received must equal the image the renamed bubble holds locally, so
        // both sides carry the same value.
        assertEquals(screen.bubble("Aliens").getImage(), OtherPhone.list(seen, "bubbles").get(0).get("bgimage"));

        // the next page turned to, and the phone turned before its dot is marked
        screen.device.back();
        screen.addBubble("Predator");
        screen.longPress(screen.rim(screen.bubble("Aliens")));
        ((ViewPager) screen.device.view(R.id.bubbles)).setCurrentItem(1);
        PollActivity before = screen.activity();
        before.recreate();
        // recreate swaps in a new instance, so the wait ends once the device's current activity is
        // no longer the one captured before.
        screen.device.waitFor("the turned screen", () -> screen.device.current() != before);
        // A second of pumping lets delayed work in the new activity run before its type is
        // checked.
        screen.device.idle(1000);
        assertTrue(screen.device.current() instanceof PollActivity);
    }
}
