/*
 * Maps background image names to drawable resource IDs and applies the chosen background to views.
 * A single shared instance holds two name lists and two name-to-ID maps, for numbered "bg_N"
 * drawables and for promo drawables. loadPredefinedBackgroundList must run before any lookup by
 * name, since those lookups read its lists and maps. Unknown or missing names fall back to the
 * first numbered background. setViewBackgroundDrawable uses these lookups, then tints the drawable
 * with the poll's colour-schema background colour.
 */
package com.obtenor.online.apps.inc.vobeapp.view.backgrounds;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.promo.Promo;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.FixedAspectRatioBackground;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BackgroundManager {

    private static final Logger LOGGER = Logger.getLogger(BackgroundManager.class);

    private static final BackgroundManager INSTANCE = new BackgroundManager();
    private static final Random RANDOM = new Random();

    public static BackgroundManager getInstance() {
        return INSTANCE;
    }

    /**
     * Strips one trailing ".jpg" so a stored file name matches a drawable resource name, e.g.
     * "bg_3.jpg" becomes "bg_3". Other names are returned unchanged, and bgimage must not be null.
     */
    public static String fixExtension(String bgimage) {
        if (bgimage.endsWith(".jpg"))
            return bgimage.substring(0, bgimage.length() - ".jpg".length());
        else
            return bgimage;
    }

    private List<String> predefinedBackgroundNames;
    private Map<String, Integer> predefinedBackgroundResourceIds;
    private List<String> promoBackgroundNames;
    private Map<String, Integer> promoBackgroundResourceIds;

    private BackgroundManager() {
    };

    /**
     * A null poll maps straight to R.drawable.bg_0 without reading the loaded lists. Otherwise the
     * name is normalised first and then resolved to an ID.
     */
    public int getBgResourceIdWithFallback(PollRecord poll) {
        int bgresid;
        if (poll == null) {
            bgresid = R.drawable.bg_0;
        } else {
            String bgimage = getBgimageWithFallback(poll);
            bgresid = getBgResourceIdWithFallback(bgimage);
        }
        return bgresid;
    }

    public String getBgimageWithFallback(PollRecord poll) {
        String bgimage = poll.getBgimage();
        return getBgimageWithFallback(bgimage);
    }

    /**
     * Returns a name that is known to one of the two lists. Null or unknown names become the first
     * numbered background, so callers always get a resolvable name once the lists are loaded.
     */
    public String getBgimageWithFallback(String bgimage) {
        if (bgimage == null) {
            bgimage = predefinedBackgroundNames.get(0);
        } else {
            String bgimageFixed = fixExtension(bgimage);
            if (predefinedBackgroundNames.contains(bgimageFixed)) {
                bgimage = bgimageFixed;
            } else if (promoBackgroundNames.contains(bgimageFixed)) {
                bgimage = bgimageFixed;
            } else {
                bgimage = predefinedBackgroundNames.get(0);
            }
        }
        return bgimage;
    }

    public List<String> getBackgroundNames() {
        return predefinedBackgroundNames;
    }

    /**
     * Checks the numbered map, then the promo map, then falls back to the default. For a name in
     * neither map, e.g. "foo", the result is the ID of the first numbered background.
     */
    public int getBgResourceIdWithFallback(String bgimage) {
        Integer resId = predefinedBackgroundResourceIds.get(bgimage);
        if (resId == null) {
            resId = promoBackgroundResourceIds.get(bgimage);
            if (resId == null) {
                resId = getDefaultBgResourceId();
            }
        }
        return resId;
    }

    /**
     * Requires a loaded list with at least "bg_0". An empty list makes get(0) throw.
     */
    public int getDefaultBgResourceId() {
        String name = predefinedBackgroundNames.get(0);
        int resId = predefinedBackgroundResourceIds.get(name);
        return resId;
    }

    /**
     * Rebuilds both lists and maps from scratch, so calling it again replaces earlier results.
     */
    public void loadPredefinedBackgroundList(Resources resources) {
        predefinedBackgroundNames = new ArrayList<>();
        predefinedBackgroundResourceIds = new HashMap<>();
        int n = 0;
        String name;
        int resId;
        // Probes bg_0, bg_1, … until getIdentifier returns 0. The first gap ends the scan, so with
        // bg_0, bg_1 and bg_3 present only the first two are loaded.
        for (;;) {
            name = "bg_" + n;
            resId = resources.getIdentifier(name, "drawable", "com.obtenor.online.apps.inc.vobeapp");
            if (resId == 0)
                break;
            predefinedBackgroundNames.add(name);
            predefinedBackgroundResourceIds.put(name, resId);
            n++;
        }
        promoBackgroundNames = new ArrayList<>();
        promoBackgroundResourceIds = new HashMap<>();
        // Promo names without a matching drawable are skipped rather than ending the loop.
        for (Promo promo : Promo.values()) {
            name = promo.getBgimage();
            resId = resources.getIdentifier(name, "drawable", "com.obtenor.online.apps.inc.vobeapp");
            if (resId == 0)
                continue;
            promoBackgroundNames.add(name);
            promoBackgroundResourceIds.put(name, resId);
        }
    }

    public void setViewBackgroundDrawable(PollRecord pollRecord, Resources resources, View view) {
        int bgResourceId = getInstance().getBgResourceIdWithFallback(pollRecord);
        if (bgResourceId != 0) {
            Drawable drawable = resources.getDrawable(bgResourceId);
            if (drawable instanceof BitmapDrawable) {
                // Bitmaps are rewrapped in FixedAspectRatioBackground. Other drawables are mutated
                // so the colour filter below does not alter the state they share with other uses
                // of the same resource.
                drawable = new FixedAspectRatioBackground(resources, ((BitmapDrawable)drawable).getBitmap());
            } else {
                drawable = drawable.mutate();
            }
            int bgColor = ColorSchemaManager.getInstance().getSchema(pollRecord).getBackgroundColor();
            // MULTIPLY darkens the image by the schema colour; white leaves it unchanged.
            drawable.setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
            ViewUtils.setViewBackgroundDrawable(view, drawable);
        }
    }

    private int[] randomBackgroundIndexes = {0, 1, 3, 5, 6, 12, 16};

    /**
     * Picks one entry of randomBackgroundIndexes uniformly at random.
     */
    public int chooseRandomBackgroundIndex() {
        return randomBackgroundIndexes[RANDOM.nextInt(randomBackgroundIndexes.length)];
    }
}
