/*
 * Opens ScanActivity from the main screen's scan button and checks two things: the camera prompt
 * text, and that a ScannerView in the window's view tree is shown. Back must then return to
 * MainActivity.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.ScanActivity;
import com.obtenor.online.apps.inc.vobeapp.view.qrcode.ScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan screen shows the viewfinder (the app holds no capture or decoding) and Back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    @Test
    public void scanButtonShowsTheViewfinder() {
        Device device = new Device();
        MainScreen.launchAsAnn(device);
        device.click(R.id.scan_button);
        device.waitForActivity(ScanActivity.class);

        assertTrue(device.shows("Point the camera at a vobe QR code"));
        // isShown is true only if the view and all its ancestors are visible.
        assertTrue(PollScreen.find(device.current().getWindow().getDecorView(), ScannerView.class).isShown());
        device.back();
        // Waiting for MainActivity proves that Back finished only the scan screen.
        device.waitForActivity(MainActivity.class);
    }
}
