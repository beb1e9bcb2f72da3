/*
 * Shows pending requests to join a poll in a bottom popup, one at a time, and lets the user accept
 * or reject each one or swipe the popup away. show(long[]) loads the records by id on a background
 * task, deletes any that fail the publish-date check, and passes the rest to show(List).
 * show(List) pushes them onto a stack, and showNext displays the top one. showNext flips the card
 * to the next record after each answer, or fades the popup out when the stack is empty. The stack,
 * the current record, the list of running load tasks and a single auto-dismiss timer posted on
 * rootView are shared by all these paths.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.JoinPollRequestRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateParticipantTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RejectJoinPollRequestTask;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class JoinPollRequestPopup extends PopupWindow {


	private static final Logger LOGGER = Logger.getLogger(JoinPollRequestPopup.class);

	private final View rootView;
	private final View contentView;
	private final ImageView image;
	private final TextView description;
	/**
	 * The record on screen. Accept and reject act on it and then remove it from the stack, so
	 * showNext must have set it before either button can be pressed.
	 */
	private JoinPollRequestRecord joinPollRequestRecord;
	/**
	 * The top record is shown, so the most recently added record is shown first. It stays until
	 * it is answered.
	 */
	private Stack<JoinPollRequestRecord> joinPollRequestRecords = new Stack<>();
	/**
	 * Background loads started by show(long[]). They are kept here so dismiss can cancel any that
	 * are still running, and each task removes itself in onPostExecute.
	 */
	private List<AsyncTask<long[], Void, List<JoinPollRequestRecord>>> loadJoinPollRequestRecordsTasks = new ArrayList<>();

	@SuppressLint("InflateParams")
	public JoinPollRequestPopup(Context context, View rootView) {
		super(context);
		this.rootView = rootView;

		contentView = LayoutInflater.from(context).inflate(R.layout.join_poll_request_popup, null, false);

		image = (ImageView) ViewUtils.findViewById(contentView, R.id.image);
		description = (TextView) ViewUtils.findViewById(contentView, R.id.description);
		View accept = ViewUtils.findViewById(contentView, R.id.accept);
		View reject = ViewUtils.findViewById(contentView, R.id.reject);

		setContentView(contentView);
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queues creation of the participant for the shown request and drops that request
				// from the stack. showNext then flips to the next request, or fades the popup out
				// if none remain.
				CreateParticipantTask task = new CreateParticipantTask(v.getContext(), joinPollRequestRecord.getPid(), joinPollRequestRecord.getUid(), joinPollRequestRecord.getName());
				TaskQueueManager.getInstance().addToQueue(task);
				joinPollRequestRecords.remove(joinPollRequestRecord);
				showNext();
			}
		});
		reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as accept, but queues a rejection of the shown request instead.
				RejectJoinPollRequestTask task = new RejectJoinPollRequestTask(v.getContext(), joinPollRequestRecord.getPid(), joinPollRequestRecord.getUid());
				TaskQueueManager.getInstance().addToQueue(task);
				joinPollRequestRecords.remove(joinPollRequestRecord);
				showNext();
			}
		});

		contentView.setOnTouchListener(new OnSwipeTouchListener(context) {

			private ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Runs on every animation frame, so the popup fades in step with its position
					// during both snap-back and slide-out.
					float alpha = 1f - Math.abs(contentView.getTranslationX() / contentView.getWidth());
					contentView.setAlpha(alpha);
				}
			};

			@Override
			public boolean onScroll(MotionEvent downTouchEvent, MotionEvent currentTouchEvent, float distanceX, float distanceY) {
				// Gestures with more than one finger are ignored.
				if (downTouchEvent.getPointerCount() != 1 || currentTouchEvent.getPointerCount() != 1) {
					return false;
				}
				// The offset is measured from the raw screen x of the first touch, so moving the
				// view does not change it. Example: down at x 500, now at 350, width 600, gives
				// translation -150 and alpha 1 - 150/600 = 0.75.
				float translation = currentTouchEvent.getRawX() - downTouchEvent.getRawX();
				if (translation > 0) {
					// swiping the other way -> not allowed
					return false;
				}
				contentView.setTranslationX(translation);
				final int width = contentView.getWidth();
				float alpha = 1f - Math.abs(contentView.getTranslationX() / width);
				contentView.setAlpha(alpha);
				return false;
			}

			@Override
			public void onSnapBack() {
				// Slides the card back to offset 0; the alpha listener brings opacity back to 1 as
				// it arrives.
				int animationTime = contentView.getResources().getInteger(android.R.integer.config_shortAnimTime);
				ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "translationX", 0.0f).setDuration(animationTime);
				animator.addUpdateListener(alphaUpdateListener);
				animator.start();
			}

			@Override
			public void onSwipeLeft() {
				onSwipeLeftOrRight();
			}

			// Cancels the auto-dismiss timer so it cannot start a second fade, then slides the
			// card out by its full width to the left and dismisses it. Records still on the stack
			// are not cleared, so they come back on the next show call.
			private void onSwipeLeftOrRight() {
				rootView.removeCallbacks(autoDismissRunnable);
				int animationTime = contentView.getResources().getInteger(android.R.integer.config_mediumAnimTime);
				final int width = contentView.getWidth();
				ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "translationX", -width).setDuration(animationTime);
				animator.addUpdateListener(alphaUpdateListener);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						dismiss();
					}
				});
				animator.start();
			}

			// A rightward fling takes the same leftward exit, even though onScroll never lets the
			// card be dragged to the right.
			@Override
			public void onSwipeRight() {
				onSwipeLeftOrRight();
			}

		});


	}

	/**
	 * Each call starts its own task. The records that survive loading reach show(List) on the main
	 * thread via onPostExecute.
	 */
	public void show(final long[] requestIds) {

		AsyncTask<long[], Void, List<JoinPollRequestRecord>> loadJoinPollRequestRecordsTask = new AsyncTask<long[], Void, List<JoinPollRequestRecord>>() {
			@Override
			protected List<JoinPollRequestRecord> doInBackground(long[]... params) {
				// A task cancelled before its work starts returns null, which onPostExecute skips.
				if (isCancelled()) {
					return null;
				}
				final List<JoinPollRequestRecord> records = new ArrayList<>();
				DbUtils.doWithoutTransaction(new Runnable() {
					@Override
					public void run() {
						Cache cache = Cache.getInstance();
						for (long requestId : params[0]) {
							// Ids with no stored row are skipped silently.
							JoinPollRequestRecord joinPollRequestRecord = JoinPollRequestRecord.findById(JoinPollRequestRecord.class, requestId);
							if (joinPollRequestRecord != null) {
								PollRecord pollRecord = cache.getPoll(joinPollRequestRecord.getPid());
								// keep only requests made after the poll was published, drop the rest
								if (pollRecord != null && pollRecord.getPublished() != null && joinPollRequestRecord.getLastupdate() != null && pollRecord.getPublished().before(joinPollRequestRecord.getLastupdate())) {
									records.add(joinPollRequestRecord);
								} else {
									// A failing request is deleted from the database, not just
									// left out. This includes a request whose poll is not in the
									// cache or that lacks either date.
									joinPollRequestRecord.delete();
								}
							}
						}
					}
				});
				return records;
			}

			@Override
			protected void onPostExecute(List<JoinPollRequestRecord> records) {
				// Results that arrive after a cancel are dropped, and an empty list shows nothing.
				if (!isCancelled() && records != null && !records.isEmpty()) {
					show(records);
				}
				loadJoinPollRequestRecordsTasks.remove(this);
			}
		};

		this.loadJoinPollRequestRecordsTasks.add(loadJoinPollRequestRecordsTask);
		loadJoinPollRequestRecordsTask.execute(requestIds);
	}

	/**
	 * Records are pushed in list order. For [A, B, C] the top of the stack is C, so C is shown
	 * first, then B, then A. Records already waiting stay below the new ones.
	 */
	public void show(final List<JoinPollRequestRecord> joinPollRequestRecords) {
		if (joinPollRequestRecords.isEmpty()) {
			return;
		}
		this.joinPollRequestRecords.addAll(joinPollRequestRecords);
		showNext();
	}

	private void showNext() {
		// Without a window token the popup cannot be attached, so the records stay on the stack
		// until a later call.
		if (rootView == null || rootView.getWindowToken() == null) {
			return;
		}
		if (joinPollRequestRecords.isEmpty()) {
			dismissWithFadeOut();
			return;
		}
		// peek, not pop: the record stays on the stack until accept or reject removes it.
		joinPollRequestRecord = joinPollRequestRecords.peek();
		String pollTitle = Cache.getInstance().getPoll(joinPollRequestRecord.getPid()).getTitle();
		int animationTime = rootView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (!isShowing()) {
			// Clears the alpha and offset left over from an earlier swipe or fade, then fades in
			// from fully transparent.
			contentView.setAlpha(0f);
			contentView.setTranslationX(0f);
			showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			fadeIn(pollTitle, animationTime);
		} else {
			// The popup is already visible, so the card is flipped instead. It turns edge-on to 90
			// degrees, and the next request's image and text are swapped in while it cannot be
			// seen. It then jumps to 270 and turns on to 360, and 360 is reset to the equal angle
			// 0.
			ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "rotationX", 90f).setDuration(animationTime);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					ImageUtils.loadUserImageInto(rootView.getContext(), joinPollRequestRecord.getImage(), joinPollRequestRecord.getName(), image);
					description.setText(rootView.getResources().getString(R.string.join_poll_request_description, joinPollRequestRecord.getName(), pollTitle));
					contentView.setRotationX(270f);
					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentView, "rotationX", 360f).setDuration(animationTime);
					objectAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							contentView.setRotationX(0f);
						}
					});
					objectAnimator.start();
				}
			});
			animator.start();
		}

		// Each shown request restarts a 15 * 1000 = 15000 ms timer. Removing the pending callback
		// first keeps only one timer alive.
		rootView.removeCallbacks(autoDismissRunnable);
		rootView.postDelayed(autoDismissRunnable, 15 * 1000);
	}

	private void fadeIn(String pollTitle, int animationTime) {
		ImageUtils.loadUserImageInto(rootView.getContext(), joinPollRequestRecord.getImage(), joinPollRequestRecord.getName(), image);
		description.setText(rootView.getResources().getString(R.string.join_poll_request_description, joinPollRequestRecord.getName(), pollTitle));
		ObjectAnimator.ofFloat(contentView, "alpha", 0f, 1f).setDuration(animationTime).start();
	}

	public void dismissWithFadeOut() {
		int animationTime = rootView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "alpha", 1f, 0f).setDuration(animationTime);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dismiss();
			}
		});
		animator.start();
	}

	/**
	 * Every way of closing the popup runs through here: swipe, fade-out or an outside call. It
	 * cancels pending loads and the timer so neither acts on a closed popup.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		for (AsyncTask<long[], Void, List<JoinPollRequestRecord>> task : loadJoinPollRequestRecordsTasks) {
			task.cancel(true);
		}
		rootView.removeCallbacks(autoDismissRunnable);
	}

	/**
	 * Drops every waiting request, not just the shown one, so none of them reappear on the next
	 * show.
	 */
	private Runnable autoDismissRunnable = new Runnable() {
		@Override
		public void run() {
			joinPollRequestRecords.clear();
			dismissWithFadeOut();
		}
	};

}
