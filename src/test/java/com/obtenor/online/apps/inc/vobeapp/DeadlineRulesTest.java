/*
 * Tests two deadline rules. UpdateDeadlineAndTimeout turns a deadline and a fixed "now" into two
 * label texts. DeadlineDialView turns handle angles into signed minute steps reported to its
 * listener. Each text case shifts "now" by a known number of milliseconds and reads both labels
 * back.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.DeadlineDialView;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.UpdateDeadlineAndTimeout;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** What the deadline screen says is left, and how turning its dial counts minutes. */
@RunWith(RobolectricTestRunner.class)
public class DeadlineRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView deadline = new TextView(context), timeout = new TextView(context);
    /**
     * The helper writes into the two TextViews above, and assertTexts reads them back after each
     * call.
     */
    private final UpdateDeadlineAndTimeout texts = new UpdateDeadlineAndTimeout(deadline, timeout, context.getResources());

    @Test
    public void remainingTime() {
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MAY, 10, 10, 0, 0);
        // Milliseconds are zeroed so each offset lands on an exact second, e.g. 90 000 ms gives
        // 10:01:30.
        now.set(Calendar.MILLISECOND, 0);
        assertTexts(now, 30 * 1000L, "Today at 10:00", "30 seconds left");
        assertTexts(now, 60 * 1000L, "Today at 10:01", "60 seconds left");
        // a started minute counts whole
        assertTexts(now, 90 * 1000L, "Today at 10:01", "2 minutes left");
        // 500 ms left, under one second, already counts as ended while the deadline still reads
        // 10:00.
        assertTexts(now, 500L, "Today at 10:00", "Ended");
        // 125 minutes is 2 h 5 min, so the deadline reads 12:05 today.
        assertTexts(now, 125 * 60 * 1000L, "Today at 12:05", "2 h 5 min left");
        // 23 h from 10:00 crosses midnight to 09:00, so the deadline reads "Tomorrow" and the
        // exact time moves to the timeout text.
        assertTexts(now, 23 * 3600 * 1000L, "Tomorrow", "Ends at 09:00");
        assertTexts(now, 3 * 24 * 3600 * 1000L, "In 3 days", "Ends on 13.05.2024 at 10:00");
        // A day in the past still gets a day count, negative, with "Ended".
        assertTexts(now, -24 * 3600 * 1000L, "In -1 days", "Ended");
    }

    @Test
    public void dialCountsSnapStepsTheShortWayRound() {
        final List<Integer> steps = new ArrayList<>();
        DeadlineDialView dial = new DeadlineDialView(context);
        dial.setListener(new DeadlineDialView.Listener() {
            @Override
            public void onHandleTouched() {
            }

            @Override
            public void onHandleUpdated(int delta) {
                steps.add(delta);
            }

            @Override
            public void onHandleReleased() {
            }
        });
        // A snap step is π/30, that is 6°, or 60 steps a full turn.
        double step = Math.PI / 30;
        dial.setTargetAngle(Math.PI / 2); // a quarter turn clockwise
        dial.setTargetAngle(-step); // back past the start
        dial.setTargetAngle(step); // forward across the start
        dial.setTargetAngle(3 * Math.PI / 2); // a quarter turn back, across the start
        // Traced: 0 to π/2 is 15 steps. π/2 to -π/30 is -16. -π/30 to π/30 is +2. From π/30 to
        // 3π/2, that is -π/2, the short way is -16 rather than +44.
        assertEquals(Arrays.asList(15, -16, 2, -16), steps);
    }

    private void assertTexts(Calendar now, long left, String expectedDeadline, String expectedTimeout) {
        // invoke takes the deadline first and the current time second, so the texts depend only on
        // the fixed "now".
        texts.invoke(new Date(now.getTimeInMillis() + left), now.getTime());
        assertEquals(expectedDeadline, deadline.getText().toString());
        assertEquals(expectedTimeout, timeout.getText().toString());
    }
}
