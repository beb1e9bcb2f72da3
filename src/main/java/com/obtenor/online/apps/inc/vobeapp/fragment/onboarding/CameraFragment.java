package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.util.CameraHelper;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.CameraPreview;

/**
 * Camera screen of CameraActivity. It shows the live preview under a crop window: a circle for a
 * profile picture (front camera), a square for a bubble picture (back camera). The camera is
 * opened on resume and released on pause.
 */
public class CameraFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(CameraFragment.class);

    public enum Mode {
        PROFILE, BUBBLE
    }

    public interface Listener {
        void onCancel();

        void onTakePicture();
    }

    private Mode mode = Mode.PROFILE;
    private Listener listener;
    private ViewGroup previewContainer;
    private View overlay;
    private CameraPreview preview;
    private Camera camera;
    private int cameraId;

    /**
     * Must be called before the view is created.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_camera, container, false);
        previewContainer = ViewUtils.findViewById(contentView, R.id.camera_preview_container);
        overlay = ViewUtils.findViewById(contentView, mode == Mode.BUBBLE ? R.id.camera_overlay_rect : R.id.camera_overlay_circle);
        overlay.setVisibility(View.VISIBLE);

        ViewUtils.findViewById(contentView, R.id.camera_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        ViewUtils.findViewById(contentView, R.id.camera_take_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTakePicture();
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraId = mode == Mode.BUBBLE ? getBackCameraId() : CameraHelper.getFrontCameraId();
        LOGGER.i("opening camera " + cameraId + " for " + mode);
        camera = Camera.open(cameraId);
        // The preview needs its camera before it is measured, so it is added only now.
        preview = new CameraPreview(getActivity());
        preview.setCamera(cameraId, camera);
        preview.startPreview();
        previewContainer.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onPause() {
        previewContainer.removeView(preview);
        preview.setCamera(null, null);
        preview = null;
        camera.release();
        camera = null;
        super.onPause();
    }

    private static int getBackCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    public void takePicture(Camera.PictureCallback callback) {
        camera.takePicture(null, null, callback);
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Degrees the preview is turned clockwise from the camera's picture.
     */
    public int getCameraDisplayOrientation() {
        return preview.getCameraDisplayOrientation();
    }

    /**
     * The overlay's window (inside its padding, as wide as it is high) as fractions 0..1 of the
     * picture as the camera delivers it, before the display rotation.
     */
    public RectF getCropRect() {
        // the window in fractions of the preview as it is shown
        float offsetX = overlay.getLeft() - preview.getLeft();
        float offsetY = overlay.getTop() - preview.getTop();
        float size = overlay.getWidth() - overlay.getPaddingLeft() - overlay.getPaddingRight();
        float left = (offsetX + overlay.getPaddingLeft()) / preview.getWidth();
        float right = (offsetX + overlay.getPaddingLeft() + size) / preview.getWidth();
        float top = (offsetY + overlay.getPaddingTop()) / preview.getHeight();
        float bottom = (offsetY + overlay.getPaddingTop() + size) / preview.getHeight();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored, its picture is not
            float mirroredLeft = 1 - right;
            right = 1 - left;
            left = mirroredLeft;
        }

        // turn the shown window back by the display orientation
        switch (getCameraDisplayOrientation()) {
            case 90:
                return new RectF(top, 1 - right, bottom, 1 - left);
            case 180:
                return new RectF(1 - right, 1 - bottom, 1 - left, 1 - top);
            case 270:
                return new RectF(1 - bottom, left, 1 - top, right);
            default:
                return new RectF(left, top, right, bottom);
        }
    }
}
