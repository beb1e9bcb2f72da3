package com.obtenor.online.apps.inc.vobeapp.view.tooltip;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows tooltips over an activity's content, one per id: showing an id again replaces the tooltip
 * shown under it. A tooltip closes when touched (see ClosePolicy), after its timeout, or by hide.
 */
public class TooltipManager {

    /**
     * Where the tooltip sits relative to its anchor; CENTER puts it over the anchor's centre.
     */
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /**
     * Any touch closes the tooltip. A touch inside it is consumed; one outside goes on to the
     * views below, except with TouchOutsideExclusive.
     */
    public enum ClosePolicy { TouchOutside, TouchOutsideExclusive }

    public interface OnTooltipClosingCallback {
        /**
         * fromUser is false for a timeout or hide; then containsTouch is false and event null.
         */
        void onClosing(int id, boolean fromUser, boolean containsTouch, MotionEvent event);
    }

    public interface OnTooltipAttachedStateChange {
        void onTooltipAttached(int id);

        void onTooltipDetached(int id);
    }

    private static final Map<Activity, TooltipManager> INSTANCES = new WeakHashMap<>();

    private final WeakReference<Activity> activity;
    private final Map<Integer, TooltipView> tooltips = new HashMap<>();
    private final List<OnTooltipAttachedStateChange> attachedStateChanges = new ArrayList<>();

    private TooltipManager(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static TooltipManager getInstance(Activity activity) {
        TooltipManager manager = INSTANCES.get(activity);
        if (manager == null) {
            manager = new TooltipManager(activity);
            INSTANCES.put(activity, manager);
            final Activity host = activity;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == host) {
                        INSTANCES.remove(host);
                        host.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
        return manager;
    }

    /**
     * Closes every tooltip that is shown, in every activity.
     */
    public static void resetTooltips() {
        for (TooltipManager manager : new ArrayList<>(INSTANCES.values())) {
            for (Integer id : new ArrayList<>(manager.tooltips.keySet())) {
                manager.hide(id);
            }
        }
    }

    public Builder create(int id) {
        return new Builder(id);
    }

    public void hide(int id) {
        TooltipView view = tooltips.get(id);
        if (view != null) {
            close(view, false, false, null);
        }
    }

    /**
     * The TooltipView shown under id, or null.
     */
    public View get(int id) {
        return tooltips.get(id);
    }

    public void addOnTooltipAttachedStateChange(OnTooltipAttachedStateChange listener) {
        attachedStateChanges.add(listener);
    }

    public void removeOnTooltipAttachedStateChange(OnTooltipAttachedStateChange listener) {
        attachedStateChanges.remove(listener);
    }

    private void show(Builder builder) {
        Activity host = activity.get();
        if (host == null) {
            return;
        }
        hide(builder.id);
        final TooltipView view = new TooltipView(host, this, builder);
        tooltips.put(builder.id, view);
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (OnTooltipAttachedStateChange listener : new ArrayList<>(attachedStateChanges)) {
            listener.onTooltipAttached(builder.id);
        }
        if (builder.showDuration > 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close(view, false, false, null);
                }
            }, builder.showDuration);
        }
    }

    /**
     * Tells the listeners (while get(id) still returns the view), removes the view, then calls the
     * tooltip's callback. Does nothing for a view already closed.
     */
    void close(TooltipView view, boolean fromUser, boolean containsTouch, MotionEvent event) {
        int id = view.getTooltipId();
        if (tooltips.get(id) != view) {
            return;
        }
        for (OnTooltipAttachedStateChange listener : new ArrayList<>(attachedStateChanges)) {
            listener.onTooltipDetached(id);
        }
        tooltips.remove(id);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getCallback() != null) {
            view.getCallback().onClosing(id, fromUser, containsTouch, event);
        }
    }

    /**
     * Collects a tooltip's settings; show() displays it.
     */
    public class Builder {
        final int id;
        View anchorView;
        Point anchorPoint;
        int anchorOffsetDp;
        Gravity gravity = Gravity.CENTER;
        CharSequence title;
        CharSequence text;
        ClosePolicy closePolicy = ClosePolicy.TouchOutside;
        long showDuration;
        OnTooltipClosingCallback callback;

        Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            return anchor(view, 0, gravity);
        }

        /**
         * offsetDp is a gap, in dp, between the anchor and the tooltip's arrow.
         */
        public Builder anchor(View view, int offsetDp, Gravity gravity) {
            anchorView = view;
            anchorPoint = null;
            anchorOffsetDp = offsetDp;
            this.gravity = gravity;
            return this;
        }

        /**
         * point is in the coordinates of the activity's content view.
         */
        public Builder anchor(Point point, Gravity gravity) {
            anchorPoint = point;
            anchorView = null;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder text(int resId) {
            return text(activity.get().getText(resId));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int resId) {
            return title(activity.get().getText(resId));
        }

        /**
         * showDuration 0 keeps the tooltip until it is touched or hidden.
         */
        public Builder closePolicy(ClosePolicy closePolicy, long showDuration) {
            this.closePolicy = closePolicy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder withCallback(OnTooltipClosingCallback callback) {
            this.callback = callback;
            return this;
        }

        public void show() {
            TooltipManager.this.show(this);
        }
    }
}
