/*
 * Feeds a generated 1500×500 picture of red, green and blue thirds to the gallery pick during
 * onboarding. The picture is served through the shadow content resolver, and the pick intent the
 * app fires is answered by hand with its URI. The test then drags the picture in the crop screen
 * and checks that the saved profile image shows the red third at its centre.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CropActivity;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** During onboarding the user picks a picture from the gallery, moves it in the crop window and keeps that part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureGalleryTest {

    @Test
    public void cropsThePickedPictureWhereTheUserMovedIt() throws Exception {
        Device device = new Device();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Generated once; the supplier opens a fresh stream over the same bytes on each read.
        byte[] jpeg = threeStripes();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg));
        Onboarding.signInWithPhone(device);
        device.type(R.id.name_edit_text, "Anna");
        device.click(R.id.name_continue);
        device.click(R.id.choose_button);
        device.clickText("Choose a picture");
        // The last intent the app started is the pick request, answered below as if the gallery
        // returned the picture.
        Intent pick = device.recorded.get(device.recorded.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        device.answer(pick, Activity.RESULT_OK, new Intent().setData(picture));
        device.waitForActivity(CropActivity.class);
        device.waitFor("the picture", () -> ((ImageView) device.view(R.id.picture_to_crop)).getDrawable() != null);
        // A 2000-pixel drag to the right moves the picture so that its left, red third sits under
        // the window.
        device.drag(device.view(R.id.picture_to_crop), 2000, 0);
        device.click(R.id.confirm_button);
        device.waitFor("the phone number step", () -> Onboarding.showsStep(device, R.id.number_pad_view));

        Bitmap saved = BitmapFactory.decodeFile(ImageUtils.getSelfImageFile(RuntimeEnvironment.getApplication()).getPath());
        // The saved image is 512 pixels wide, so 256,256 is its centre.
        assertEquals(512, saved.getWidth());
        int centre = saved.getPixel(256, 256);
        // JPEG compression shifts colours, so red is checked with margins, above 200 red and below
        // 60 green, not for exact values.
        assertTrue("the red third, dragged into the window", Color.red(centre) > 200 && Color.green(centre) < 60);
    }

    /** A wide picture: red, green and blue thirds. */
    private static byte[] threeStripes() {
        Bitmap bitmap = Bitmap.createBitmap(1500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colours[i]);
            // Stripe i covers x from i*500 to i*500+500: red over 0–500, green over 500–1000, blue
            // over 1000–1500.
            canvas.drawRect(i * 500, 0, i * 500 + 500, 500, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
