package com.obtenor.online.apps.inc.vobeapp.main;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGLSurfaceView;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The vobe list, open a vobe from it, swipe to the next vobe. */
@RunWith(RobolectricTestRunner.class)
public class BrowseVobesTest {

    @Test
    public void openVobesFromTheListAndSwipeBetweenThem() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        MainScreen.launchAsAnn(device);
        MainScreen.invite(bob, "lunchpid", "Lunch", MainScreen.ann());
        MainScreen.invite(bob, "moviepid", "Movie", MainScreen.ann());
        device.waitFor("the vobes", () -> device.shows("Lunch") && device.shows("Movie"));
        List<String> texts = device.texts();
        assertEquals("the latest first", true, texts.indexOf("Movie") < texts.indexOf("Lunch"));

        device.clickText("Lunch");
        device.waitForActivity(PollActivity.class);
        device.waitFor("Lunch to show", () -> "lunchpid".equals(SwipeState.getInstance().getAccessiblePoll()));
        device.back();
        device.waitForActivity(MainActivity.class);
        device.clickText("Movie");
        device.waitFor("Movie to show", () -> "moviepid".equals(SwipeState.getInstance().getAccessiblePoll()));

        // a finger drawn from left to right brings the vobe before it
        drag(PollScreen.find(device.current().getWindow().getDecorView(), PollGLSurfaceView.class), 0.1f, 0.9f, 8);
        device.waitFor("Lunch to show again", () -> "lunchpid".equals(SwipeState.getInstance().getAccessiblePoll()));

        // Bob's phone gets the vobe once Ann's first visit has reached the backend
        device.waitFor("Bob to see Ann's visit", () -> {
            try {
                Map<String, Object> lunch = MainScreen.polls(bob).get("lunchpid");
                return lunch != null && MainScreen.participant(lunch, MainScreen.ann()).get("firstvisit") != null;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });

        // a new invitation comes last in the swipe order; Bob taking Ann out of Lunch, before it, leaves it open
        MainScreen.invite(bob, "dinnerpid", "Dinner", MainScreen.ann());
        device.back();
        device.waitForActivity(MainActivity.class);
        device.waitFor("the new vobe", () -> device.shows("Dinner"));
        device.clickText("Dinner");
        device.waitFor("Dinner to show", () -> "dinnerpid".equals(SwipeState.getInstance().getAccessiblePoll()));
        bob.execute(map("cmd", "deleteParticipant", "pid", "lunchpid", "aid", "lunchpid0"));
        device.waitFor("Lunch to go", () -> Cache.getInstance().getPoll("lunchpid") == null);
        device.idle(500);
        assertEquals("dinnerpid", SwipeState.getInstance().getAccessiblePoll());

        // a quick flick from right to left, with no vobe after Dinner, springs back to Dinner
        drag(PollScreen.find(device.current().getWindow().getDecorView(), PollGLSurfaceView.class), 0.9f, 0.1f, 4);
        device.waitFor("the flick to end", () -> !SwipeState.getInstance().isAnimationRunning());
        assertEquals("dinnerpid", SwipeState.getInstance().getAccessiblePoll());
    }

    /** A finger drawn across the vobe at mid height, from and to a fraction of its width, one move every 20 ms. */
    private static void drag(View gl, float fromX, float toX, int moves) {
        long t = SystemClock.uptimeMillis();
        float y = gl.getHeight() / 2f;
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, gl.getWidth() * fromX, y, 0));
        for (int i = 1; i <= moves; i++) {
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, gl.getWidth() * (fromX + (toX - fromX) * i / moves), y, 0));
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + (moves + 1) * 20, MotionEvent.ACTION_UP, gl.getWidth() * toX, y, 0));
    }
}
