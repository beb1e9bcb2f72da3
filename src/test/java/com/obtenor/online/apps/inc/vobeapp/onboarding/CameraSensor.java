package com.obtenor.online.apps.inc.vobeapp.onboarding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The phone's camera: Robolectric's, except that a picture taken is a real JPEG of the sensor's size (a plain colour). */
@Implements(Camera.class)
public class CameraSensor extends ShadowCamera {

    @RealObject
    private Camera camera;

    /** A front camera, as phones have; its shadow is this class (@Config(shadows = CameraSensor.class)). */
    public static void install() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        addCameraInfo(0, front);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
