package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BenchLayoutStrategy;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantBallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Where the bench seats participants and what a touch on the poll hits (a 320 x 470 mdpi screen, header 72). */
@RunWith(RobolectricTestRunner.class)
public class PollLayoutRulesTest {

    /** The invite button's inset (12 dp margin + half of 48 dp) and the grid's cell: six columns share the rest. */
    private static final float INSET = 36, CELL = (320 - 2 * INSET) / 5, BOTTOM = 470;

    @Before
    public void layout() {
        PollGeometry.getInstance().setDisplayMetrics(Robolectric.buildActivity(Activity.class).setup().get());
        PollGeometry.getInstance().setGlobalLayout(new Rectangle(0, 0, 320, 470), new Rectangle(0, 0, 320, 72),
                new Rectangle(56, 0, 208, 72));
    }

    @Test
    public void benchSnakesUpwardFromBesideTheInviteButton() {
        BenchLayoutStrategy bench = BenchLayoutStrategy.getInstance();
        // the bottom row: five seats from the left, the invite button in the sixth
        assertSeat(bench.getBenchPosition(0), INSET, BOTTOM - INSET, 0);
        assertSeat(bench.getBenchPosition(4), INSET + 4 * CELL, BOTTOM - INSET, 0);
        // the next row goes back from the right, above the invite button
        assertSeat(bench.getBenchPosition(5), INSET + 5 * CELL, BOTTOM - INSET - CELL, 1);
        assertSeat(bench.getBenchPosition(10), INSET, BOTTOM - INSET - CELL, 1);
        // and the one above from the left again
        assertSeat(bench.getBenchPosition(11), INSET, BOTTOM - INSET - 2 * CELL, 2);
        assertEquals(4, bench.getLastBenchPositionOfRow(1));
        assertEquals(10, bench.getLastBenchPositionOfRow(2));
        // seats end below the title; a participant beyond them takes the last seat
        BenchLayoutStrategy.Position last = bench.getBenchPosition(1000);
        assertTrue(last.pos.y - CELL / 2 >= 72);
        assertTrue(last.pos.y - CELL / 2 - CELL < 72);
        assertSame(last, bench.getBenchPosition(last.n));
    }

    @Test
    public void touchesHitTheNearestBallAndOnlyTheBubblesArea() {
        PollState poll = new PollState();
        assertTrue(poll.isInsideBubblesArea(new Vec2(160, 240)));
        assertFalse("the header", poll.isInsideBubblesArea(new Vec2(160, 40)));
        poll.updateBenchHeight(100);
        assertFalse("the bench", poll.isInsideBubblesArea(new Vec2(160, 420)));
        assertTrue(poll.isInsideBubblesArea(new Vec2(160, 360)));

        ParticipantBallRef left = ball(100, 100), right = ball(150, 100);
        // a ball is hit within its radius (20) and 10 more, the edge included; the nearer ball wins
        assertSame(left, PollUtils.findNearestBall(new Vec2(100, 130), 10, Arrays.asList(left, right)));
        assertNull(PollUtils.findNearestBall(new Vec2(100, 131), 10, Arrays.asList(left, right)));
        assertSame(right, PollUtils.findNearestBall(new Vec2(128, 100), 10, Arrays.asList(left, right)));
        assertSame(left, PollUtils.findNearestBall(new Vec2(122, 100), 10, Arrays.asList(left, right)));
    }

    private static void assertSeat(BenchLayoutStrategy.Position seat, float x, float y, int row) {
        assertEquals(x, seat.pos.x, 0.01f);
        assertEquals(y, seat.pos.y, 0.01f);
        assertEquals(row, seat.rowNumber);
    }

    private static ParticipantBallRef ball(float x, float y) {
        ParticipantState state = new ParticipantState();
        state.getPos().set(x, y);
        state.setCurrentRadius(20);
        return new ParticipantBallRef(new ParticipantRecord(), state);
    }
}
