/*
 * Computes the poll screen's per-frame look: background images and colors, bubble colors, fade
 * levels for title, bubbles, bench, shade and swipe dots, a vertical offset, and two pulsation
 * values. updateState reads the activity's mode and the visible polls, fills the shared arrays and
 * sets the Y offset target. animate then eases the current alpha values and Y offset toward
 * targets chosen by currentMode and advances the pulsation angles. animate switches on
 * currentMode, which only updateState sets, so updateState must run at least once first or the
 * switch throws a NullPointerException. The getters return the internal arrays and Vec objects, so
 * their contents change on the next updateState.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec;

import java.util.concurrent.locks.ReentrantLock;

public class ModeAnimator {
	/**
	 * Argument order is poll title, bubbles, bench, shade factor, swipe dots; the default branch
	 * of animate uses these values for any mode it does not list.
	 */
	private static final ModeAlphaValues NORMAL_ALPHA_VALUES		= new ModeAlphaValues(1f, 1f, 1f, 0f, 1f);

	private static final ModeAlphaValues PARTICIPANT_LIST_ALPHA_VALUES = new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues USER_PROFILE_ALPHA_VALUES  = new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues NEW_BUBBLE_ALPHA_VALUES	= new ModeAlphaValues(1f, 0.5f, 0.5f, 0f, 0f);
	private static final ModeAlphaValues UNCOLLAPSE_BENCH_ALPHA_VALUES = new ModeAlphaValues(1f, 0f, 1f, 0f, 0f);
	private static final ModeAlphaValues DECIDE_VOBE_ALPHA_VALUES	= new ModeAlphaValues(1f, 1f, 0f, 0f, 0f);
	private static final ModeAlphaValues BUBBLE_ZOOM_ALPHA_VALUES	= new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues MORE_MENU_ALPHA_VALUES		= new ModeAlphaValues(0.5f, 1f, 0f, 0.5f, 0f);
	private static final ModeAlphaValues EDIT_TITLE_ALPHA_VALUES	= new ModeAlphaValues(0f, 0.5f, 0.5f, 0f, 0f);
	private static final ModeAlphaValues TERMINATE_DECIDE_ALPHA_VALUES = new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues SHOW_QR_CODE_ALPHA_VALUES  = new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues VOBE_SETTINGS_ALPHA_VALUES = new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private static final ModeAlphaValues CHANGE_VOBE_ALPHA_VALUES	= new ModeAlphaValues(0f, 0f, 0f, 0f, 0f);
	private PollActivity						pollActivity;
	
	/**
	 * Starts equal to NORMAL_ALPHA_VALUES but is a separate instance, because
	 * animateCurrentAlphaValues writes into its array in place and would otherwise alter the
	 * shared constant.
	 */
	private ModeAlphaValues						currentAlphaValues 	= new ModeAlphaValues(1f, 1f, 1f, 0f, 1f);
	private PollActivity.Mode					currentMode;
	private PollActivity.Mode					previousMode;
	private float								chatPulsation;		// 0 ... 1
	private double								chatPulsationAngle;	// 0 ... 2*PI;

	/**
	 * Eased toward targetYOffset by animateYOffset; the target is non-zero only in NEW_BUBBLE
	 * mode.
	 */
	private float								currentYOffset;
	private float								targetYOffset;
	private float								onlinePulsation;			// 0 ... 1
	private double								onlinePulsationAngle;		// 0 ... PI
	
	/**
	 * Count of valid entries, 0 to 2, in backgroundsToDraw and backgroundColors; entries past it
	 * keep data from earlier frames.
	 */
	private int									nBackgroundsToDraw;
	private String[]							backgroundsToDraw;
	private Vec[]								bubbleColors;
	private Vec[]								backgroundColors;
	
	private ColorSchemaManager					colorSchemaManager;

	private ReentrantLock						optionsLock			= new ReentrantLock();
	private Vec									bubbleColorOption	= new Vec(4);
	private Vec									backgroundColorOption = new Vec(4);
	
	public ModeAnimator(PollActivity pollActivity) {
		this.pollActivity = pollActivity;
		// Sized for at most two blended polls; updateStateForPollRendering indexes bubbleColors by
		// every i below nVisiblePolls, so more than two visible polls would throw
		// ArrayIndexOutOfBoundsException.
		this.backgroundsToDraw = new String[2];
		this.bubbleColors = new Vec[2];
		this.backgroundColors = new Vec[2];
		
		for (int i = 0; i < 2; i++) {
			this.bubbleColors[i] = new Vec(4);
			this.backgroundColors[i] = new Vec(4);
		}

		this.colorSchemaManager = ColorSchemaManager.getInstance();
	}

	public void updateState(int nVisiblePolls, PollRecord[] visiblePolls, float firstVisiblePollAlpha) {
		this.previousMode = this.currentMode;
		this.currentMode = this.pollActivity.getMode();
		// Reset first so a pass with no visible poll reports zero backgrounds.
		nBackgroundsToDraw = 0;

		// Decide mode reads only visiblePolls[0] and ignores nVisiblePolls, so the array needs a
		// usable first entry in this mode.
		if (this.currentMode == PollActivity.Mode.DECIDE) {
			updateStateForDecide(visiblePolls[0]);
		} else {
			updateStateForPollRendering(nVisiblePolls, visiblePolls, firstVisiblePollAlpha);
		}
		
		if (this.currentMode == PollActivity.Mode.NEW_BUBBLE) {
			PollRecord poll = this.pollActivity.getAccessiblePoll(true);
			if (poll != null) {
				updateTargetYOffsetForBubble(poll.getState().getNewBubble());
			}
		} else {
			// Outside NEW_BUBBLE the target returns to 0, so animateYOffset eases the view back.
			this.targetYOffset = 0f;
		}
	}

	private void updateStateForDecide(PollRecord visiblePoll) {
		this.bubbleColors[0].set(this.colorSchemaManager.getSchema(visiblePoll).getBubblesGLColor());
		this.backgroundsToDraw[0] = BackgroundManager.getInstance().getBgimageWithFallback(visiblePoll);
		this.backgroundColors[0].set(this.colorSchemaManager.getSchema(visiblePoll).getBackgroundGLColor());
		// The decide background color is scaled by 0.5 on top of the schema color.
		this.backgroundColors[0].mul(0.5f);
		
		nBackgroundsToDraw = 1;
	}

	/**
	 * During a swipe two polls can be visible; firstVisiblePollAlpha weights the first poll
	 * against the second.
	 */
	private void updateStateForPollRendering(int nVisiblePolls, PollRecord[] visiblePolls, float firstVisiblePollAlpha) {
		for (int i = 0; i < nVisiblePolls; i++) {
			ColorSchema schema = this.colorSchemaManager.getSchema(visiblePolls[i]);
			bubbleColors[i].set(schema.getBubblesGLColor());
		}
		
		if (nVisiblePolls >= 1) {
			this.backgroundsToDraw[0] = BackgroundManager.getInstance().getBgimageWithFallback(visiblePolls[0]);
			this.backgroundColors[0].set(this.colorSchemaManager.getSchema(visiblePolls[0]).getBackgroundGLColor());
			nBackgroundsToDraw = 1;
		}
		
		if (nVisiblePolls == 2) {
			String	bg2 = BackgroundManager.getInstance().getBgimageWithFallback(visiblePolls[1]);
			float[]	bgcol2 = colorSchemaManager.getSchema(visiblePolls[1]).getBackgroundGLColor();
			// Two different images are drawn separately with weighted colors; with the same image
			// only one is drawn and the second color is mixed into the first. With
			// firstVisiblePollAlpha 0.75, the first color gets weight 0.75 and the second 0.25 in
			// either case.
			boolean	blendDifferentBackgrounds = !this.backgroundsToDraw[0].equals(bg2);
			if (blendDifferentBackgrounds) {
				this.backgroundsToDraw[1] = bg2;
				this.backgroundColors[1].set(bgcol2);
				this.backgroundColors[0].mul(firstVisiblePollAlpha);
				this.backgroundColors[1].mul(1f - firstVisiblePollAlpha);
				
				nBackgroundsToDraw = 2;
			} else {
				this.backgroundColors[0].mul(firstVisiblePollAlpha);
				this.backgroundColors[0].addFraction(bgcol2, 1f - firstVisiblePollAlpha);
			}
		}
	}
	
	/**
	 * Aims to place a bubble without an image at a quarter of the overlay height, clamped so the
	 * offset is never positive. Overlay height 800 gives y 200: a bubble at 500 gives target -300,
	 * and a bubble at 100 gives +100, clamped to 0.
	 */
	private void updateTargetYOffsetForBubble(BubbleState bubbleState) {
		if ((bubbleState != null) && !bubbleState.hasImage()) {
			float y = PollGeometry.getInstance().getPollOverlayHeight() * 0.25f;
			this.targetYOffset = y - bubbleState.getPos().y;
			if (this.targetYOffset > 0f) {
				this.targetYOffset = 0f;
			}
		} else {
			targetYOffset = 0f;
		}
	}

	public int getNBackgroundsToDraw() {
		return nBackgroundsToDraw;
	}
	
	public String[] getBackgroundsToDraw() {
		return backgroundsToDraw;
	}
	
	public Vec[] getBackgroundColors() {
		return backgroundColors;
	}
	
	public Vec[] getBubbleColors() {
		return bubbleColors;
	}
	
	public float getCurrentPollTitleAlpha() {
		return currentAlphaValues.getPollTitleAlpha();
	}
	
	public float getCurrentBubblesAlpha() {
		return currentAlphaValues.getBubblesAlpha();
	}
	
	public float getCurrentBenchAlpha() {
		return currentAlphaValues.getBenchAlpha();
	}
	
	public float getSwipeDotsAlpha() {
		return currentAlphaValues.getSwipeDotsAlpha();
	}
	
	/**
	 * True only when all five values, the shade factor included, are at 0;
	 * animateCurrentAlphaValues clamps at the target, so exactly 0 is reached.
	 */
	public boolean arePollsCompletelyFadedOut() {
		for (int i = 0; i < this.currentAlphaValues.values.length; i++) {
			if (this.currentAlphaValues.values[i] > 0f) {
				return false;
			}
		}
		
		return true;
	}

	public float getCurrentYOffset() {
		return currentYOffset;
	}

	public void animate(float timeDelta) {
		ModeAlphaValues targetAlphaValues;
		
		// currentMode is null until updateState has run, and switching on null throws.
		switch (currentMode) {
			case SETTINGS:
				targetAlphaValues = VOBE_SETTINGS_ALPHA_VALUES;
				break;
			case EDIT_TITLE:
				targetAlphaValues = EDIT_TITLE_ALPHA_VALUES;
				break;
			case PARTICIPANT_LIST:
				targetAlphaValues = PARTICIPANT_LIST_ALPHA_VALUES;
				break;
			case USER_PROFILE:
				targetAlphaValues = USER_PROFILE_ALPHA_VALUES;
				break;
			case NEW_BUBBLE:
				targetAlphaValues = NEW_BUBBLE_ALPHA_VALUES;
				break;
			case UNCOLLAPSE_BENCH:
				targetAlphaValues = UNCOLLAPSE_BENCH_ALPHA_VALUES;
				break;
			case DECIDE:
				targetAlphaValues = DECIDE_VOBE_ALPHA_VALUES;
				break;
			case MORE_MENU:
				targetAlphaValues = MORE_MENU_ALPHA_VALUES;
				break;
			case TERMINATE_AND_DECIDE:
				targetAlphaValues = TERMINATE_DECIDE_ALPHA_VALUES;
				break;
			case SHOW_QR_CODE:
				targetAlphaValues = SHOW_QR_CODE_ALPHA_VALUES;
				break;
			case BUBBLE_ZOOM:
				targetAlphaValues = BUBBLE_ZOOM_ALPHA_VALUES;
				break;
			// These five editing modes share one all-zero target.
			case CHANGE_COLOR:
			case CHANGE_DEADLINE:
			case CHANGE_BACKGROUND:
			case INVITE_USERS:
			case PUBLISH:
				targetAlphaValues = CHANGE_VOBE_ALPHA_VALUES;
				break;
			default:
				targetAlphaValues = NORMAL_ALPHA_VALUES;
				break;
		}

		animateCurrentAlphaValues(timeDelta, targetAlphaValues);
		animateYOffset(timeDelta);
		
		animatePulsation(timeDelta);
	}

	/**
	 * Linear ramp at 2 units per second, clamped at the target so it never overshoots. A fade from
	 * 0 to 1 takes 0.5 s, about 0.032 per frame at timeDelta 0.016; the drop from 1 to 0.5 for
	 * MORE_MENU takes 0.25 s.
	 */
	private void animateCurrentAlphaValues(float timeDelta, ModeAlphaValues targetAlphaValues) {
		for (int i = 0; i< this.currentAlphaValues.values.length; i++) {
			float delta = targetAlphaValues.values[i] - this.currentAlphaValues.values[i];
			if (delta != 0f) {
				if (delta > 0f) {
					this.currentAlphaValues.values[i] += 2f * timeDelta;
					if (this.currentAlphaValues.values[i] > targetAlphaValues.values[i]) {
						this.currentAlphaValues.values[i] = targetAlphaValues.values[i];
					}
				} else {
					this.currentAlphaValues.values[i] -= 2f * timeDelta;
					if (this.currentAlphaValues.values[i] < targetAlphaValues.values[i]) {
						this.currentAlphaValues.values[i] = targetAlphaValues.values[i];
					}
				}
			}
		}
	}

	/**
	 * Each call moves 4 × timeDelta of the remaining distance and snaps once within 0.5. With
	 * delta -300 and timeDelta 0.016, the offset moves by -19.2.
	 */
	private void animateYOffset(float timeDelta) {
		float delta = targetYOffset - currentYOffset;
		if (delta != 0f) {
			if (Math.abs(delta) < 0.5f) {
				currentYOffset = targetYOffset;
			} else {
				currentYOffset += delta * timeDelta * 4f;
			}
		}
	}

	public float getCurrentShadeFactor() {
		return currentAlphaValues.getShadeFactor();
	}
	
	private void animatePulsation(float timeDelta) {
		onlinePulsationAngle += timeDelta * 1.3089969389957472;	// PI / 2.4 per second
		// Wrapping at PI keeps sin in 0..1, so onlinePulsation runs from 0.33 to 0.99, with a 2.4
		// s cycle.
		if (onlinePulsationAngle >= Math.PI) {
			onlinePulsationAngle -= Math.PI;
		}
		onlinePulsation = (float) Math.sin(onlinePulsationAngle) * 0.66f + 0.33f;
		
		chatPulsationAngle += timeDelta * 2.6179938779914944;	// 5 * PI / 6 per second
		// Wraps at 2·PI; the full cycle is 2.4 s.
		if (chatPulsationAngle >= Math.PI * 2.0) {
			chatPulsationAngle -= Math.PI * 2.0;
		}
		// Maps sin into 0..1, starting at 0.5 and reaching 0 a quarter cycle later.
		chatPulsation = 0.5f - (float) Math.sin(chatPulsationAngle) * 0.5f;
	}
	
	public float getOnlinePulsation() {
		return onlinePulsation;
	}
	
	public float getChatPulsation() {
		return chatPulsation;
	}
	
	
	/**
	 * Five floats in a fixed index order; arePollsCompletelyFadedOut and animateCurrentAlphaValues
	 * loop over values directly, so a new slot takes part in both.
	 */
	public static class ModeAlphaValues {
		/**
		 * final fixes only the array reference; ModeAnimator writes entries of currentAlphaValues,
		 * and the static constants are read but never written.
		 */
		private final float values[] = new float[5];
		
		public ModeAlphaValues(float pollTitleAlpha, float bubblesAlpha, float benchAlpha, float shadeFactor, float swipeDotsAlpha) {
			this.values[0] = pollTitleAlpha;
			this.values[1] = bubblesAlpha;
			this.values[2] = benchAlpha;
			this.values[3] = shadeFactor;
			this.values[4] = swipeDotsAlpha;
		}
		
		public float getPollTitleAlpha() {
			return values[0];
		}
		
		public float getBubblesAlpha() {
			return values[1];
		}
		
		public float getBenchAlpha() {
			return values[2];
		}
		
		public float getShadeFactor() {
			return values[3];
		}
		
		public float getSwipeDotsAlpha() {
			return values[4];
		}
	}

}
