/*
 * Shows the users found among cached contacts on an onboarding screen, then flies their pictures
 * onto the invite button and moves on to the main menu. onResume starts a background task that
 * keeps cached users with a matched contact id other than the signed-in user, and onPostExecute
 * fills the three user slots and the plural description. Pressing next fades the footer, and then
 * transitionToNextStep moves each visible user view into the content view and animates it onto the
 * invite button. It also posts the switch to the main menu 1.5 s later through the main-looper
 * handler. onStop, and any later onResume, cancel a pending load.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.UserView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class OnboardingMatchUsersSuccessFragment extends OnboardingFragment
{
	/**
	 * There are three slots, looked up by the ids user_0 to user_2; the array length also sets the
	 * result capacity and the "+N" badge arithmetic.
	 */
	private UserView[] userViews = new UserView[] { null, null, null };
	private AsyncTask<Void, Void, List<UserRecord>> loadMatchedUsersTask;
	private TextView description;
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		final ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.onboarding_match_users_success, container,
				false);
		// Bound to the main looper so the delayed navigation in transitionToNextStep runs on the
		// UI thread.
		handler = new Handler(getActivity().getMainLooper());

		description = ViewUtils.findViewById(contentView, R.id.description);

		final ViewGroup nextButtonContainer = ViewUtils.findViewById(contentView, R.id.footer);
		final View inviteButton = ViewUtils.findViewById(contentView, R.id.invite_button);
		// Stays hidden until next is pressed; it then becomes visible and serves as the landing
		// target for the user pictures.
		inviteButton.setVisibility(View.INVISIBLE);
		ViewUtils.findViewById(contentView, R.id.next).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoogleAnalytics.trackButtonPress("next_button");
				// Navigation waits for the footer fade to finish; transitionToNextStep then
				// removes the footer from the layout.
				AnimatorUtils.fadeOut(null, new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						transitionToNextStep(nextButtonContainer, inviteButton, contentView);
					}
				}, nextButtonContainer);
			}
		});

		for (int i = 0; i < userViews.length; i++)
		{
			// Ids are resolved by name, so the layout must define user_0, user_1 and user_2;
			// getIdentifier returns 0 for a name it cannot find.
			int id = getResources().getIdentifier("user_" + i, "id", contentView.getContext().getPackageName());
			userViews[i] = ViewUtils.findViewById(contentView, id);
		}
		return contentView;
	}

	private void transitionToNextStep(final ViewGroup nextButtonContainer, final View inviteButton,
			final ViewGroup contentView)
	{
		// the buttons go 'poof'
		nextButtonContainer.setVisibility(View.GONE);
		inviteButton.setVisibility(View.VISIBLE);

		// invite button's position to animate image views to
		final float x = inviteButton.getX();
		final float y = inviteButton.getY();

		for (int i = 0; i < userViews.length; i++)
		{
			// Slots hidden by onPostExecute, which happens when there are fewer matches than
			// slots, get no animation.
			if (userViews[i].getVisibility() != View.VISIBLE)
			{
				continue;
			}

			final UserView userView = userViews[i];
			final ViewGroup parent = (ViewGroup) userView.getParent();
			// Moving the view from its own parent into contentView lets it travel outside that
			// parent's bounds. Adding the parent's x and y keeps it in the same place only when
			// that parent sits directly in contentView.
			parent.removeView(userView);

			userView.setX(userView.getX() + parent.getX());
			userView.setY(userView.getY() + parent.getY());
			contentView.addView(userView);

			final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			// The scale makes the image match the invite button's size; for example, a 48 px
			// button and a 96 px image give 0.5.
			final float scaleX = inviteButton.getWidth()
					/ ((float) userView.getUserImage().getWidth());
			final float scaleY = inviteButton.getHeight()
					/ ((float) userView.getUserImage().getHeight());

			// subtract the offset of the user image inside the user view so that
			// the image itself, not the whole view, lands on the invite button
			final float offsetX = userView.getUserImage().getX();
			final float offsetY = userView.getUserImage().getY();

			final ObjectAnimator animX = ObjectAnimator.ofFloat(userView, "x", x - offsetX);
			final ObjectAnimator animY = ObjectAnimator.ofFloat(userView, "y", y - offsetY);
			final ObjectAnimator animScaleX = ObjectAnimator.ofFloat(userView, "scaleX", scaleX);
			final ObjectAnimator animScaleY = ObjectAnimator.ofFloat(userView, "scaleY", scaleY);
			final ObjectAnimator animAlpha = ObjectAnimator.ofFloat(userView, "alpha", 0);

			final AnimatorSet set = new AnimatorSet();
			set.setInterpolator(interpolator);
			set.playTogether(animX, animY, animScaleX, animScaleY, animAlpha);
			// All visible users fly at once, each for 1000 ms, fading to alpha 0 on the way.
			set.setDuration(1000);
			set.start();
		}

		// delays 1.5 seconds before leaving this screen.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				show(OnboardingMainMenuFragment.class);
			}
		}, 1500);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (loadMatchedUsersTask != null)
		{
			// Drops a task left over from an earlier resume, so only one load is ever pending.
			loadMatchedUsersTask.cancel(true);
			loadMatchedUsersTask = null;
		}
		loadMatchedUsersTask = new AsyncTask<Void, Void, List<UserRecord>>()
		{

			@Override
			protected List<UserRecord> doInBackground(Void... params)
			{
				final Cache cache = Cache.getInstance();
				final List<UserRecord> result = new ArrayList<>(userViews.length);
				final String uid = Settings.getInstance().getUid();

				// Keeps every cached user with a non-empty matched contact id, except the
				// signed-in user; the uid from Settings must not be null.
				for (UserRecord userRecord : cache.getAllUsers())
				{
					if (TextUtils.isEmpty(userRecord.getMatchedContactId()) || uid.equals(userRecord.getUid()))
					{
						continue;
					}

					result.add(userRecord);
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<UserRecord> userRecords)
			{
				if (!isCancelled())
				{
					// The tracked count and the description use all matches, not only the three
					// shown.
					GoogleAnalytics.trackEvent("NewUser_FirstStart", "onboarding", "matchUsers_Result_Count", userRecords.size());
					description.setText(getResources().getQuantityString(R.plurals.matched_users_description,
							userRecords.size(), userRecords.size()));
					for (int i = 0; i < userViews.length; i++)
					{
						if (i >= userRecords.size())
						{
							// Slots beyond the match count are hidden; for example, one match
							// hides slots 1 and 2.
							userViews[i].setVisibility(View.GONE);
						}
						else if (i == userViews.length - 1 && userRecords.size() > userViews.length)
						{
							// With more matches than slots, the last slot shows a "+N" badge
							// instead of a user; for five matches, slots 0 and 1 show users and
							// slot 2 shows +3.
							userViews[i].setUserImageBackground(R.drawable.user_image_background_border);
							userViews[i].setUserImageOverlayText("+" + (userRecords.size() - (userViews.length - 1)));
						}
						else
						{
							// Exactly three matches fill every slot with a user and show no badge.
							userViews[i].setUserRecord(userRecords.get(i));
						}
					}
				}
			}
		};
		loadMatchedUsersTask.execute();

	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (loadMatchedUsersTask != null)
		{
			// Cancelling here keeps a late result from touching the views while the screen is
			// stopped; onResume starts a fresh load.
			loadMatchedUsersTask.cancel(true);
			loadMatchedUsersTask = null;
		}
	}
}
