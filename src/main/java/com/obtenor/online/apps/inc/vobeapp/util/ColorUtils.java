/*
 * Scales the HSV brightness of a colour int by a factor, and provides white and grey as RGBA
 * vectors.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.graphics.Color;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec;

public class ColorUtils {

	public static final Vec WHITE = new Vec(1, 1, 1, 1);
    public static final Vec GREY = new Vec(0.5f, 0.5f, 0.5f, 1);

	public static int darken(int color, float f) {
		float[] hsv = { 0, 0, 0 };
		
		Color.colorToHSV(color, hsv);
		
		hsv[2] *= f;
		
		return Color.HSVToColor(hsv);
	}
}
