package com.obtenor.online.apps.inc.vobeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots the app and its launcher StartActivity under Robolectric with the stand-in backend in-process,
 * follows the activities it starts, prints the activity it lands on and the texts on that screen, and saves a PNG
 * of it. Not part of the test run (its name matches no test pattern); run it by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Device device = new Device();
        device.launch();
        device.waitFor("the start screen to forward", () -> !(device.current() instanceof StartActivity));
        device.idle(2000);
        Activity activity = device.current();
        System.out.println("landed on: " + activity.getClass().getName());
        for (String text : device.texts()) {
            System.out.println("  " + text);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/screenshots/" + activity.getClass().getSimpleName() + ".png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
