package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * ImeUtils provides helper methods around the IME.
 */
public class ImeUtils {
    /**
     * Set the IME's visibility to the state provided. When showing, the view is focused first.
     */
    public static void setImeVisibility(final View view, final boolean visible) {
        final InputMethodManager inputMethodManager =
            (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without the input method service, the call does nothing.
        if (inputMethodManager == null) {
            return;
        }

        if (visible) {
            // The view is focused first, so the soft input has a target to attach to.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, 0);
        }
        else {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Check if the user is using a hardware keyboard.
     */
    public static boolean isHardwareKeyboardAvailable(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Any keyboard type other than NOKEYS counts, including 12-key pads.
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

}
