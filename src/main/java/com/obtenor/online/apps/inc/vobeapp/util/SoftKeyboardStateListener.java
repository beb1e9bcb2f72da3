/*
 * Detects the soft keyboard from the height of the window's visible frame. Subclasses register it
 * as a global layout listener and implement onSoftKeyboardState. A height below 80% of the screen
 * height counts as the keyboard being shown.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;

/**
 * Simple class that informs about visible soft keyboard.
 */
public abstract class SoftKeyboardStateListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final Logger LOGGER = Logger.getLogger(SoftKeyboardStateListener.class);

	private Activity activity;
	private int thresholdHeight;
	private Integer previousHeight;
	private Boolean previousKeyboardShown;
	
	public SoftKeyboardStateListener(Activity activity) {
		this.activity = activity;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// For example, a 2000 px screen gives a threshold of 1600, so a visible frame of 1200 px
		// counts as keyboard shown.
		this.thresholdHeight = (int)(dm.heightPixels * 0.8f);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int newHeight = r.height();
		// Layout passes that leave the height unchanged are ignored.
		if (previousHeight == null || newHeight != previousHeight) {
			boolean softKeyboardShown = (newHeight < this.thresholdHeight); 
			// The callback fires on the first measured height and afterwards only when the shown
			// or hidden state flips, not on every height change.
			if ((previousKeyboardShown == null) || (softKeyboardShown != previousKeyboardShown)) {
				LOGGER.i(softKeyboardShown ? "soft keyboard shown" : "soft keyboard hidden");
				onSoftKeyboardState(softKeyboardShown);
				previousKeyboardShown = softKeyboardShown;
			}
			previousHeight = newHeight;
		}
	}

	/**
	 * Called when soft keyboard is shown/hidden.
	 * @param softKeyVisible whether it is currently visible or not.
	 */
	public abstract void onSoftKeyboardState(boolean softKeyVisible);
}
