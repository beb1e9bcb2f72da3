/*
 * A BitmapDrawable that ignores the height of the bounds it is given. It scales the bitmap to the
 * bound width, keeps the aspect ratio, and centres it vertically against the poll root layout
 * height from PollGeometry, so the image can reach above and below the view.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class FixedAspectRatioBackground extends BitmapDrawable {

	public FixedAspectRatioBackground(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		int scaledHeight = getScaledBitmapHeight(right - left, getBitmap().getWidth(), getBitmap().getHeight());
		// Example: width 1080 and a 540x1200 bitmap scale to a height of 2400. With a root height
		// of 1920 the offset is 240, so bounds with top 0 become -240 to 2160.
		int top2 = top - getBackgroundImageYOffset(scaledHeight); 
		int bottom2 = top2 + scaledHeight;
		super.setBounds(left, top2, right, bottom2);
	}
	
	public static int getScaledBitmapHeight(int displayWidth, int bitmapWidth, int bitmapHeight) {
		
		final float ratio = (float)displayWidth / (float)bitmapWidth;
		// The scaled height is truncated toward zero.
		final int height = (int)(bitmapHeight * ratio);
		return height;
		
	}

	public static int getBackgroundImageYOffset(int scaledBitmapHeight) {
		
		final int height = PollGeometry.getInstance().getRootLayoutHeight();
        final int yOffset = ( scaledBitmapHeight - height ) / 2;
		return yOffset;
		
	}

}
