/*
 * Creates TextPaints for the app's text styles, converting dp sizes to pixels with the dpi from
 * PollGeometry and taking typefaces from the TypefaceUtils cache. ensureFontsAreCached loads the
 * same two font paths that the TextSize constants and the float overload look up.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.typeface.TypefaceUtils;

public class PaintUtils {

    public static void ensureFontsAreCached(AssetManager assetManager) {
        TypefaceUtils.load(assetManager, "fonts/CircularTT-Medium.ttf");
        TypefaceUtils.load(assetManager, "fonts/CircularTT-Book.ttf");
    }

    /**
     * Each constant pairs a size in dp with a font asset path; INITIALS and BIG share 19 dp but
     * use different font weights.
     */
    public enum TextSize {
        INITIALS(19f, "fonts/CircularTT-Book.ttf"),
        BIG(19f, "fonts/CircularTT-Medium.ttf"),
        BIG_2LINES(16f, "fonts/CircularTT-Medium.ttf"),
        NORMAL(14f, "fonts/CircularTT-Book.ttf"),
        SMALL(12f, "fonts/CircularTT-Book.ttf"),
        BIG_EMOJI(24f, "fonts/CircularTT-Book.ttf");

        private final float dp;
        private final String fontPath;

        TextSize(float dp, String fontPath) {
            this.dp = dp;
            this.fontPath = fontPath;
        }

        public float getDp() {
            return dp;
        }
    }

    public static TextPaint createTextPaint(TextSize textSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFFFFFFFF);
        // No current constant has a null path, so the sans-serif branch is reached only by a
        // constant defined without a font.
        if (textSize.fontPath == null) {
            textPaint.setTypeface(Typeface.SANS_SERIF);
        }
        else {
            textPaint.setTypeface(TypefaceUtils.getCachedTypeface(textSize.fontPath));
        }
        textPaint.setAntiAlias(true);
        final float dpi = PollGeometry.getInstance().getDpi();
        // Converts dp to px: at 320 dpi the 19 dp INITIALS size becomes 19 × 320 / 160 = 38 px.
        final float textSizeInPx = textSize.getDp() * dpi / 160;
        textPaint.setTextSize(textSizeInPx);
        return textPaint;
    }

    /**
     * Same white, anti-aliased setup for any dp size, always in the Book font; e.g. 14 dp at 480
     * dpi gives 42 px.
     */
    public static TextPaint createTextPaint(float textSizeDp) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(TypefaceUtils.getCachedTypeface("fonts/CircularTT-Book.ttf"));

        textPaint.setAntiAlias(true);
        final float dpi = PollGeometry.getInstance().getDpi();
        final float textSizeInPx = textSizeDp * dpi / 160f;
        textPaint.setTextSize(textSizeInPx);
        return textPaint;
    }
}
