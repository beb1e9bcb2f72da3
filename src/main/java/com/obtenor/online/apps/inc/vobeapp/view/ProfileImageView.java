/*
 * Wraps an inflated image view and an online-status indicator in a layout that can carry badges.
 * The indicator stays hidden until setOnline(true), which shows it and starts a pulsing fade. The
 * attach and detach hooks stop the pulse while the view is off-window and resume it if the
 * indicator is still shown.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.badge.RelativeLayoutWithBadges;

public class ProfileImageView extends RelativeLayoutWithBadges {
    private ImageView imageView;
    private View onlineStatus;
    private ObjectAnimator onlineStatusAnimator;

    public ProfileImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Builds the pulse once: alpha goes from 1 to 0 over 2 seconds, then back, forever, so one
     * full fade out and in takes 4 seconds.
     */
    private void init(Context context) {
        View view = inflate(context, R.layout.profile_image_view, this);
        imageView = (ImageView) ViewUtils.findViewById(view, R.id.profile_image_view_image_view);
        onlineStatus = ViewUtils.findViewById(view, R.id.profile_image_view_online_status);
        onlineStatus.setVisibility(View.GONE);

        onlineStatusAnimator = ObjectAnimator.ofFloat(onlineStatus, "alpha", 1, 0);
        onlineStatusAnimator.setDuration(2000);
        onlineStatusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        onlineStatusAnimator.setRepeatMode(ObjectAnimator.REVERSE);
    }

    /**
     * Badges attach to the inner image view rather than to this layout.
     */
    public void registerBadge(String badgeName, int badgeValue, float textSize) {
        super.registerBadge(badgeName, imageView, badgeValue, textSize);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setOnline(boolean isOnline) {
        // Compares with the indicator visibility, so repeated calls with the same status neither restart
        // the pulse nor change visibility.
        if (isOnline != (onlineStatus.getVisibility() == View.VISIBLE)) {
            if (!isOnline) {
                // Stops the pulse before hiding so no animation keeps running on a gone view.
                onlineStatusAnimator.end();
                onlineStatus.setVisibility(View.GONE);
            } else {
                onlineStatusAnimator.start();
                onlineStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the pulse that a detach cancelled, but only while the indicator is shown.
        if (onlineStatus.getVisibility() == View.VISIBLE && !onlineStatusAnimator.isRunning()) {
            onlineStatusAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        onlineStatusAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
