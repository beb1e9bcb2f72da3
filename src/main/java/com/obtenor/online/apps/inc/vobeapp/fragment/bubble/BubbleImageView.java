/*
 * Shows a poll bubble's image with add and change buttons, plus a full-screen zoomed copy.
 * Children are created only when the context is a PollActivity. init detaches the zoom container
 * from the inflated layout. showFullScreen then adds it to the WindowManager as its own
 * full-screen window, and hideFullScreen removes it again, with each step guarded by the
 * visibility of the normal and zoomed views. While zoomed, the view registers itself with the
 * activity through setBubbleImageZoom, and it clears that on hide. setBubble switches between the
 * image and the add-image hint and loads the image into both image views.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.CropImageView;

public class BubbleImageView extends RelativeLayout {
    private static final Logger LOGGER = Logger.getLogger(BubbleImageView.class);
    private BubbleZoomFragment bubbleZoomFragment;
    private PollActivity pollActivity;
    private ImageView bubbleImage;
    private CropImageView bubbleImageZoomed;
    private View bubbleImageZoomedContainer;
    private TextView addImageHint;
    private ImageView addImage, changeImage;
    private BubbleRecord bubble;
    private View contentView;

    public BubbleImageView(Context context, BubbleZoomFragment bubbleZoomFragment) {
        super(context);
        // Every other method relies on fields set in init, so this view requires a PollActivity
        // context.
        if (context instanceof PollActivity) init((PollActivity) context);
        // Set after init, but the click listeners read the field only when clicked, so they see
        // this value.
        this.bubbleZoomFragment = bubbleZoomFragment;
    }

    private void init(final PollActivity pollActivity) {
        this.pollActivity = pollActivity;
        setVisibility(INVISIBLE);
        contentView = inflate(pollActivity, R.layout.bubble_image_view, this);

        //Normal bubble image
        bubbleImage = (ImageView) ViewUtils.findViewById(contentView, R.id.bubbleImage);
        // The listener builds its gesture detector from pollActivity, so it must be created after
        // that field is assigned above.
        bubbleImage.setOnTouchListener(new OnSwipeTouchListener());

        //Zoomed bubble image
        bubbleImageZoomed = (CropImageView) ViewUtils.findViewById(contentView, R.id.bubbleImageZoomed);
        bubbleImageZoomed.setMinZoom(1F);
        bubbleImageZoomed.setScaleType(ImageView.ScaleType.FIT_CENTER);

        bubbleImageZoomedContainer = ViewUtils.findViewById(contentView, R.id.bubbleImageZoomedContainer);
        bubbleImageZoomedContainer.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                hideFullScreen();
            }
        });
        // Detached so it can be added to the window manager when shown full screen
        ((ViewGroup) bubbleImageZoomedContainer.getParent()).removeView(bubbleImageZoomedContainer);

        addImageHint = (TextView) ViewUtils.findViewById(contentView, R.id.addImageHint);

        addImage = (ImageView) ViewUtils.findViewById(contentView, R.id.addImage);
        // The add and change buttons open the same picture sheet for the owning fragment.
        addImage.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                BubblePictureHelper.showPictureOptionDialog(bubbleZoomFragment);
            }
        });

        changeImage = (ImageView) ViewUtils.findViewById(contentView, R.id.changeImage);
        changeImage.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                BubblePictureHelper.showPictureOptionDialog(bubbleZoomFragment);
            }
        });
    }

    private void showFullScreen() {
        // The visibility checks ensure the container is added to the window only while it is
        // hidden, because WindowManager rejects a view that is already attached.
        if (bubble != null && bubble.hasImage() && bubbleImageZoomedContainer.getVisibility() == GONE && bubbleImage.getVisibility() == VISIBLE) {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            WindowManager wm = (WindowManager) pollActivity.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(bubbleImageZoomedContainer, params);
            bubbleImageZoomedContainer.setLayoutParams(params);

            // Each opening starts unzoomed, whatever zoom the user left last time.
            bubbleImageZoomed.resetZoom();
            AnimatorUtils.crossfade(bubbleImage, bubbleImageZoomedContainer);
            // Registering lets the activity call hideFullScreen later; hide clears it with null.
            pollActivity.setBubbleImageZoom(this);
        }
    }

    public void hideFullScreen() {
        // The zoomed state is exactly container visible and normal image gone, so calls made
        // outside that state, e.g. a second dismissal, do nothing.
        if (bubbleImageZoomedContainer.getVisibility() == VISIBLE && bubbleImage.getVisibility() == GONE) {
            WindowManager wm = (WindowManager) pollActivity.getSystemService(Context.WINDOW_SERVICE);
            // The window is removed before the crossfade, which leaves the detached container in
            // its visible state.
            wm.removeView(bubbleImageZoomedContainer);
            AnimatorUtils.crossfade(bubbleImageZoomedContainer, bubbleImage);
            pollActivity.setBubbleImageZoom(null);
        }
    }

    private void updateUI() {
        // Requires a non-null bubble; setBubble is the only caller.
        if (bubble.hasImage()) {
            AnimatorUtils.crossfade(new View[]{
                addImage,
                addImageHint},
                new View[]{bubbleImage,
                           changeImage});
            ImageUtils.loadBubbleImageByIidInto(bubble, bubbleImage);
            // The zoomed view is loaded now so it is ready before any tap opens full screen.
            ImageUtils.loadBubbleImageByIidInto(bubble, bubbleImageZoomed);
        } else {
            AnimatorUtils.crossfade(new View[]{
                bubbleImage,
                changeImage},
                new View[]{addImage,
                           addImageHint});
        }
    }

    public void setBubble(BubbleRecord bubble) {
        this.bubble = bubble;
        updateUI();
    }

    public ImageView getBubbleImageView() {
        return bubbleImage;
    }

    public void setChangeAble(boolean isBubbleOwner) {
        // updateUI also passes changeImage to crossfade, so whichever of the two runs last decides
        // its visibility.
        changeImage.setVisibility(isBubbleOwner ? VISIBLE : INVISIBLE);
    }

    /**
     * Passes touches on the bubble image to a gesture detector; a confirmed single tap opens full
     * screen.
     */
    public class OnSwipeTouchListener implements OnTouchListener {
        private final GestureDetectorCompat gestureDetector;

        public OnSwipeTouchListener () {
            gestureDetector = new GestureDetectorCompat(pollActivity, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public void onTouch(MotionEvent e) {
            showFullScreen();
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            private static final int SWIPE_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Consuming the down event keeps the rest of the gesture coming to this listener;
                // without it no taps or flings would be reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTouch(e);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // For example, diffX 150 and diffY 40 passes the test because 150 > 40 and 150
                    // > 100, but the method still returns false and so never consumes a fling.
                    if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD) {
                        // Horizontal swipes are detected but not acted on
                        Math.abs(velocityX);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }
    }
}
