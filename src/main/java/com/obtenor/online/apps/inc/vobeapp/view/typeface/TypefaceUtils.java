package com.obtenor.online.apps.inc.vobeapp.view.typeface;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets once and keeps them by asset path. A font that is missing or can't
 * be read falls back to the default typeface.
 */
public final class TypefaceUtils {
    private static final Logger LOGGER = Logger.getLogger(TypefaceUtils.class);

    private static final String BOOK = "fonts/CircularTT-Book.ttf";
    private static final String MEDIUM = "fonts/CircularTT-Medium.ttf";

    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private TypefaceUtils() {
    }

    public static synchronized Typeface load(AssetManager assetManager, String assetPath) {
        Typeface typeface = TYPEFACES.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assetManager, assetPath);
            } catch (RuntimeException e) {
                LOGGER.w("font " + assetPath + " not loaded, using the default: " + e);
                typeface = Typeface.DEFAULT;
            }
            TYPEFACES.put(assetPath, typeface);
        }
        return typeface;
    }

    /**
     * The default typeface until load has run for this path.
     */
    public static synchronized Typeface getCachedTypeface(String assetPath) {
        Typeface typeface = TYPEFACES.get(assetPath);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * Gives the view the app font: Medium where its style asks for bold, Book otherwise.
     */
    public static void applyAppFont(android.widget.TextView view) {
        Typeface current = view.getTypeface();
        boolean bold = current != null && current.isBold();
        view.setTypeface(load(view.getContext().getAssets(), bold ? MEDIUM : BOOK));
    }
}
