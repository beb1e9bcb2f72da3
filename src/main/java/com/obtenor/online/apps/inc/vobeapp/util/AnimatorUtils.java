/*
 * Alpha animations for showing, hiding and swapping views. Fade-ins make a view VISIBLE before
 * raising its alpha. Fade-outs lower alpha to 0 and apply GONE or a given visibility from an end
 * listener, so the layout only changes once the fade is done. Overloads with an initAlpha flag
 * choose between fixed start values and the view's current alpha. Most methods start their
 * animation at once, but createFadeInOutSet and fadeBetweenTexts return sets the caller must
 * start.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

public class AnimatorUtils {

    public static void fadeIn(View view) {
        fadeIn(view, null);
    }

    public static void fadeIn(View view, Integer duration) {
        view.setVisibility(View.VISIBLE);
        // With a single target value the animation starts from the current alpha, so a view
        // already at 1 shows no change. A null duration keeps the animator's default.
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 1f);
        if (duration != null) {
            oa.setDuration(duration);
        }
        oa.start();
    }

    public static void fadeOut(final View view) {
        fadeOut(view, View.GONE, null);
    }

    public static void fadeOut(final View view, final int visibility, Integer duration) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0f);
        // onAnimationEnd also runs after a cancel, so the visibility is applied even when the fade
        // is interrupted.
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        if (duration != null) {
            oa.setDuration(duration);
        }
        oa.start();
    }

    public static void fadeOut(Integer duration, Animator.AnimatorListener listener, View... views) {
        // Null or empty views do nothing. This overload never changes visibility, so the listener
        // is the place to do that.
        if (views != null && views.length != 0) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator[] anims = new ObjectAnimator[views.length];
            for (int i = 0; i < views.length; i++) {
                anims[i] = ObjectAnimator.ofFloat(views[i], "alpha", 0f);
            }
            set.playTogether(anims);
            if (listener != null) {
                set.addListener(listener);
            }
            if (duration == null) {
                // The default length is the platform's medium animation time, read from the first
                // view's resources.
                duration = views[0].getResources().getInteger(android.R.integer.config_mediumAnimTime);
            }
            set.setDuration(duration);
            set.start();
        }
    }

    /**
     * Returns the set without starting it. With a null duration at least one view is needed, since
     * views[0] supplies the default length.
     */
    public static AnimatorSet createFadeInOutSet(boolean fadeIn, Integer duration, Animator.AnimatorListener listener, View... views) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator[] anims = new ObjectAnimator[views.length];
        for (int i = 0; i < views.length; i++) {
            anims[i] = ObjectAnimator.ofFloat(views[i], "alpha", fadeIn ? 1f : 0f);
        }
        set.playTogether(anims);
        if (listener != null) {
            set.addListener(listener);
        }
        if (duration == null) {
            duration = views[0].getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
        set.setDuration(duration);
        return set;
    }

    public static void crossfade(final View viewToFadeOut, View viewToFadeIn) {
        crossfade(viewToFadeOut, viewToFadeIn, true);
    }

    public static AnimatorSet crossfade(final View viewToFadeOut, View viewToFadeIn, boolean initAlpha) {
        ObjectAnimator[] objectAnimators = new ObjectAnimator[2];
        // With initAlpha, the incoming view is forced to alpha 0 before it becomes VISIBLE, so it
        // does not flash at full opacity. Both animations then run over fixed ranges.
        if (initAlpha) {
            viewToFadeIn.setAlpha(0f);
        }
        viewToFadeIn.setVisibility(View.VISIBLE);
        if (initAlpha) {
            objectAnimators[0] = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 0f, 1f);
        } else {
            // Without initAlpha, both views animate from their current alpha, so a crossfade that
            // interrupts another continues from where it stopped.
            objectAnimators[0] = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 1f);
        }
        if (initAlpha) {
            objectAnimators[1] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f, 0f);
        } else {
            objectAnimators[1] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 0f);
        }
        // Only the outgoing view's visibility changes at the end, because the incoming view was
        // made VISIBLE up front.
        objectAnimators[1].addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToFadeOut.setVisibility(View.GONE);
            }
        });
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);
        animSet.start();
        return animSet;
    }

    public static void crossfade(final View[] viewsToFadeOut, View[] viewsToFadeIn) {
        crossfade(viewsToFadeOut, viewsToFadeIn, true);
    }

    public static AnimatorSet crossfade(final View[] viewsToFadeOut, View[] viewsToFadeIn, boolean initAlpha) {
        // Fade-ins fill the first viewsToFadeIn.length slots and fade-outs fill the rest, with j
        // as the shared write index. For example, 2 views in and 3 out fill slots 0-1, then 2-4.
        ObjectAnimator[] objectAnimators = new ObjectAnimator[viewsToFadeOut.length + viewsToFadeIn.length];
        int j = 0;
        for (int i = 0; i < viewsToFadeIn.length; i++) {
            if (initAlpha) {
                viewsToFadeIn[i].setAlpha(0f);
            }
            viewsToFadeIn[i].setVisibility(View.VISIBLE);
            if (initAlpha) {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewsToFadeIn[i], "alpha", 0f, 1f);
            } else {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewsToFadeIn[i], "alpha", 1f);
            }
            j++;
        }
        for (int i = 0; i < viewsToFadeOut.length; i++) {
            final View viewToFadeOut = viewsToFadeOut[i];
            if (initAlpha) {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f, 0f);
            } else {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 0f);
            }
            final int index = i;
            objectAnimators[j].addListener(new AnimatorListenerAdapter() {
                // Captures the view for this slot, so each listener hides its own view rather than
                // the last one in the array.
                final View viewToFadeOut = viewsToFadeOut[index];

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewToFadeOut.setVisibility(View.GONE);
                }
            });
            j++;
        }
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);
        animSet.start();
        return animSet;
    }

    /**
     * Same as the fade-out half of the array crossfade, started at once. Each view is set GONE
     * when its own animation ends.
     */
    public static AnimatorSet fadeOut(final View[] viewsToFadeOut, boolean initAlpha) {
        ObjectAnimator[] objectAnimators = new ObjectAnimator[viewsToFadeOut.length];
        int j = 0;
        for (int i = 0; i < viewsToFadeOut.length; i++) {
            final View viewToFadeOut = viewsToFadeOut[i];
            if (initAlpha) {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f, 0f);
            } else {
                objectAnimators[j] = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 0f);
            }
            final int index = i;
            objectAnimators[j].addListener(new AnimatorListenerAdapter() {
                final View viewToFadeOut = viewsToFadeOut[index];

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewToFadeOut.setVisibility(View.GONE);
                }
            });
            j++;
        }
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);
        animSet.start();
        return animSet;
    }

    public static AnimatorSet fadeBetweenTexts(final TextView textView, final CharSequence text, Integer duration) {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(textView, "alpha", 0f);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is swapped while the view is fully transparent, between the two halves.
                textView.setText(text);
            }
        });
        if (duration != null) {
            // Each half gets duration / 2 with integer division, so 301 gives 150 and 150. A null
            // duration leaves both halves at the default.
            anim1.setDuration(duration / 2);
        }
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(textView, "alpha", 1f);
        if (duration != null) {
            anim2.setDuration(duration / 2);
        }
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(anim1, anim2);
        return set;
    }

}
