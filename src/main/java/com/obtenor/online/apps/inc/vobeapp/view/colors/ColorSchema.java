/*
 * Holds one named color scheme: bubbles and background are the only fields without @JsonIgnore,
 * while the name and the int and float[] forms of the colors are filled through setters.
 * ColorPicker reads the int bubbles color to paint ring arcs and the float arrays as
 * four-component colors it animates and draws. No method in this class reads the public constants.
 */
package com.obtenor.online.apps.inc.vobeapp.view.colors;

import com.owlike.genson.annotation.JsonIgnore;

public class ColorSchema {
	/**
	 * Left out of JSON, so setName is how a name gets in; ColorPicker's setChosenColor matches on
	 * it.
	 */
	@JsonIgnore
	private String name;
	/**
	 * Kept as strings; setBubbles does not update the int or float forms, which are separate
	 * fields.
	 */
	private String bubbles;
	private String background;
	@JsonIgnore
	private int bubblesColor;
	@JsonIgnore
	private int bubblesColorWithAlpha;
	@JsonIgnore
	private float[] bubblesGLColor;
	/**
	 * ColorPicker treats this as red, green, blue, alpha in 0..1, easing a Vec(4) toward it and
	 * drawing the bubble with it.
	 */
	@JsonIgnore
	private float[] bubblesGLColorWithAlpha;
	@JsonIgnore
	private float[] backgroundGLColor;
	@JsonIgnore
	private int newPollBackgroundColor;
	@JsonIgnore
	private int badgeBackgroundColor;
	@JsonIgnore
	private int backgroundColor;
	
	public static final float BUBBLE_ALPHA = 0.7f;
	public static final float BACKGROUND_SATURATION = 1.0f;
	public static final float BACKGROUND_VALUE = 1.0f;
	public static final float NEW_POLL_BACKGROUND_SATURATION = 1.0f;
	public static final float NEW_POLL_BACKGROUND_VALUE = 0.45f;
	public static final float BADGE_BACKGROUND_BRIGHTNESS = 0.7f;
	
	public String getBubbles() {
		return bubbles;
	}

	public void setBubbles(String bubbles) {
		this.bubbles = bubbles;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBubblesColor() {
		return bubblesColor;
	}

	public void setBubblesColor(int bubblesColor) {
		this.bubblesColor = bubblesColor;
	}

	public int getBubblesColorWithAlpha() {
		return bubblesColorWithAlpha;
	}

	public void setBubblesColorWithAlpha(int bubblesColorWithAlpha) {
		this.bubblesColorWithAlpha = bubblesColorWithAlpha;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public float[] getBubblesGLColor() {
		return bubblesGLColor;
	}

	public void setBubblesGLColor(float[] bubblesGLColor) {
		this.bubblesGLColor = bubblesGLColor;
	}

	public float[] getBubblesGLColorWithAlpha() {
		return bubblesGLColorWithAlpha;
	}

	public void setBubblesGLColorWithAlpha(float[] bubblesGLColorWithAlpha) {
		this.bubblesGLColorWithAlpha = bubblesGLColorWithAlpha;
	}

	public float[] getBackgroundGLColor() {
		return backgroundGLColor;
	}

	public void setBackgroundGLColor(float[] backgroundGLColor) {
		this.backgroundGLColor = backgroundGLColor;
	}

	public int getNewPollBackgroundColor() {
		return newPollBackgroundColor;
	}

	public void setNewPollBackgroundColor(int newPollBackgroundColor) {
		this.newPollBackgroundColor = newPollBackgroundColor;
	}

	public void setBadgeBackgroundColor(int badgeBackgroundColor) {
		this.badgeBackgroundColor = badgeBackgroundColor;
	}

	public int getBadgeBackgroundColor() {
		return badgeBackgroundColor;
	}

}
