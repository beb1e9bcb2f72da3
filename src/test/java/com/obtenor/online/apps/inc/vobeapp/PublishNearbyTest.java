/*
 * Publishes a vobe and checks that someone nearby finds it. The more menu opens the publish mode,
 * a simulated GPS fix gives the place, and the toggle publishes the vobe. A second user then asks
 * the backend's /api/getNearbyPolls for vobes near them, and after the toggle is pressed again the
 * list comes back empty. The static helpers publish, nearby and here are package-private, so other
 * tests in this package can call them.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The creator publishes the vobe where they are; someone nearby finds it; unpublished, it is gone. */
@RunWith(RobolectricTestRunner.class)
public class PublishNearbyTest {

    @Test
    public void publishAndUnpublish() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Picnic");
        OtherPhone bob = new OtherPhone(screen.device.server(), PollScreen.address(), "Bob", "+4915100000002");

        publish(screen, false);
        List<Map<String, Object>> found = nearby(bob);
        // Bob's query must return exactly one vobe, the Picnic one.
        assertEquals(1, found.size());
        assertEquals("Picnic", found.get(0).get("title"));

        // the published hint goes away by itself and takes the user back to the vobe
        screen.device.waitFor("back on the vobe", () -> screen.activity().getMode() == PollActivity.Mode.DEFAULT);
        // The same path as publish, up to the publish sheet; the toggle now turns publishing off.
        screen.press(R.id.moreButton);
        screen.device.idle(1000);
        screen.press(R.id.publish_button);
        screen.press(R.id.toggle_nearby_poll);
        screen.device.waitFor("unpublished", () -> !screen.activity().getAccessiblePoll(false).isPublished());
        assertTrue(nearby(bob).isEmpty());
    }

    /** Publishes the vobe on screen from where the phone is, asking the creator to confirm joiners or not. */
    static void publish(PollScreen screen, boolean withConfirm) {
        screen.press(R.id.moreButton);
        screen.device.idle(1000);
        screen.press(R.id.publish_button);
        assertEquals(PollActivity.Mode.PUBLISH, screen.activity().getMode());
        // The fix is reported, and the device idles, before the toggle is pressed, so publishing
        // has a place to use.
        here(52.52, 13.405);
        screen.device.idle(500);
        if (withConfirm) {
            screen.press(R.id.confirmation);
        }
        screen.press(R.id.toggle_nearby_poll);
        screen.device.waitFor("published", () -> screen.activity().getAccessiblePoll(false).isPublished());
    }

    static List<Map<String, Object>> nearby(OtherPhone bob) throws Exception {
        // Bob asks from about 13 m away from where Ann published: 0.0001° of latitude is about 11
        // m, and 0.0001° of longitude at 52.5° is about 7 m.
        return OtherPhone.list(bob.call("/api/getNearbyPolls", OtherPhone.map("latitude", 52.5201, "longitude", 13.4051)), "nearbyPolls");
    }

    /** The phone's GPS reports this place. */
    static void here(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }
}
