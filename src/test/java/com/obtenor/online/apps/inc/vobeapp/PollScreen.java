package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.CropActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The poll screen tests' ways in (the user's own vobe through the create wizard, or another user's vobe from the main
 * list), their fingers on the screen (gestures on the GL view, taps on the overlay), and what the poll shows.
 */
public class PollScreen {

    public final Device device = new Device();

    /** Registers the app's user, creates a vobe from the main list's new-vobe button, and waits on its poll screen. */
    public PollActivity newVobe(String title) {
        device.registerUser("Ann", "+4915100000001");
        device.launch();
        return createVobe(title);
    }

    /** From the main list: the new-vobe button, a title, the first colour, no deadline; waits on its poll screen. */
    public PollActivity createVobe(String title) {
        device.waitForActivity(MainActivity.class);
        device.click(R.id.new_vobe_button);
        device.waitForActivity(CreateVobeActivity.class);
        device.type(R.id.newVobeEditText, title);
        device.click(R.id.continueButton);
        // the first colour sits on the right of the circle, 30 dp in
        View colors = device.view(R.id.create_vobe_color_picker);
        swipe(colors, new Vec2(colors.getWidth() - 30 * colors.getResources().getDisplayMetrics().density, colors.getHeight() / 2f));
        device.clickText(device.current().getString(R.string.label_skip));
        PollActivity activity = open();
        String pid = activity.getAccessiblePoll(true).getPid();
        // as a user reads the screen: the backend's copy of the new vobe arrives before the first tap on it
        device.waitFor("the backend's copy", () -> Cache.getInstance().getPoll(pid).isServerAcknowledged());
        device.idle(500);
        return activity;
    }

    /**
     * Registers the app's user; another user (returned) makes a vobe with both of them in it; the app's user opens it
     * from the main list once it has arrived.
     */
    public OtherPhone othersVobe(String title, String... bubbles) throws IOException {
        return othersVobe(title, 0x40, bubbles);
    }

    /** As above, with the vobe's flags (0x40 multi-select, 0x20 votes locked, ...) and bubbles of the other user. */
    public OtherPhone othersVobe(String title, int flags, String... bubbles) throws IOException {
        device.registerUser("Ann", "+4915100000001");
        OtherPhone bob = new OtherPhone(device.server(), address(), "Bob", "+4915100000002");
        String pid = "pid-" + title;
        bob.execute(map("cmd", "createPoll", "pid", pid, "title", title, "creatorParticipantAid", "bob", "flags", flags),
                map("cmd", "createParticipant", "pid", pid, "aid", "ann", "uid", Settings.getInstance().getUid(), "name", "Ann"));
        for (String bubble : bubbles) {
            bob.execute(map("cmd", "createBubble", "pid", pid, "bid", bubble, "title", bubble));
        }
        device.launch();
        device.waitForActivity(MainActivity.class);
        device.waitFor("the vobe in the list", () -> findText(device.current().getWindow().getDecorView(), title) != null);
        // an invitation from someone who is not a friend turns its card to be confirmed first
        device.clickText(title);
        device.idle(1000);
        device.click(R.id.confirmButton);
        open();
        return bob;
    }

    /**
     * Waits until the other user, asking the backend, gets the vobe in a state that passes the check; returns it. The
     * other phone gets the vobe whenever it has changed since that phone last asked.
     */
    public Map<String, Object> seenBy(OtherPhone other, String what, Predicate<Map<String, Object>> check) throws IOException {
        String pid = poll().getPid();
        long end = System.currentTimeMillis() + 60000;
        Map<String, Object> seen = null;
        while (System.currentTimeMillis() < end) {
            for (Map<String, Object> poll : OtherPhone.list(other.execute(), "polls")) {
                if (pid.equals(poll.get("pid"))) {
                    seen = poll;
                    if (check.test(poll)) {
                        return poll;
                    }
                }
            }
            device.idle(500);
        }
        fail("the other user never saw " + what + "; last seen: " + seen);
        return null;
    }

