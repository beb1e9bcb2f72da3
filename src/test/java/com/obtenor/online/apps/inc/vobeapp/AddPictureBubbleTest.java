/*
 * Drives a PollScreen through adding a picture bubble. A long press at the poll's centre must
 * enter NEW_BUBBLE mode, pickPicture supplies the picture, and the test then waits for a bubble
 * with an image, both in this app and in the other phone's copy of the poll.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** A long press on free space offers camera or gallery; a picture from the gallery, cropped, becomes a bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPictureBubbleTest {

    @Test
    public void addPictureBubble() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Holiday");
        screen.longPress(new Vec2(screen.poll().getState().getCenter()));
        assertEquals(PollActivity.Mode.NEW_BUBBLE, screen.activity().getMode());

        screen.pickPicture();

        // The picture bubble has an empty title. The bubble can exist before its image is set, so
        // the wait checks both, and waitFor lets the asynchronous crop and save finish.
        screen.device.waitFor("the picture bubble", () -> screen.bubble("") != null && screen.bubble("").getImage() != null);
        BubbleRecord bubble = screen.bubble("");
        assertTrue(bubble.getState().hasImage());
        // seenBy keeps fetching the other phone's view until the predicate holds. It checks for
        // exactly one bubble and a non-null bgimage.
        Map<String, Object> seen = screen.seenBy(bob, "the picture bubble", poll -> OtherPhone.list(poll, "bubbles").size() == 1
                && OtherPhone.list(poll, "bubbles").get(0).get("bgimage") != null);
        assertNotNull(seen);
    }
}
