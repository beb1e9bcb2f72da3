/*
 * Hosts a CameraFragment and returns a cropped, rotated JPEG to the caller. onAttachFragment sets
 * bubble mode from the "bubble_image" extra and installs the fragment's listener. Cancel finishes
 * with RESULT_OK and no data. Taking a picture decodes the bytes, crops them with the fragment's
 * crop rectangle in fractions and rotates them back by the display orientation. It then writes
 * Camera.jpg in internal storage, records the capture time in Settings and returns "imagepath" and
 * "cameraid".
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.CameraFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CameraActivity extends BaseActivity {

    private static final Logger LOGGER = Logger.getLogger(CameraActivity.class);
    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.camera_activity, null, false);
        setContentView(contentView);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof CameraFragment) {
            cameraFragment = (CameraFragment) fragment;
            // Without the extra, the fragment keeps its default mode.
            if (getIntent() != null &&  getIntent().getExtras() != null && getIntent().getExtras().getBoolean("bubble_image")) {
                cameraFragment.setMode(CameraFragment.Mode.BUBBLE);
            }
            cameraFragment.setListener(new CameraFragment.Listener() {

                @Override
                public void onCancel() {
                    // Callers can only tell a cancel from a capture by the missing data intent,
                    // since both report RESULT_OK.
                    setResult(Activity.RESULT_OK, null);
                    finish();
                }

                @Override
                public void onTakePicture() {
                    cameraFragment.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            final Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            final RectF cropRect = cameraFragment.getCropRect();
                            // The crop rectangle is in fractions of the image. Example: 0.1, 0.2,
                            // 0.9, 0.8 on a 1000x800 image gives left 100, top 160, right 900,
                            // bottom 640, a 800x480 region.
                            int left = (int) (cropRect.left * sourceBitmap.getWidth());
                            int top = (int) (cropRect.top * sourceBitmap.getHeight());
                            int right = (int) (cropRect.right * sourceBitmap.getWidth());
                            int bottom = (int) (cropRect.bottom * sourceBitmap.getHeight());
                            LOGGER.i("crop: " + left + " " + top + " " + right + " " + bottom + "(" + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight() + ")");

                            final Matrix matrix = new Matrix();
                            // The negated display orientation undoes the preview rotation; at 90
                            // the crop turns -90 degrees, so width and height swap in the result.
                            matrix.setRotate(- cameraFragment.getCameraDisplayOrientation());
                            final Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, left, top, right - left, bottom - top, matrix, false);

                            FileOutputStream fos = null;
                            try {
                                File file = createImageFile();
                                LOGGER.i("saving camera picture to " + file.getAbsolutePath());
                                fos = new FileOutputStream(file);
                                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                // Reached only after compress, so the result is set and the
                                // activity finishes only on success; an IOException leaves the
                                // activity open with no result set.
                                Settings.getInstance().onSelfImageTaken(new Date());
                                final Intent intent = new Intent();
                                intent.putExtra("imagepath", file.getAbsolutePath());
                                intent.putExtra("cameraid", cameraFragment.getCameraId());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } catch (IOException e) {
                                LOGGER.e("unable to create image file", e);
                            } finally {
                                // Flush and close run after setResult and finish, and their errors
                                // are swallowed, so the caller may already have the path.
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                    } catch (IOException e) { }
                                    try {
                                        fos.close();
                                    } catch (IOException e) { }
                                }
                                // Both bitmaps are recycled in finally, on success and failure
                                // alike.
                                resultBitmap.recycle();
                                sourceBitmap.recycle();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns a fixed name, so each capture overwrites the previous file; the FileOutputStream
     * creates the file.
     */
    private File createImageFile() throws IOException {
        final ContextWrapper context = new ContextWrapper(this);
        final File result = new File(context.getFilesDir(), "Camera.jpg");
        return result;
    }
}
