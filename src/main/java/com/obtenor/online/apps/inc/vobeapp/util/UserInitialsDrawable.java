/*
 * Bitmap drawable showing the initials derived from a username, rendered once by ImageUtils at
 * construction.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

public class UserInitialsDrawable extends BitmapDrawable {
	
	public UserInitialsDrawable(Resources res, String username) {
		super(res, ImageUtils.createUserInitialsBitmap(ImageUtils.getInitials(username)));
	}

}
