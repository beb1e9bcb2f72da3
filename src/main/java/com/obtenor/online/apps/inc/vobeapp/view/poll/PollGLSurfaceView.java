/*
 * GL surface of the poll screen. The constructor chooses the EGL config, creates a PollRenderer
 * and hands it to the activity, and wires a GestureDetectorCompat to a GestureListener. Touches go
 * to the detector; on ACTION_UP the listener also gets the detector's result and may replace it.
 * Pausing cancels any bubble focus.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.opengl.ConfigChooser;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class PollGLSurfaceView extends GLSurfaceView {

	private PollActivity				pollActivity;
	private GestureDetectorCompat		detector;
	private GestureListener				gestureListener;
	
	public PollGLSurfaceView(PollActivity pollActivity) {
		super(pollActivity);
		this.pollActivity = pollActivity;
		
        // GLSurfaceView requires the config chooser to be set before setRenderer, which throws
        // IllegalStateException otherwise.
        setEGLConfigChooser(new ConfigChooser());

        PollRenderer pollRenderer = new PollRenderer(pollActivity);
        setRenderer(pollRenderer);
        // The activity gets the same renderer instance this view draws with.
        this.pollActivity.setPollRenderer(pollRenderer);
        
		this.gestureListener = new GestureListener(pollActivity);
		this.detector = new GestureDetectorCompat(pollActivity, this.gestureListener);
		this.detector.setIsLongpressEnabled(true);	// Long press handled by this.gestureListener
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent e) { 
        boolean detectorResult = detector.onTouchEvent(e);
        // getAction compares the whole action value, so only the final single-pointer ACTION_UP
        // matches; ACTION_POINTER_UP does not.
        if (e.getAction() == MotionEvent.ACTION_UP) {
        	detectorResult = this.gestureListener.onActionUp(e, detectorResult);
        }
        return detectorResult;
    }
    
    private static final Logger	LOGGER = Logger.getLogger(PollGLSurfaceView.class);
    
	@Override
	public void onPause() {
		// super.onPause pauses the GL render thread; focus is then cancelled with a null argument.
		super.onPause();
		if (this.gestureListener != null) {
			this.gestureListener.cancelBubbleFocus(null);
		}
	}
}
