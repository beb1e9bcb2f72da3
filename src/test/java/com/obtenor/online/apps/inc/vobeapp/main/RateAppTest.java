package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Leaving the main screen by Back asks to rate the app from the fifth time, two days after the first. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @Test
    public void ratePromptOpensTheStorePage() {
        Device device = new Device();
        MainScreen.launchAsAnn(device);
        for (int exit = 1; exit < 5; exit++) {
            device.back();
            assertNull("no prompt at exit " + exit, device.current());
            device.launch();
            device.waitForActivity(MainActivity.class);
        }
        // the app was first left three days ago (the rate prompt's own record, under the keys the app gives it)
        RuntimeEnvironment.getApplication().getSharedPreferences("vobe_app_rating", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();

        device.back();
        assertNotNull(device.dialog());
        device.clickText("Rate now");
        assertEquals("market://details?id=com.obtenor.online.apps.inc.vobeapp", device.recorded.get(0).getDataString());
        assertNull(device.current());
    }
}
