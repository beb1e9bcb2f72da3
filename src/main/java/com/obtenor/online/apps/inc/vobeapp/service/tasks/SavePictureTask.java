package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Base64;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.UploadImageRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.UploadImageResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The steps shared by SaveProfilePictureTask and SaveBubblePictureTask: turn a picture into a
 * square JPEG of size x size pixels, save it in the app's files and upload it.
 */
abstract class SavePictureTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(SavePictureTask.class);

    private final Uri imageUri;
    private final int rotation;
    private final int size;
    private final RectF cropRectRelative;

    /**
     * rotation is added to the orientation the media store gives for the picture. The crop rect is
     * in fractions of the rotated picture; without one the centre square is taken.
     */
    SavePictureTask(Context context, Uri imageUri, int rotation, int size, RectF cropRectRelative) {
        super(context);
        this.imageUri = imageUri;
        this.rotation = rotation;
        this.size = size;
        this.cropRectRelative = cropRectRelative;
    }

    /**
     * Writes the picture to the file of the given name and returns its JPEG bytes.
     */
    byte[] savePicture(String fileName) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        Bitmap source;
        try {
            source = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (source == null) {
            throw new IOException("unable to decode " + imageUri);
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(ImageUtils.getImageOrientation(context, imageUri) + rotation);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        int width = rotated.getWidth();
        int height = rotated.getHeight();
        Rect crop;
        if (cropRectRelative != null) {
            crop = new Rect((int) (cropRectRelative.left * width), (int) (cropRectRelative.top * height),
                    (int) (cropRectRelative.right * width), (int) (cropRectRelative.bottom * height));
        } else {
            int side = Math.min(width, height);
            crop = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(rotated, crop, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] jpeg = stream.toByteArray();
        FileOutputStream out = ImageUtils.getFileOutputStream(context, fileName);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        LOGGER.i("saved picture " + fileName);
        return jpeg;
    }

    /**
     * Posts the JPEG to /api/uploadImage and returns the image id the server gives it, or null if
     * the user is not registered yet or the upload failed.
     */
    String upload(byte[] jpeg) {
        Settings settings = Settings.getInstance();
        if (!settings.isRegistered()) {
            return null;
        }
        UploadImageRequest request = new UploadImageRequest();
        request.setActor(settings.getUid());
        request.setAuthtoken(settings.getAuthtoken());
        request.setImage(Base64.encodeToString(jpeg, Base64.NO_WRAP));
        try {
            UploadImageResponse response = new EndpointConnection().postRequest("/api/uploadImage", request, UploadImageResponse.class);
            if (response != null && response.isSuccess()) {
                return response.getIid();
            }
            LOGGER.e("image upload failed");
        } catch (IOException e) {
            LOGGER.e("image upload failed", e);
        }
        return null;
    }
}
