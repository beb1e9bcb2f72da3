package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AdapterView;

import com.obtenor.online.apps.inc.vobeapp.activities.CropActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** J31: a long press on free space offers camera or gallery; a picture from the gallery, cropped, becomes a bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPictureBubbleTest {

    @Test
    public void addPictureBubble() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Holiday");
        screen.longPress(new Vec2(screen.poll().getState().getCenter()));
        assertEquals(PollActivity.Mode.NEW_BUBBLE, screen.activity().getMode());

        AdapterView<?> sheet = PollScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
        sheet.performItemClick(sheet.getChildAt(1), 1, sheet.getItemIdAtPosition(1));
        screen.device.pump();
        Intent pick = screen.device.recorded.get(screen.device.recorded.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        screen.device.answer(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        screen.device.waitForActivity(CropActivity.class);
        screen.device.idle(1000);
        screen.device.click(R.id.confirm_button);
        screen.device.waitForActivity(PollActivity.class);

        screen.device.waitFor("the picture bubble", () -> screen.bubble("") != null && screen.bubble("").getImage() != null);
        BubbleRecord bubble = screen.bubble("");
        assertTrue(bubble.getState().hasImage());
        Map<String, Object> seen = screen.seenBy(bob, "the picture bubble", poll -> OtherPhone.list(poll, "bubbles").size() == 1
                && OtherPhone.list(poll, "bubbles").get(0).get("bgimage") != null);
        assertNotNull(seen);
    }

    /** A picture in the phone's gallery. */
    private static Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
