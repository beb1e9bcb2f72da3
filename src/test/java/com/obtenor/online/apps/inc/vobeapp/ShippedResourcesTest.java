/*
 * Checks the colour schemas and backgrounds that the app loads at start against what the build
 * packages. Each is looked up, counted and given its fallback, and one background is decoded from
 * its resource id.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own loading code (run by BubblesApp.onCreate) on what the build ships. */
@RunWith(RobolectricTestRunner.class)
public class ShippedResourcesTest {

    @Test
    public void colourSchemasAndBackgroundsLoadFromTheApk() {
        // Both managers are read through getInstance without the test loading anything, so they
        // must already be filled by the application's start.
        ColorSchemaManager colors = ColorSchemaManager.getInstance();
        assertEquals(12, colors.getNumberOfColors());
        assertEquals("4", colors.getDefaultSchema().getName());
        assertEquals(Color.rgb(61, 204, 194), colors.getSchema("4").getBubblesColor());

        BackgroundManager backgrounds = BackgroundManager.getInstance();
        assertEquals(17, backgrounds.getBackgroundNames().size());
        assertEquals("bg_16", backgrounds.getBackgroundNames().get(16));
        // An unknown image name falls back to bg_0, the first of the 17 names, whose last entry at
        // index 16 is bg_16.
        assertEquals("bg_0", backgrounds.getBgimageWithFallback("unknown.jpg"));
        int resId = backgrounds.getBgResourceIdWithFallback("bg_5");
        // Decoding proves that the fallback-aware id points at a real bitmap in the packaged
        // resources, not just at a name.
        assertTrue(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resId) != null);
    }
}
