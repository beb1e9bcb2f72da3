/*
 * Dave creates two vobes with no invitees and publishes both as nearby at two close coordinates.
 * The network location provider is enabled before launch, and a simulated location between the two
 * lets Ann's list find them. The test folds the public section with a tap on its header, checks
 * that the counting row shows 2 and unfolds it through that row. It then confirms the Picnic card
 * and dismisses the Concert card. Dave's next update must contain a participant row for Ann in
 * Picnic.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Public vobes nearby: found by the phone's location, shown, asked to join, dismissed. */
@RunWith(RobolectricTestRunner.class)
public class NearbyVobesTest {

    @Test
    public void discoverShowJoinAndDismissNearbyVobes() throws Exception {
        Device device = new Device();
        OtherPhone dave = MainScreen.phone(device, "Dave", "+491705550002", false);
        // With no uids given, invite only creates the vobe and adds no participants.
        MainScreen.invite(dave, "picnicpid", "Picnic");
        MainScreen.invite(dave, "concertpid", "Concert");
        dave.execute(map("cmd", "publishNearbyPoll", "pid", "picnicpid", "latitude", 52.5200, "longitude", 13.4050),
                map("cmd", "publishNearbyPoll", "pid", "concertpid", "latitude", 52.5210, "longitude", 13.4060));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enabling the provider before launch means it is already available when the app starts.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainScreen.launchAsAnn(device);

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5205);
        here.setLongitude(13.4055);
        // This point lies between the two published ones: 52.5205 between 52.5200 and 52.5210, and
        // 13.4055 between 13.4050 and 13.4060.
        shadowOf(locations).simulateLocation(here);
        device.waitFor("the public vobes", () -> device.shows("Picnic") && device.shows("Concert"));

        // a tap on their (drawn) section header hides them behind one row that counts them; a tap on it shows them
        RecyclerView list = device.view(R.id.poll_list);
        // The headers are painted when the list draws, so the list is drawn once into an offscreen
        // bitmap before the header is tapped.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        View first = device.rowWithText("Concert");
        long t = SystemClock.uptimeMillis();
        // Down and up at x = 10, 5 px above the top of Concert's row, the first public row, land
        // on the header drawn above it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, first.getTop() - 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, first.getTop() - 5, 0));
        device.waitFor("the public vobes to hide", () -> !device.shows("Picnic"));
        TextView count = device.view(R.id.caption);
        // Both public vobes are folded, so the counting row shows 2.
        assertEquals("2", count.getText().toString());
        device.clickText("Public vobes nearby");
        device.waitFor("the public vobes", () -> device.shows("Picnic") && device.shows("Concert"));
        assertTrue("the start row stays", device.shows("Play the tutorial"));

        View picnic = device.rowWithText("Picnic");
        device.click(picnic.findViewById(R.id.content));
        device.waitFor("the card to flip", () -> picnic.findViewById(R.id.confirmButton).isShown());
        device.click(picnic.findViewById(R.id.confirmButton));
        View concert = device.rowWithText("Concert");
        device.click(concert.findViewById(R.id.content));
        device.waitFor("the card to flip", () -> concert.findViewById(R.id.dismissButton).isShown());
        device.click(concert.findViewById(R.id.dismissButton));
        device.waitFor("the dismissed vobe to go", () -> !device.shows("Concert"));
        // The pause lets the join and the dismiss reach the backend before Dave's update is read.
        device.idle(1000);

        assertNotNull(MainScreen.participant(MainScreen.polls(dave).get("picnicpid"), MainScreen.ann()));
    }
}
