package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.StartActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.MessageType;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RegisterUserTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RequestConfirmationSmsTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import stubserver.StubServer;

/**
 * Plays the phone around the app under Robolectric: runs the main looper in step with the app's background threads,
 * starts the services and activities the app asks for (keeping a back stack, as the system does), and lets a test
 * tap, type and read the screen. The stand-in backend runs in-process (TestBubblesApp).
 */
public class Device {

    private static final long TIMEOUT_MS = 60000;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities started for a result: the request, and the activity it returns to. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> callers = new HashMap<>();
    private int startId;
    private boolean inBackground;

    public Device() {
        display.post(vsync);
    }

    public StubServer server() {
        return TestBubblesApp.startServer(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers the app's user through the app's own tasks (the SMS code is the one the backend's gateway logged),
     * as the onboarding screens do, and waits until the registration is confirmed.
     */
    public void registerUser(String name, String mobile) {
        final Context context = RuntimeEnvironment.getApplication();
        waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        TaskQueueManager.getInstance().addToQueue(new RequestConfirmationSmsTask(context, mobile, MessageType.SMS, null));
        waitFor("the SMS code", () -> server().lastSmsCode(mobile) != null);
        TaskQueueManager.getInstance().addToQueue(new RegisterUserTask(context, mobile, name, server().lastSmsCode(mobile)));
        waitFor("the registration", () -> Settings.getInstance().isRegConfirmed());
    }

    /** Starts the launcher activity as the home screen does and follows the activities it starts. */
    public Activity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public Activity launch(Intent intent) {
        open(intent, -1);
        return current();
    }

    /** Waits until the app shows an activity of this class; returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(final Class<T> type) {
        waitFor("activity " + type.getSimpleName(), () -> type.isInstance(current()));
        return (T) current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** One step of the device: due main-looper work, started services, started and finished activities. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliverService(service);
        }
        List<IntentForResult> started = new ArrayList<>();
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        IntentForResult next;
        // Robolectric logs a start in its plain list first, then in this one, and hands out the latest first: read
        // from this one (a start on another thread may stand in the plain list alone), opened in the app's order
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            started.add(0, next);
        }
        for (IntentForResult intent : started) {
            open(intent.intent, intent.requestCode);
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            Activity finished = stack.pop().pause().stop().destroy().get();
            if (!stack.isEmpty()) {
                stack.peek().restart();
                if (callers.get(finished) == stack.peek()) {
                    // as the system does: the result reaches the caller before it resumes
                    shadowOf(current()).receiveResult(requests.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.peek().resume();
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; on screen: " + current() + " " + texts());
            }
        }
    }

    /** Lets the app settle for a while (background tasks, server round trips). */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
        }
    }

    public void back() {
        current().onBackPressed();
        pump();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        View view = current().findViewById(id);
        if (view == null) {
            fail("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " on " + current());
        }
        return (T) view;
    }

    public void click(int id) {
        click(view(id));
    }

    public void click(View view) {
        if (!view.isEnabled() || !view.performClick()) {
            fail("nothing happened on a tap of " + view);
        }
        pump();
    }

    public void type(int id, String text) {
        EditText editText = view(id);
        editText.requestFocus();
        editText.setText(text);
        pump();
    }

    /** The home button: the app's activities stay, stopped, behind the home screen until an intent opens one. */
    public void home() {
        if (!inBackground && !stack.isEmpty()) {
            stack.peek().pause().stop();
            inBackground = true;
        }
        pump();
    }

    /** A tap on a notification in the shade: its pending intent is sent, as the system does. */
    public Activity open(Notification notification) {
        return launch(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** The alert dialog on screen (the latest the app showed), or null. */
    public AlertDialog alertDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog shown over the screen (alert, bottom sheet), or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps what shows this text (in the dialog, if one is shown): the nearest view up from it that takes taps. */
    public void clickText(String text) {
        tap(viewWithText(text), false);
    }

    public void longClickText(String text) {
        tap(viewWithText(text), true);
    }

    /**
     * The first view, top to bottom, whose trimmed text is this text, else the first whose text contains it, in the
     * dialog if one is shown.
     */
    public View viewWithText(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View view = find(root, text, true);
        if (view == null) {
            view = find(root, text, false);
        }
        if (view == null) {
            fail("no view shows \"" + text + "\" on " + current() + " " + texts());
        }
        return view;
    }

    /** The row of a list (a child of a RecyclerView or AdapterView) that shows this text. */
    public View rowWithText(String text) {
        View view = viewWithText(text);
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView)) {
            if (!(view.getParent() instanceof View)) {
                fail("\"" + text + "\" is in no list row");
            }
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.trim().equals(text) : shown.contains(text)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(View view, boolean longPress) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                pump();
                return;
            }
            if (longPress ? v.isLongClickable() && v.performLongClick() : v.hasOnClickListeners() && v.performClick()) {
                pump();
                return;
            }
        }
        fail("nothing takes a " + (longPress ? "long press" : "tap") + " on " + view);
    }

    /** Drags a finger across the view from its centre by (dx, dy) pixels, in a few moves. */
    public void drag(View view, float dx, float dy) {
        long down = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        pump();
    }

    /** The texts shown on the current screen, top to bottom. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Answers a request the app made to another app (a recorded intent) with a result, as that app would. */
    public void answer(Intent request, int resultCode, Intent data) {
        shadowOf(current()).receiveResult(request, resultCode, data);
        pump();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            // an intent for another app (browser, SMS, share sheet): the test reads it from the recorded intents
            recorded.add(intent);
            return;
        }
        if (!stack.isEmpty() && !inBackground) {
            stack.peek().pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().stop().destroy();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getClass() == type) {
                    while (stack.peek().get().getClass() != type) {
                        stack.pop().stop().destroy();
                    }
                    stack.pop().stop().destroy();
                    break;
                }
            }
        }
        ActivityController<? extends Activity> caller = stack.peek();
        if (caller != null && !inBackground) {
            caller.stop();
        }
        inBackground = false;
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
        if (requestCode >= 0 && caller != null) {
            shadowOf(started.get()).setCallingActivity(caller.get().getComponentName());
            requests.put(started.get(), intent);
            callers.put(started.get(), caller);
        }
        // on the stack before it is set up: the display already shows it while it starts
        stack.push(started);
        started.setup();
    }

    /**
     * The display: this host has no EGL, so GLSurfaceView's own GL thread never gets a surface. Every 16 ms of the
     * main looper's clock the device calls the renderer of each GL view shown by the current activity as that thread
     * would (surface created and changed once, then a frame), with a GL that draws nothing.
     */
    private final Handler display = new Handler(Looper.getMainLooper());
    private final Runnable vsync = new Runnable() {
        @Override
        public void run() {
            drawFrames();
            display.postDelayed(this, 16);
        }
    };

    private void drawFrames() {
        List<GLSurfaceView> views = new ArrayList<>();
        if (current() != null) {
            collectGlViews(current().getWindow().getDecorView(), views);
        }
        Map<GLSurfaceView.Renderer, Boolean> shown = new HashMap<>();
        for (GLSurfaceView view : views) {
            try {
                Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
                if (renderer == null || view.getWidth() == 0) {
                    continue;
                }
                shown.put(renderer, Boolean.TRUE);
                if (!surfaces.containsKey(renderer)) {
                    renderer.onSurfaceCreated(NO_GL, null);
                    renderer.onSurfaceChanged(NO_GL, view.getWidth(), view.getHeight());
                }
                renderer.onDrawFrame(NO_GL);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // a view that is no longer shown loses its surface; it gets a new one when it comes back
        surfaces = shown;
    }

    private static void collectGlViews(View view, List<GLSurfaceView> views) {
        if (view instanceof GLSurfaceView && view.isShown()) {
            views.add((GLSurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectGlViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private Map<GLSurfaceView.Renderer, Boolean> surfaces = new HashMap<>();

    /** A GL that draws nothing: calls return zero, false, or an empty string; its largest texture is 2048 pixels. */
    private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                    ((int[]) args[1])[(Integer) args[2]] = 2048;
                }
                Class<?> type = method.getReturnType();
                return type == String.class ? "" : type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
            });



    /** Intents the app sent to other apps. */
    public final List<Intent> recorded = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private void deliverService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
