/*
 * Row for new polls, built as a two-sided card: the front content and a back panel with the
 * creator's image and confirm and dismiss buttons, swapped by a rotationX flip animation. A tap on
 * the front reports SHOW at once when showWithoutConfirmation allows it, else flips to the back;
 * confirm reports SHOW and dismiss reports DISMISS_NEW_POLL. recordClickListener must be set
 * before any click that reports an action.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class NewPollVH extends AbstractPollVH implements View.OnClickListener {

    public static NewPollVH create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_new_poll, parent, false);
        return new NewPollVH(view);
    }

    public ImageView confirmImage;
    public TextView confirmDescription;
    public ImageView confirmButton;
    public ImageView dismissButton;

    public NewPollVH(View itemView) {
        super(itemView);

        // Set here because canBeSwiped is false, so MainVH skipped the lookup.
        contentView = ViewUtils.findViewById(itemView, R.id.content);
        backView = ViewUtils.findViewById(itemView, R.id.back);
        confirmDescription = (TextView) ViewUtils.findViewById(itemView, R.id.confirmDescription);
        confirmImage = (ImageView) ViewUtils.findViewById(itemView, R.id.confirmImage);
        confirmButton = (ImageView) ViewUtils.findViewById(itemView, R.id.confirmButton);
        dismissButton = (ImageView) ViewUtils.findViewById(itemView, R.id.dismissButton);

        contentView.setClickable(true);
        contentView.setOnClickListener(this);
        backView.setClickable(true);
        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void onBind(String pid) {
        // Captured before super.onBind so it compares with the pid held from the previous bind.
        boolean samePid = TextUtils.equals(this.pid, pid);
        super.onBind(pid);

        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        if (pollRecord == null) {
            // pid is not in the Cache
            confirmImage.setImageResource(R.drawable.ic_new);
        }
        else {
            ImageUtils.loadUserImageByUidInto(itemView.getContext(), pollRecord.getCreatoruid(), confirmImage);

            // A rebind with the same pid keeps the card on its current side; a holder bound to a
            // different pid is reset to the front with no rotation.
            if (!samePid) {
                setBackViewVisibility(false);
                contentView.setRotationX(0);
            }
        }

        // Hidden for plain new polls; NearbyPollVH shows its own icon after this call.
        stateView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean canBeSwiped() {
        return false;
    }

    @Override
    public void onClick(View v) {
        RecordClickListener.Action action = null;

        if (v == contentView) {
            if (showWithoutConfirmation()) {
                action = RecordClickListener.Action.SHOW;
            } else {
                startBackViewSwitchAnimation();
            }
        }
        else if (v == backView) {
            startBackViewSwitchAnimation();
        }
        else if (v == confirmButton) {
            action = RecordClickListener.Action.SHOW;

        } else if (v == dismissButton) {
            // Dismiss reports the action without flipping the card.
            action = RecordClickListener.Action.DISMISS_NEW_POLL;
        }

        if (action != null) {
            recordClickListener.onRecordClick(itemView, pid, action);
        }
    }

    /**
     * The visible side turns to 90 degrees (edge-on), the sides are swapped, and the newly shown
     * side turns from 270 to 360, which ends face-on again. The last listener resets it to 0 so
     * the next flip starts again from 0 to 90. Each phase lasts config_shortAnimTime.
     */
    protected void startBackViewSwitchAnimation() {
        boolean backViewVisible = backView.getVisibility() == View.VISIBLE;
        final ObjectAnimator animator = ObjectAnimator.ofFloat(backViewVisible?backView:contentView, "rotationX", 90);
        animator.setDuration(getAnimationDuration());

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility is read again when the first phase ends, not carried over from the
                // start.
                boolean backViewVisible = backView.getVisibility() == View.VISIBLE;

                final View viewToShow = backViewVisible ? contentView : backView;
                viewToShow.setRotationX(270);

                setBackViewVisibility(!backViewVisible);

                final ObjectAnimator animator2 = ObjectAnimator.ofFloat(viewToShow, "rotationX", 360);
                animator2.setDuration(getAnimationDuration());
                animator2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boolean backViewVisible = backView.getVisibility() == View.VISIBLE;
                        View viewToShow1 = backViewVisible ? backView : contentView;
                        viewToShow1.setRotationX(0);
                    }
                });

                animator2.start();
            }
        });

        animator.start();
    }

    private void setBackViewVisibility(boolean backViewVisible) {
        // INVISIBLE rather than GONE keeps both sides in the layout, so the row height does not
        // change during a flip.
        contentView.setVisibility(!backViewVisible ? View.VISIBLE : View.INVISIBLE);
        backView.setVisibility(!backViewVisible ? View.INVISIBLE : View.VISIBLE);
    }

    private int getAnimationDuration() {
        return itemView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns false when the poll or the user's own participant is missing. Returns true when the
     * user was not invited or came through "link". Otherwise true only if the inviter's user
     * record has type FRIEND, and false when the inviter or its user record is missing.
     */
    private boolean showWithoutConfirmation() {
        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        if (pollRecord != null) {
            DbUtils.doWithoutTransaction(new Runnable() {
                @Override
                public void run() {
                    // Sub objects are loaded first so that the participant lookups below find
                    // them.
                    Cache.getInstance().ensureSubObjectsAreLoaded(pid);
                }
            });

            ParticipantRecord ownParticipant = PollUtils.findCurrentUser(pollRecord);
            if (ownParticipant != null) {
                String invitedvia = ownParticipant.getInvitedvia();
                if (invitedvia == null || invitedvia.equals("link")) {
                    // polls without invitation and link polls are shown without confirmation
                    return true;
                } else {
                    ParticipantRecord inviter = PollUtils.findInviterOfCurrentUser(pollRecord);
                    if (inviter != null) {
                        Cache cache = Cache.getInstance();
                        UserRecord inviterUser = cache.getUser(inviter.getUid());
                        if (inviterUser != null) {
                            boolean isFriend = UserType.valueOfType(inviterUser.getType()) == UserType.FRIEND;
                            return isFriend;
                        }
                    }
                }
            }
        }

        return false;
    }
}
