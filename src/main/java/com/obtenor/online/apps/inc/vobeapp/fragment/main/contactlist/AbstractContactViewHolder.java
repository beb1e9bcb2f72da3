/*
 * Holds the shared views of a contact list row and drives its swipe and selection visuals. The
 * constructor only looks up the front content view and the back view that the swipe code moves.
 * The static createViewHolder helper then wires in the avatar, badges and texts. Selection is
 * shown either at once through updateSelectionState or as a two-stage flip through
 * animateSelection. Both read isSelected from the bound item and share the selectionAnimator
 * field, so a newer call cancels or outdates an older flip. The overlay and alpha helpers decide
 * what the avatar shows for the current selection, overlay resource and alpha.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.SwipeableViewHolder;

public abstract class AbstractContactViewHolder<T extends ContactListItem> extends ContactListItemViewHolder<T> implements SwipeableViewHolder {

    public View contentView;
    public View backView;

    public ImageView userImage;
    public ImageView userImageOverlay;
    public TextView newUserIcon;
    public ImageView newChatMsgIcon;
    public TextView userName;
    public TextView description;

    public View userIsContact;
    public View userIsNew;

    /**
     * Reported to the swipe code through getItemAlpha; 1 means fully opaque.
     */
    public float itemAlpha = 1f;
    /**
     * Alpha used for the avatar and overlay only while the row is not selected; a selected row
     * always shows them at full alpha.
     */
    private float userImageAlpha = 1f;
    /**
     * Image shown on the overlay of an unselected row; null hides the overlay unless the row is
     * selected.
     */
    private Integer userImageOverlayResId;
    /**
     * The flip stage that is currently running, or null when no flip is in progress.
     */
    private Animator selectionAnimator;

    public AbstractContactViewHolder(View itemView) {
        super(itemView);
        contentView = ViewUtils.findViewById(itemView, R.id.contentView);
        backView = ViewUtils.findViewById(itemView, R.id.backView);
    }

    /**
     * Puts the row back in its resting swipe state: content slid back to x=0 and the back view
     * transparent and gone, so a recycled holder shows none of a previous row's swipe.
     */
    public void resetSwipe() {
        contentView.setTranslationX(0);
        backView.setAlpha(0);
        backView.setVisibility(View.GONE);
    }

    @Override
    public View getItemView() {
        return itemView;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public View getBackView() {
        return backView;
    }

    @Override
    public float getItemAlpha() {
        return itemAlpha;
    }

    @Override
    public void onSwipeProgress(float progress) {}

    /**
     * Looks up the row's subviews in v and stores them on the given holder, returning that same
     * holder so callers can construct and wire it in one expression. It must run before any bind
     * or selection method, since those use these fields.
     */
    public static <V extends AbstractContactViewHolder<? extends ContactListItem>> V createViewHolder(final V viewHolder, View v) {

        viewHolder.userImage = ViewUtils.findViewById(v, R.id.userImage);
        viewHolder.userImageOverlay = ViewUtils.findViewById(v, R.id.userImageOverlay);
        viewHolder.newUserIcon = ViewUtils.findViewById(v, R.id.newUserIcon);
        viewHolder.newChatMsgIcon = ViewUtils.findViewById(v, R.id.newChatMsgIcon);
        viewHolder.userName = ViewUtils.findViewById(v, R.id.userName);
        viewHolder.description = ViewUtils.findViewById(v, R.id.description);

        viewHolder.userIsContact = ViewUtils.findViewById(v, R.id.isContact);
        viewHolder.userIsNew = ViewUtils.findViewById(v, R.id.isNew);

        return viewHolder;
    }

    /**
     * Flips the avatar in two stages, each lasting the platform short animation time. It rotates
     * to 90 degrees (edge-on), swaps the overlay and alpha while the image is invisible, then
     * turns from 270 to 360 degrees so the new face comes into view.
     */
    public void animateSelection() {
        // The selected states are applied right away; only the overlay and alpha change waits for
        // the mid-flip point.
        userImage.setSelected(isSelected());
        itemView.setSelected(isSelected());

        int duration = itemView.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // First animation: go from 0 degrees to 90 degrees
        // flipping images

        Animator first1 = ObjectAnimator.ofFloat(userImage, "rotationY", 90f);
        Animator first2 = ObjectAnimator.ofFloat(userImageOverlay, "rotationY", 90f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(duration);
        set.playTogether(first1, first2);

        set.addListener(new AnimatorListenerAdapter() {
            // Captures the item bound when the flip starts, so the end callback can tell whether
            // the holder was rebound in the meantime.
            T item = AbstractContactViewHolder.this.item;
            @Override
            public void onAnimationEnd(Animator animation) {

                // onAnimationEnd also runs after cancel, so this check stops a cancelled or
                // outdated first stage from starting the second one.
                if (item!=AbstractContactViewHolder.this.item || animation!=selectionAnimator) {
                    // the onAnimationEnd call after the view holder is reused!
                    return;
                }

                // Second animation: go from 270 degrees to 360 degrees

                userImage.setRotationY(90f*3);
                userImageOverlay.setRotationY(90f*3);
                updateUserImageOverlay();    // this is relying on the effect of the first animation (show the check icon)
                updateUserImageAlpha();

                ObjectAnimator second1 = ObjectAnimator.ofFloat(userImage, "rotationY", 90f*4);
                ObjectAnimator second2 = ObjectAnimator.ofFloat(userImageOverlay, "rotationY", 90f*4);

                AnimatorSet set2 = new AnimatorSet();
                set2.setDuration(duration);
                set2.playTogether(second1, second2);

                set2.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // 0 looks the same as 360 and gives later flips and updateSelectionState a
                        // clean starting value.
                        userImage.setRotationY(0f);
                        userImageOverlay.setRotationY(0f);
                    }
                });
                // Stored so that updateSelectionState can cancel the second stage as well.
                selectionAnimator = set2;
                set2.start();
            }
        });
        // Assigned before start so the end callback's identity check matches this set.
        selectionAnimator = set;
        set.start();
    }

    /**
     * With the row unselected and userImageAlpha at 0.5, for example, both the avatar and its
     * overlay are drawn half transparent.
     */
    protected void updateUserImageAlpha() {
        if (isSelected()) {
            userImage.setAlpha(1f);
            userImageOverlay.setAlpha(1f);
        } else {
            userImage.setAlpha(userImageAlpha);
            userImageOverlay.setAlpha(userImageAlpha);
        }
    }

    /**
     * Applies the selection with no animation. It clears selectionAnimator before cancelling, so
     * the cancelled flip's end callback sees a mismatch and does not start its second stage.
     * Rotation is reset in case the flip stopped mid-turn.
     */
    void updateSelectionState() {
        Animator running = selectionAnimator;
        selectionAnimator = null;
        if (running != null) {
            running.cancel();
        }
        userImage.clearAnimation();
        userImage.setSelected(isSelected());
        userImage.setRotationY(0f);
        itemView.setSelected(isSelected());

        userImageOverlay.clearAnimation();
        userImageOverlay.setRotationY(0f);

        updateUserImageOverlay();
        updateUserImageAlpha();
    }

    /**
     * Precedence: a selected row shows the check icon on the selection background; otherwise the
     * configured resource shows with no background; with neither, the overlay is hidden.
     */
    void updateUserImageOverlay() {
        if (isSelected()) {
            userImageOverlay.setVisibility(View.VISIBLE);
            userImageOverlay.setBackgroundResource(R.drawable.contactlist_item_selected_person_background_shape);
            userImageOverlay.setImageResource(R.drawable.checked_round_bg);
        } else if (userImageOverlayResId != null) {
            userImageOverlay.setVisibility(View.VISIBLE);
            userImageOverlay.setBackgroundResource(0);
            userImageOverlay.setImageResource(userImageOverlayResId);
        } else {
            userImageOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * False while no item is bound.
     */
    public boolean isSelected() {
        return item!=null && item.isSelected();
    }

    public void setUserImageOverlayResId(Integer userImageOverlayResId) {
        this.userImageOverlayResId = userImageOverlayResId;
    }

    public void setUserImageAlpha(float userImageAlpha) {
        this.userImageAlpha = userImageAlpha;
    }
}
