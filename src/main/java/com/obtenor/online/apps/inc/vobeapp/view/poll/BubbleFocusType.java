/*
 * Defines focus presets for bubbles, each pairing a focus time and a focus animation time with a
 * size factor that the getters return unchanged.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

// ------------------------------
// -- constants for bubble focus

public enum BubbleFocusType {

	TWITCH(0.2f, 0.2f, 1.25f),
	ELLIPSIS_ZOOM(3.0f, 3.0f, 1.66f),
	IMAGE_ZOOM(3.5f, 3.0f, 1.66f),
	/**
	 * The two weight presets differ only in size factor; UNDECIDE_WEIGHT is the only one below 1.
	 */
	DECIDE_WEIGHT(1.0f, 0.5f, 1.2f),
	UNDECIDE_WEIGHT(1.0f, 0.5f, 0.9f); 

	private float focusTime;
	private float focusAnimationTime;
	private float focusSizeFactor;

    BubbleFocusType(float focusTime, float focusAnimationTime, float focusSizeFactor) {
        this.focusTime = focusTime;
        this.focusAnimationTime = focusAnimationTime;
        this.focusSizeFactor = focusSizeFactor;
    }

    public float getFocusTime() {
        return focusTime;
    }
	public float getFocusAnimationTime() {
		return focusAnimationTime;
	}
	public float getFocusSizeFactor() {
		return focusSizeFactor;
	}

}
