package com.obtenor.online.apps.inc.vobeapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static view helpers: typed view lookup, dp conversion, the soft keyboard and progress views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The result takes the type the caller asks for, so no cast is needed. A view of another type
     * fails with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T findViewById(View parent, int id, Class<T> type) {
        return type.cast(parent.findViewById(id));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static float convertDpToPixels(float dp, Context context) {
        return convertDpToPixels(dp, context.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * dp to px at the 160 dpi baseline: 24 dp at 480 dpi gives 72 px.
     */
    public static float convertDpToPixels(float dp, float dpi) {
        return dp * dpi / 160f;
    }

    /**
     * Hides the keyboard of the focused view; without a focused view it does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * A progress view starts hidden.
     */
    public static void initProgress(View progress) {
        hideProgress(progress);
    }

    /**
     * Shows the view and starts its background if that is animated.
     */
    public static void showProgress(View progress) {
        progress.setVisibility(View.VISIBLE);
        if (progress.getBackground() instanceof Animatable) {
            ((Animatable) progress.getBackground()).start();
        }
    }

    public static void hideProgress(View progress) {
        progress.setVisibility(View.INVISIBLE);
        if (progress.getBackground() instanceof Animatable) {
            ((Animatable) progress.getBackground()).stop();
        }
    }

    public static void setViewBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
