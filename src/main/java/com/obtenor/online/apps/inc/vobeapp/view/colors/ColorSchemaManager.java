/*
 * Loads a JSON map of named color schemas from assets through Genson, then derives each schema's
 * Android ARGB ints and normalized RGBA float arrays for GL drawing. One shared instance holds the
 * name list, the schema map and the default schema. A loadColorSchemas call must come before any
 * getter, since the getters read fields that only createColors sets. A lookup by poll falls back
 * to the default schema when the poll, its color or the matching schema is absent.
 */
package com.obtenor.online.apps.inc.vobeapp.view.colors;

import android.content.res.AssetManager;
import android.graphics.Color;

import com.owlike.genson.GenericType;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.MapperUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ColorSchemaManager {
    private static final Logger LOGGER = Logger.getLogger(ColorSchemaManager.class);
    private static final Random RANDOM = new Random();

    private List<String> colorNames;
    private Map<String, ColorSchema> colorSchemaMap;
    private ColorSchema defaultSchema;

    private static final ColorSchemaManager INSTANCE = new ColorSchemaManager();

    public static ColorSchemaManager getInstance() {
        return INSTANCE;
    }

    private ColorSchemaManager() {
    }

    /**
     * Opens the asset, hands the stream to the parsing overload and closes it in every case. A
     * missing or unparsable asset is only logged, and the previously loaded fields stay as they
     * were.
     */
    public void loadColorSchemas(AssetManager assetManager) {
        InputStream is = null;
        try {
            is = assetManager.open("color_schema.json");
            loadColorSchemas(is);
        } catch (IOException e) {
            LOGGER.e("unable to load color_schema.json", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void loadColorSchemas(InputStream is) throws IOException {
        // The LinkedHashMap keeps the JSON key order, so colorNames and the fallback default
        // follow the order of the file.
        colorSchemaMap = MapperUtils.getGenson().deserialize(is, new GenericType<LinkedHashMap<String, ColorSchema>>() {
        });
        createColors();
    }

    private void createColors() {
        colorNames = new ArrayList<String>();
        colorNames.addAll(colorSchemaMap.keySet());
        // The list is wrapped as unmodifiable, so callers of getColorNames cannot change the list
        // that chooseRandomColor indexes into.
        colorNames = Collections.unmodifiableList(colorNames);
        for (String name : colorNames) {
            ColorSchema schema = colorSchemaMap.get(name);
            schema.setName(name);

            int bubblesColor = parseColor(schema.getBubbles());
            schema.setBubblesColor(bubblesColor);
            // An alpha of 0.7 becomes (int)(255 * 0.7) = 178.
            schema.setBubblesColorWithAlpha(applyAlpha(bubblesColor, 0.7f));
            schema.setBubblesGLColor(toGLColor(bubblesColor, 1f));
            schema.setBubblesGLColorWithAlpha(toGLColor(bubblesColor, 0.7f));

            // Without an explicit background, the bubbles color is reused. adjustBackgroundColor
            // scales by 1 and 1, so it only round-trips the color through HSV, which makes it
            // opaque.
            int backgroundColor;
            if (schema.getBackground() == null)
                backgroundColor = adjustBackgroundColor(bubblesColor);
            else
                backgroundColor = adjustBackgroundColor(parseColor(schema.getBackground()));
            schema.setBackgroundColor(backgroundColor);
            schema.setBackgroundGLColor(toGLColor(backgroundColor, 1f));

            // The new-poll and badge backgrounds share one color: the background with its HSV
            // value multiplied by 0.45. For example, a value of 1.0 becomes 0.45.
            int newPollBackgroundColor = adjustNewPollBackgroundColor(backgroundColor);
            schema.setNewPollBackgroundColor(newPollBackgroundColor);
            schema.setBadgeBackgroundColor(newPollBackgroundColor);
        }

        // The schema keyed "4" is preferred as the default. Otherwise the first key in file order
        // is used, so an empty map throws at get(0).
        if (colorSchemaMap.containsKey("4")) {
            defaultSchema = colorSchemaMap.get("4");
        } else
            defaultSchema = colorSchemaMap.get(colorNames.get(0));
    }

    /**
     * Strings starting with '#' go to Color.parseColor. Otherwise the string must be a decimal
     * "r,g,b" triple; for example, "10,20,30" gives rgb(10,20,30). Any other number of chunks
     * yields white, and a non-numeric chunk throws NumberFormatException.
     */
    private int parseColor(String color) {
        int result;
        if (color.startsWith("#"))
            result = Color.parseColor(color);
        else {
            String[] chunks = color.split(",");
            if (chunks.length == 3)
                result = Color.rgb(Integer.parseInt(chunks[0]), Integer.parseInt(chunks[1]), Integer.parseInt(chunks[2]));
            else
                result = Color.WHITE;
        }

        return result;
    }

    private int adjustBackgroundColor(int color) {
        return adjustColor(color, 1f, 1f);
    }

    private int adjustNewPollBackgroundColor(int color) {
        return adjustColor(color, 1f, 0.45f);
    }

    /**
     * Scales saturation and value in HSV and clamps each at 1, keeping the hue. HSVToColor returns
     * a fully opaque color, so any input alpha is dropped.
     */
    private int adjustColor(int color, float saturationScaleFactor, float valueScaleFactor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] *= saturationScaleFactor;
        if (hsv[1] > 1f)
            hsv[1] = 1f;
        hsv[2] *= valueScaleFactor;
        if (hsv[2] > 1f)
            hsv[2] = 1f;
        return Color.HSVToColor(hsv);
    }

    private int applyAlpha(int color, float alpha) {
        return Color.argb((int) (255f * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Divides each channel by 255, so red 255 becomes 1.0. The given alpha is passed through
     * unchanged.
     */
    private float[] toGLColor(int color, float alpha) {
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, alpha};
    }

    public List<String> getColorNames() {
        return colorNames;
    }

    public ColorSchema getSchema(String name) {
        return colorSchemaMap.get(name);
    }

    public ColorSchema getSchema(PollRecord poll) {
        ColorSchema schema;

        if (poll == null)
            schema = defaultSchema;
        else {
            String color = poll.getColor();
            schema = color == null ? null : getSchema(color);
            if (schema == null)
                schema = defaultSchema;
        }

        return schema;
    }

    /**
     * Returns 0 before any schemas are loaded.
     */
    public int getNumberOfColors() {
        return colorNames != null ? colorNames.size() : 0;
    }

    /**
     * Requires a loaded, non-empty list, because nextInt throws when the size is 0.
     */
    public ColorSchema chooseRandomColor() {
        int index = RANDOM.nextInt(colorNames.size());
        return getSchema(colorNames.get(index));
    }

    public ColorSchema getDefaultSchema() {
        return defaultSchema;
    }
}
