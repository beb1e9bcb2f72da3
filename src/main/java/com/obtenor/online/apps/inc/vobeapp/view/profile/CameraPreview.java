/*
 * Shows a live camera preview on a surface that the owner fills by calling setCamera, which stops
 * any earlier camera's preview, sizes the view from CameraHelper's preview dimensions and attaches
 * the surface holder. surfaceCreated, surfaceChanged and startPreview then start or restart the
 * preview. The restart paths also refresh the preview size and focus mode and fetch the display
 * orientation, which is cached. That cached orientation is reused to rotate a newly set camera and
 * to swap width and height during measuring. onMeasure unboxes the preview size and orientation
 * fields, so it relies on setCamera and a restart having run first.
 */
package com.obtenor.online.apps.inc.vobeapp.view.profile;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.util.CameraHelper;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;

/**
 * This class is responsible for camera surface view and interaction between camera and this view.
 *
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Logger LOGGER = Logger.getLogger(CameraPreview.class);

    /**
     * Needed by CameraHelper.updateDisplayOrientation to work out the rotation.
     */
    private Activity parentActivity;
    /**
     * Null until surfaceChanged or startPreview runs; afterwards it holds the helper's last result
     * in degrees, compared against 90 and 270.
     */
    private Integer previousCameraDisplayOrientation;
    private Camera camera;
    private CameraHelper cameraHelper;

    private SurfaceHolder surfaceHolder;
    private Integer previewWidth;
    private Integer previewHeight;
    private Integer cameraId;

    public CameraPreview(Activity context) {
        super(context);

        this.parentActivity = context;

        init();
    }

    private void init() {
        // Keeps the screen on for as long as this view is visible.
        setKeepScreenOn(true);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what older Android versions require for a camera preview; newer
        // versions ignore the setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public Integer getCameraDisplayOrientation() {
        return previousCameraDisplayOrientation;
    }

    /**
     * Sets the camera to display images from.
     *
     * @param cameraId
     *            the camera Id
     * @param camera
     *            the camera
     */
    public void setCamera(Integer cameraId, Camera camera) {
        // Passing the same camera again does nothing. Passing null stops the old preview and
        // detaches it.
        if (this.camera != camera) {
            if (this.camera != null) {
                try {
                    this.camera.stopPreview();
                } catch (Exception e) {
                    // ignore exception during stop preview
                }
            }
            this.cameraId = cameraId;
            this.camera = camera;
            if (this.camera != null) {
                cameraHelper = new CameraHelper(camera);

                // Runs before requestLayout so that the next measure pass sees the new camera's
                // preview size.
                initCameraPreviewSize();

                requestLayout();

                try {
                    // The surface may not exist yet; surfaceCreated attaches the holder again and
                    // starts the preview once it does.
                    this.camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    LOGGER.e("failed set camera preview display", e);
                }

                // Reapplies the rotation found for the previous camera, so a swapped-in camera is
                // not shown unrotated until the next surfaceChanged.
                if (previousCameraDisplayOrientation != null) {
                    camera.setDisplayOrientation(previousCameraDisplayOrientation);
                }
            }
        }
    }

    private void initCameraPreviewSize() {
        cameraHelper.initCameraPreviewSize();
        previewWidth = cameraHelper.getPreviewWidth();
        previewHeight = cameraHelper.getPreviewHeight();
    }

    public Integer getPreviewWidth() {
        return previewWidth;
    }

    public Integer getPreviewHeight() {
        return previewHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            LOGGER.i("onLayout: left=" + l + ", top=" + t + ", right=" + r + ", bottom=" + b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Scales the preview size so that it covers the space while keeping its aspect ratio.
        // Example: a 640x480 preview in 1080x1920 first becomes 1080x810, then 2560x1920. At 90
        // degrees the measured size is 1920x2560.
        int width = previewWidth;
        int height = previewHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // scale the preview up so that it covers the available space
        if (width < widthSize) {
            height = (int) (((float) height * (float) widthSize) / width);
            width = widthSize;
        }

        if (height < heightSize) {
            width = (int) (((float) width * (float) heightSize) / height);
            height = heightSize;
        }

        // At 90 or 270 degrees the preview is rotated, so its width and height trade places on
        // screen.
        if (previousCameraDisplayOrientation == 90 || previousCameraDisplayOrientation == 270) {
            setMeasuredDimension(height, width);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                LOGGER.e("Error setting camera preview", e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        LOGGER.i("surfaceChanged: w=" + w + ", h=" + h);

        // Nothing can be shown until both a surface and a camera exist.
        if (holder.getSurface() == null || camera == null) {
            return;
        }

        // The camera must be stopped before it is reconfigured. The exception is ignored because
        // the preview may not be running.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        initCameraPreviewSize();
        cameraHelper.initCameraFocusMode();

        // Caches the orientation that onMeasure and later setCamera calls use.
        previousCameraDisplayOrientation = cameraHelper.updateDisplayOrientation(cameraId, parentActivity);

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LOGGER.e("Error starting camera preview", e);
        }
    }

    /**
     * Runs the same restart as surfaceChanged, but on the stored holder and with no null checks,
     * so a camera must already be set.
     */
    public void startPreview() {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        initCameraPreviewSize();
        cameraHelper.initCameraFocusMode();

        previousCameraDisplayOrientation = cameraHelper.updateDisplayOrientation(cameraId, parentActivity);

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            LOGGER.e("Error starting camera preview", e);
        }
    }

}
