package com.obtenor.online.apps.inc.vobeapp.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets picture, preview and focus parameters on a Camera it is handed; it never opens or releases
 * the camera.
 */
public class CameraHelper {

	private static final Logger LOGGER = Logger.getLogger(CameraHelper.class);

	private Camera camera;
	
	private int previewWidth;
	private int previewHeight;
	
	
	/**
	 * Index of the first front-facing camera, or null if there is none; callers must check for
	 * null before unboxing.
	 */
	public static Integer getFrontCameraId() {
		int n = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < n; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return null;
	}
	
	/**
	 * Preview width and height stay 0 until initCameraPreviewSize succeeds.
	 */
	public CameraHelper(Camera camera) {
		this.camera = camera;
	}
	
	public int getPreviewWidth() {
		return previewWidth;
	}
	
	public int getPreviewHeight() {
		return previewHeight;
	}
	
	/**
	 * @return whether or not an appropriate camera preview size was found 
	 */
	public boolean initCameraPreviewSize() {
		// Tries three passes in order of preference: an identical picture and preview size, then a
		// preview size with the same ratio, then the best of each list independently.
		final Camera.Parameters cameraParameters = camera.getParameters();
		
		final List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();		
		final List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
		
		logCameraSizes("previewSizes", previewSizes);
		logCameraSizes("pictureSizes", pictureSizes);
				
		Camera.Size pictureAndPreviewSize = null;
		Camera.Size previewSize = null;
		
		// find picture sizes with matching preview sizes; try to find exact matches
		{
			final Map<Camera.Size, Camera.Size> pictureSizesWithPreviewSize =
					findPictureSizesWithMatchingPreviewSize(pictureSizes, previewSizes, true);
			if (!pictureSizesWithPreviewSize.isEmpty()) {
				// With no ratio given, findBestSize prefers the smallest size whose sides are both
				// at least 512, otherwise the largest.
				final Camera.Size bestSize = findBestSize(pictureSizesWithPreviewSize.keySet(), null);
				if (bestSize != null) {
					LOGGER.i("found picture size with exactly matching preview size");
					pictureAndPreviewSize = bestSize;
					previewSize = bestSize;
				}
			}
		}
		
		// if nothing found; try to find matching ratios between picture and preview
		if (pictureAndPreviewSize == null) {
			final Map<Camera.Size, Camera.Size> pictureSizesWithPreviewSize =
					findPictureSizesWithMatchingPreviewSize(pictureSizes, previewSizes, false);
			if (!pictureSizesWithPreviewSize.isEmpty()) {
				final Camera.Size bestSize = findBestSize(pictureSizesWithPreviewSize.keySet(), null);
				if (bestSize != null) {
					LOGGER.i("found picture size with a preview size of the same ratio");
					pictureAndPreviewSize = bestSize;
					// The preview size shares the picture's aspect ratio but may differ in size.
					previewSize = pictureSizesWithPreviewSize.get(bestSize);
				}
			}
		}
		
		// if still nothing found; pick the best sizes regardless of their ratio
		if (pictureAndPreviewSize == null) {
			LOGGER.w("could not find picture size with a preview size of the same ratio; ignoring the ratio of picture and preview");
			pictureAndPreviewSize = findBestSize(pictureSizes, null);
			previewSize = findBestSize(previewSizes, null);
		}
		
		// Only reachable when a supported-sizes list is empty; the camera is left untouched.
		if (pictureAndPreviewSize == null) {
			LOGGER.e("no camera picture size found");
			return false;
		}
		
		if (previewSize == null) {
			LOGGER.e("no camera preview size found");
			return false;
		}
		
		LOGGER.i("pictureSize: " + pictureAndPreviewSize.width + "x" + pictureAndPreviewSize.height);
		LOGGER.i("previewSize: " + previewSize.width + "x" + previewSize.height);
		
		// initialize camera with the picture size
		cameraParameters.setPictureSize(pictureAndPreviewSize.width, pictureAndPreviewSize.height);
		// initialize camera with the preview size
		cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
		// apply the parameters
		camera.setParameters(cameraParameters);
		
		// Stored after setParameters, so if that call throws, the previous values stay.
		previewWidth = previewSize.width;
		previewHeight = previewSize.height;

		return true;
	}
	
