/*
 * Ann sends a chat message in the Lunch vobe, then drags the pin button onto it with raw touch
 * events sent to the enclosing PinDragLayout. A first drag ending in ACTION_CANCEL must leave the
 * pin at scale 1 and create no notes on Bob's side. The same drag ending in ACTION_UP must make a
 * note with her message and uid appear in Bob's update. All coordinates are relative to that
 * layout.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.chat.PinDragLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** In the group chat Ann drags the pin onto her own message; Bob's phone gets the pinned note. A cancelled
 * drag pins nothing. */
@RunWith(RobolectricTestRunner.class)
public class PinNoteTest {

    @Test
    public void draggedPinPinsTheMessageForEveryone() throws Exception {
        Users users = new Users().start().lunch();
        users.main("Lunch");
        users.groupChatFromPush("Where shall we go?");
        users.device.type(R.id.message_edit_text, "The pizza place");
        users.device.click(R.id.send_button);
        // Waiting until Bob's feed has the message ensures it is on the server before it is
        // pinned.
        users.device.waitFor("the message sent", () -> !Users.feed(users.bobUpdate(), "msg").isEmpty());

        View pin = users.device.view(R.id.pin_note_button);
        View layout = pin;
        // Climbs from the pin through its parents to the first PinDragLayout. That layout receives
        // the events, and its origin is the base for both centres.
        while (!(layout instanceof PinDragLayout)) {
            layout = (View) layout.getParent();
        }
        View text = users.device.viewWithText("The pizza place");
        float[] from = centre(layout, pin);
        float[] to = centre(layout, text);
        // For example, a pin 30 pixels high moves the target about 40 pixels down.
        to[1] += 1.33f * pin.getHeight(); // the pin's tip sits above the finger
        // A gesture that the system cancels pins nothing and puts the pin back.
        drag(layout, from, to, MotionEvent.ACTION_CANCEL);
        // Two seconds of idling lets the pin settle before its scale is read.
        users.device.idle(2000);
        // The pin's scale must be back within 0.02 of 1.
        assertEquals("the pin back at its size", 1f, pin.getScaleX(), 0.02f);
        // Bob's update is fetched after the idle, so a note created by the cancelled gesture would
        // already show here.
        for (Map<String, Object> poll : OtherPhone.list(users.bobUpdate(), "polls")) {
            assertEquals("no note from a cancelled drag", 0, OtherPhone.list(poll, "notes").size());
        }
        // The same path and timing as the cancelled drag, now ended with ACTION_UP.
        drag(layout, from, to, MotionEvent.ACTION_UP);

        users.device.waitFor("the note on Bob's phone", () -> {
            for (Map<String, Object> poll : OtherPhone.list(users.bobUpdate(), "polls")) {
                List<Map<String, Object>> notes = OtherPhone.list(poll, "notes");
                if (!notes.isEmpty()) {
                    // Asserting inside the wait fails at once on a wrong note instead of waiting
                    // out the timeout.
                    assertEquals("The pizza place", notes.get(0).get("msg"));
                    assertEquals(users.ann, notes.get(0).get("sender"));
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Plays one gesture, since all events share the same down time. It goes down at from, pauses
     * 150 ms, moves to the midpoint, pauses 50 ms, moves to to, then ends with endAction there.
     * For example, from (100, 500) to (200, 300) passes through (150, 400).
     */
    private static void drag(View layout, float[] from, float[] to, int endAction) {
        long down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, from);
        // Idling past the lift delay before the first move makes the moves drag a lifted pin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the pin lifts after 100 ms
        touch(layout, down, MotionEvent.ACTION_MOVE, new float[] { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(layout, down, MotionEvent.ACTION_MOVE, to);
        touch(layout, down, endAction, to);
    }

    /**
     * Gives the view's centre relative to the layout's top-left, from the window positions of
     * both. A 40×60 view at window (120, 300) in a layout at (0, 200) gives (140, 130).
     */
    private static float[] centre(View layout, View view) {
        int[] origin = new int[2];
        int[] at = new int[2];
        layout.getLocationInWindow(origin);
        view.getLocationInWindow(at);
        return new float[] { at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f };
    }

    private static void touch(View layout, long down, int action, float[] at) {
        // The event time is now, while the down time stays fixed for the whole gesture; the meta
        // state is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        layout.dispatchTouchEvent(event);
        // MotionEvent.obtain takes events from a pool, so each one is recycled after dispatch and
        // must not be used again.
        event.recycle();
    }
}