    /** Adds a bubble as the user does: a tap on free space, the title typed, done. */
    public BubbleRecord addBubble(String title) {
        tap(freeSpot());
        device.type(R.id.newBubbleEditText, title);
        ((EditText) device.view(R.id.newBubbleEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        device.waitFor("bubble " + title, () -> bubble(title) != null);
        return bubble(title);
    }

    /** Picks a picture from the gallery in the open picture sheet, and confirms its crop. */
    public void pickPicture() throws IOException {
        AdapterView<?> sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
        sheet.performItemClick(sheet.getChildAt(1), 1, sheet.getItemIdAtPosition(1));
        device.pump();
        Intent pick = device.recorded.get(device.recorded.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        device.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        device.waitForActivity(CropActivity.class);
        device.idle(1000);
        device.click(R.id.confirm_button);
        device.waitForActivity(PollActivity.class);
    }

    /** The app's user on another phone of theirs, asking the backend over HTTP. */
    public static OtherPhone myOtherPhone() {
        return new OtherPhone(address(), Settings.getInstance().getUid(), Settings.getInstance().getAuthtoken());
    }

    public static String address() {
        return ((BubblesApp) RuntimeEnvironment.getApplication()).getServerAddress();
    }

    /** The user's own new vobe, the first-vobe showcase stepped through. */
    public PollActivity myVobe(String title) {
        newVobe(title);
        skipShowcase();
        return activity();
    }

    /** Opens the more menu and taps the row with this title. */
    public void more(String item) {
        press(R.id.moreButton);
        device.idle(1000);
        press(findText(device.current().getWindow().getDecorView(), item));
        device.idle(500);
    }

    /** A finger goes down on the view at the first point, moves through the others and lifts at the last. */
    public void swipe(View view, Vec2... points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            finger(down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, new Vec2(at[0] + points[i].x, at[1] + points[i].y));
            device.pump();
        }
        Vec2 last = points[points.length - 1];
        finger(down, MotionEvent.ACTION_UP, new Vec2(at[0] + last.x, at[1] + last.y));
        device.idle(300);
    }

    public void press(int id) {
        press(device.view(id));
    }

    /** A finger taps the middle of the view on the screen (a tooltip over it closes, as on a phone). */
    public void press(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Vec2 middle = new Vec2(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        long down = SystemClock.uptimeMillis();
        finger(down, MotionEvent.ACTION_DOWN, middle);
        finger(down, MotionEvent.ACTION_UP, middle);
        device.idle(300);
    }

    /** Waits until the poll screen shows a poll. */
    public PollActivity open() {
        PollActivity activity = device.waitForActivity(PollActivity.class);
        device.waitFor("the poll on screen", () -> activity.getAccessiblePoll(true) != null);
        return activity;
    }

    /** Steps through the first-vobe showcase with its button until it is gone. */
    public void skipShowcase() {
        device.waitFor("the showcase", () -> showcase() != null);
        for (int step = 0; showcase() != null; step++) {
            if (step == 5) {
                fail("the showcase stays");
            }
            if (step == 1) {
                device.waitFor("the demo option", this::demoOptionShown);
            }
            device.click(showcase().findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
            device.idle(1500);
        }
    }

    /**
     * The showcase's demo option stands typed in full (it is typed anew every second until the next step, and a tap
     * on Next while it is being typed anew leaves the next step nothing to point at).
     */
    public boolean demoOptionShown() {
        return poll() != null && poll().getState().getNewBubble() != null && "Pizza".equals(poll().getState().getNewBubbleTitle());
    }

    public ShowcaseView showcase() {
        ShowcaseView showcase = find(device.current().getWindow().getDecorView(), ShowcaseView.class);
        return showcase != null && showcase.isShown() ? showcase : null;
    }

    public PollActivity activity() {
        return (PollActivity) device.current();
    }

    public PollRecord poll() {
        return activity().getAccessiblePoll(true);
    }

    public BubbleRecord bubble(String title) {
        for (BubbleRecord bubble : Cache.getInstance().getUndeletedBubblesOfPoll(poll().getPid())) {
            if (title.equals(bubble.getTitle())) {
                return bubble;
            }
        }
        return null;
    }

    public ParticipantRecord me() {
        return me(poll().getPid());
    }

    public ParticipantRecord me(String pid) {
        for (ParticipantRecord participant : Cache.getInstance().getParticipantsOfPoll(pid)) {
            if (Settings.getInstance().getUid().equals(participant.getUid())) {
                return participant;
            }
        }
        return null;
    }

    /** Where a bubble shows once it has settled. */
    public Vec2 at(BubbleRecord bubble) {
        device.waitFor("bubble " + bubble.getTitle() + " on screen", () -> bubble.getState() != null);
        settle();
        return new Vec2(bubble.getState().getPos());
    }

    /**
     * A point of the bubbles' area that no bubble covers, once the bubbles have settled; a ball dragged there, which
     * the app lifts one dragged radius above the finger, lands on no bubble either.
     */
    public Vec2 freeSpot() {
        settle();
        Vec2 center = poll().getState().getCenter();
        float lift = StateInitializer.getParticipantRadius(true);
        for (float dy = 0; dy < 300; dy += 20) {
            for (int sign = -1; sign <= 1; sign += 2) {
                Vec2 spot = new Vec2(center.x, center.y + sign * dy);
                if (poll().getState().isInsideBubblesArea(spot) && !onBubble(spot)
                        && !onBubble(new Vec2(spot.x, spot.y - lift))) {
                    return spot;
                }
            }
        }
        throw new AssertionError("no free space for a bubble");
    }

    /** Whether the point lies on a bubble of the poll, or within 5 px of one. */
    private boolean onBubble(Vec2 point) {
        for (BubbleRecord bubble : Cache.getInstance().getUndeletedBubblesOfPoll(poll().getPid())) {
            if (bubble.getState() != null && Math.hypot(bubble.getState().getPos().x - point.x,
                    bubble.getState().getPos().y - point.y) <= bubble.getState().getCurrentRadius() + 5) {
                return true;
            }
        }
        return false;
    }

    /** A point inside a settled bubble near its edge, as far as can be from the balls on screen. */
    public Vec2 rim(BubbleRecord bubble) {
        Vec2 at = at(bubble);
        Vec2 best = null;
        float bestDistance = -1;
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4;
            float r = 0.8f * bubble.getState().getCurrentRadius();
            Vec2 point = new Vec2(at.x + r * (float) Math.cos(angle), at.y + r * (float) Math.sin(angle));
            float distance = Float.MAX_VALUE;
            for (ParticipantRecord participant : Cache.getInstance().getParticipantsOfPoll(poll().getPid())) {
                for (ParticipantState ball : participant.getStates()) {
                    distance = Math.min(distance, (float) Math.hypot(ball.getPos().x - point.x, ball.getPos().y - point.y));
                }
            }
            if (distance > bestDistance) {
                best = point;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Where the user's own ball for this vote (null: the one on the bench) shows once it has settled. */
    public Vec2 atMe(String vote) {
        myBall(vote);
        settle();
        return new Vec2(myBall(vote).getPos());
    }

    /**
     * Lets the poll's animation run until its bubbles and balls stand still (under 0.1 px between two steps of the
     * device): how long that takes depends on the machine's speed, as the animation runs on the wall clock.
     */
    private void settle() {
        device.idle(1500);
        List<Float> last = new ArrayList<>();
        device.waitFor("the bubbles and balls to settle", () -> {
            List<Float> now = positions();
            boolean still = now.size() == last.size();
            for (int i = 0; still && i < now.size(); i++) {
                still = Math.abs(now.get(i) - last.get(i)) < 0.1f;
            }
            last.clear();
            last.addAll(now);
            return still;
        });
    }

    private List<Float> positions() {
        List<Float> positions = new ArrayList<>();
        String pid = poll().getPid();
        for (BubbleRecord bubble : Cache.getInstance().getUndeletedBubblesOfPoll(pid)) {
            if (bubble.getState() != null) {
                positions.add(bubble.getState().getPos().x);
                positions.add(bubble.getState().getPos().y);
            }
        }
        for (ParticipantRecord participant : Cache.getInstance().getParticipantsOfPoll(pid)) {
            for (ParticipantState ball : participant.getStates()) {
                positions.add(ball.getPos().x);
                positions.add(ball.getPos().y);
            }
        }
        return positions;
    }

    /** The user's own ball for this vote (null: the one on the bench) as the poll shows it. */
    public ParticipantState myBall(String vote) {
        device.waitFor("my ball on screen", () -> me().getState(vote) != null);
        return me().getState(vote);
    }

    public void tap(Vec2 at) {
        long down = SystemClock.uptimeMillis();
        finger(down, MotionEvent.ACTION_DOWN, at);
        device.pump();
        finger(down, MotionEvent.ACTION_UP, at);
        device.idle(400);
    }

    public void doubleTap(Vec2 at) {
        long down = SystemClock.uptimeMillis();
        finger(down, MotionEvent.ACTION_DOWN, at);
        finger(down, MotionEvent.ACTION_UP, at);
        // a quick second tap, 60 ms after the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        long second = SystemClock.uptimeMillis();
        finger(second, MotionEvent.ACTION_DOWN, at);
        finger(second, MotionEvent.ACTION_UP, at);
        device.idle(400);
    }

    public void longPress(Vec2 at) {
        long down = SystemClock.uptimeMillis();
        finger(down, MotionEvent.ACTION_DOWN, at);
        device.idle(800);
        finger(down, MotionEvent.ACTION_UP, at);
        device.idle(400);
    }

    /** Presses at from, moves the finger in steps to to, and lifts it. */
    public void drag(Vec2 from, Vec2 to) {
        long down = SystemClock.uptimeMillis();
        finger(down, MotionEvent.ACTION_DOWN, from);
        device.pump();
        for (int i = 1; i <= 10; i++) {
            finger(down, MotionEvent.ACTION_MOVE, new Vec2(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
            device.pump();
        }
        device.idle(300);
        finger(down, MotionEvent.ACTION_UP, to);
        device.idle(400);
    }

    /** A finger on the screen: the touch goes to the window, whose views hand it on (to the GL view beneath them). */
    private void finger(long downTime, int action, Vec2 at) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
        device.current().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