	private void logCameraSizes(String name, List<Camera.Size> sizes) {
		final StringBuilder sb = new StringBuilder(name + ": ");
		for (final Camera.Size size : sizes) {
			sb.append(size.width).append("x").append(size.height).append(" ");
		}
		LOGGER.i(sb.toString());
	}
	
	/**
	 * Maps each picture size to a preview partner. Exact mode needs an identical entry, since
	 * Camera.Size equality compares width and height; otherwise the best same-ratio preview is
	 * used. Picture sizes without a partner are left out.
	 */
	private Map<Camera.Size, Camera.Size> findPictureSizesWithMatchingPreviewSize(
			List<Camera.Size> pictureSizes, final List<Camera.Size> previewSizes, boolean exactMatch) {
		
		final Map<Camera.Size, Camera.Size> result = new HashMap<Camera.Size, Camera.Size>();
		for (final Camera.Size pictureSize : pictureSizes) {
			Camera.Size previewSize = null;
			if (exactMatch) {
				if (previewSizes.contains(pictureSize)) {
					previewSize = pictureSize;
				}
			} else {
				previewSize = findBestSize(previewSizes, pictureSize);
			}
			if (previewSize != null) {
				result.put(pictureSize, previewSize);
			}
		}
		return result;
	}
	
	/**
	 * Picks a size among the given sizes that is in a certain ratio to be passed
	 * 
	 * If exactRatio is non <code>null</code> the size must match this ratio to be considered
	 * If exactRatio is <code>null</code> the size does not have to match any ratio 
	 *  
	 * @return best size matching all criteria or <code>null</code> if none can be found  
	 */
	private Camera.Size findBestSize(Collection<Camera.Size> sizes, Camera.Size exactRatio) {
		{
			// An exact size in the set wins even if it is below 512.
			if (exactRatio != null && sizes.contains(exactRatio)) {
				return exactRatio;
			}
		}
		
		Camera.Size minimalSize = null;
		Camera.Size biggestSize = null;
		
		// Ratios are compared by cross-multiplying, with no floats: 1920x1080 against 1280x720
		// gives 1920*720 = 1382400 = 1280*1080.
		for (final Camera.Size size : sizes) {
			// check size and ratio
			if (exactRatio != null &&
					(size.width * exactRatio.height != exactRatio.width * size.height)) {
				continue;
			}
			
			// check if size is suitable and is smaller than all other sizes 
			if (size.width >= 512 && size.height >= 512 &&
					(minimalSize == null ||
					minimalSize.width * minimalSize.height > size.width * size.height)) {
				// A candidate needs both sides of at least 512, so 640x480 fails and 800x600
				// passes. Comparisons are strict, so on equal area the first size seen is kept.
				minimalSize = size;
			}
			
			// check if size is the biggest 
			if (biggestSize == null ||
					biggestSize.width * biggestSize.height < size.width * size.height) {
				biggestSize = size;
			}
		}
		
		if (minimalSize != null) {
			return minimalSize;
		}
		
		// Null only when sizes is empty or nothing has the required ratio.
		return biggestSize;
	}
	
	public void initCameraFocusMode() {
		final Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		// Called even when continuous-picture focus is unsupported, which re-applies the current
		// parameters unchanged.
		camera.setParameters(parameters);
	}
	
	public int updateDisplayOrientation(int cameraId, Activity activity) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // An unrecognised rotation value leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	// The front camera is mirrored: sensor 270 at rotation 90 gives (270+90)%360 = 0, then
        	// (360-0)%360 = 0.
        	displayOrientation = (info.orientation + degrees) % 360;
        	displayOrientation = (360 - displayOrientation) % 360;
        } else {
        	// Back camera: sensor 90 at rotation 270 gives (90-270+360)%360 = 180; the added 360
        	// keeps the result non-negative.
        	displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        
        camera.setDisplayOrientation(displayOrientation);
        
        LOGGER.i("Camera display orientation was set to: " + displayOrientation + " degrees");
        
        return displayOrientation;
	}
}
