/*
 * Compound view that shows a user's picture, name and an optional overlay label, inflated from a
 * layout. setUserRecord fills the picture and name from a record, and the getters expose the inner
 * views for further styling.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

public class UserView extends RelativeLayout {
	private ImageView userImage;
	private android.widget.TextView userImageOverlayText;
	private android.widget.TextView userName;
	
	public UserView(Context context) {
		super(context);
		init(context);
	}
	
	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public UserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ImageView getUserImage() {
		return userImage;
	}
	
	public android.widget.TextView getUserName() {
		return userName;
	}
	
	private void init(Context context) {
		final View view = inflate(context, R.layout.user_view, this);
		userImage = (ImageView) ViewUtils.findViewById(view, R.id.user_view_user_image);
		userName = (android.widget.TextView) ViewUtils.findViewById(view, R.id.user_view_user_name);
		userImageOverlayText = (android.widget.TextView) ViewUtils.findViewById(view, R.id.user_view_user_image_overlay_text);
	}

	/**
	 * userRecord must be non-null because its name is read directly.
	 */
	public void setUserRecord(UserRecord userRecord) {
		ImageUtils.loadUserImageInto(getContext(), userRecord, userImage);
		userName.setText(userRecord.getName());
	}
	
	/**
	 * Takes a drawable resource id and sets it as the image's background.
	 */
	public void setUserImageBackground(int background) {
		userImage.setBackgroundResource(background);
	}
	
	/**
	 * Setting text also makes the overlay visible, and nothing in this class hides it again.
	 */
	public void setUserImageOverlayText(String text) {
		userImageOverlayText.setText(text);
		userImageOverlayText.setVisibility(View.VISIBLE);
	}
}
