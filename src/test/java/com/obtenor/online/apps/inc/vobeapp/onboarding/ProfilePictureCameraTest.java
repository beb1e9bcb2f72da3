/*
 * Takes the profile picture with the camera during onboarding and checks that it is saved by the
 * time the phone number step shows. It then finishes registration and waits until a second phone
 * can see the picture through the backend's user matching.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CameraActivity;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** During onboarding the user takes a profile picture with the front camera; after registration others get it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraSensor.class)
public class ProfilePictureCameraTest {

    @Test
    public void takesThePictureAndUploadsItOnceRegistered() throws Exception {
        Device device = new Device();
        CameraSensor.install();
        AddressBook.add("Mum", "+12025550100", null);
        Onboarding.signInWithPhone(device);
        device.type(R.id.name_edit_text, "Anna");
        device.click(R.id.name_continue);
        device.click(R.id.choose_button);
        device.clickText("Take a picture");
        device.waitForActivity(CameraActivity.class);
        device.click(R.id.camera_take_button);
        // Taking the picture leads on to the number pad, so the self image must exist by then.
        device.waitFor("the phone number step", () -> Onboarding.showsStep(device, R.id.number_pad_view));
        assertTrue(ImageUtils.selfImageExists(RuntimeEnvironment.getApplication()));

        Onboarding.enterNumber(device);
        Onboarding.enterCode(device);
        // A second phone on the same server, used to look the new user up the way another user
        // would.
        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+12025550199");
        // Polls until the match returns an image field that is not null.
        device.waitFor("the upload", () -> image(bob) != null);
    }

    private static Object image(OtherPhone bob) {
        try {
            // Looks the user up by the hash of "m" followed by the full mobile number.
            List<Map<String, Object>> found = OtherPhone.list(bob.call("/api/matchUsers",
                    map("cidhs", Arrays.asList(IdUtils.getChannelIDHash("m" + Onboarding.MOBILE)))), "users");
            // An empty result throws inside the try, so it is wrapped into an
            // IllegalStateException like any failed call.
            return found.get(0).get("image");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
