package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.List;
import java.util.Random;

public class BubbleState implements Ball, BallContainer {

	/**
	 * Shared generator; it only seeds each bubble's starting z-index.
	 */
	private final static Random RANDOM = new Random();

	/*
	 * vertical offset of the bubble's center
	 */
	private float centerYOffset;

	/*
	 * Current position, speed and forces.
	 */
	private Vec2 pos = new Vec2();
	private Vec2 speed = new Vec2();
	private Vec2 force = new Vec2();

	private float mass = 1.0f;
	private float currentRadius;

	private Vec2 center = new Vec2();

	/**
	 * Z-index of the bubble
	 */
	private int z = RANDOM.nextInt(31);

	/**
	 * The (current) speed at which the radius changes.
	 */
	private float radiusChangeSpeed;

	/*
	 * Focus scaling support
	 */
	private float remainingFocusTime;
	private BubbleFocusType focusType;
	private Vec2 targetPos;

	private float targetRadius;

	private List<ParticipantBallRef> voters;

	/**
	 * Bottom bounding line for the bubble.
	 */
	private Vec2[][] boundingLines;

	/*
	 * Title offset support: the text label is scrolled from
	 * currentTitleOffset to targetTitleOffset.
	 */
	private float currentTitleOffset;
	private float targetTitleOffset;
	private boolean ellipsised;

	private boolean isNewBubble;
	private boolean hasImage;

	private boolean decided;

	/*
	 * ______________________________________________________________________
	 * GETTERS / SETTERS
	 */

	@Override
	public float getCurrentRadius() {
		return currentRadius;
	}

	@Override
	public void setCurrentRadius(float currentRadius) {
		this.currentRadius = currentRadius;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#getTargetRadius()
	 */
	@Override
	public float getTargetRadius() {
		return targetRadius;
	}

	public void setTargetRadius(float targetRadius) {
		this.targetRadius = targetRadius;
	}

	public boolean isFocused() {
		return remainingFocusTime > 0;
	}

	/**
	 * Toggles: calling this while focused cancels the focus instead, and the passed focusType is
	 * ignored.
	 */
	public void startFocus(BubbleFocusType focusType) {
		if (isFocused()) {
			cancelFocus();
		} else {
			this.focusType = focusType;
			remainingFocusTime = this.focusType.getFocusTime();
			// The grown radius is capped, so a focus can never push the bubble past the maximum
			// bubble radius.
			float thisTargetRadius = Math.min(getCurrentRadius() * this.focusType.getFocusSizeFactor(), StateInitializer.getMaxBubbleRadius());
			setTargetRadius(thisTargetRadius);
		}
	}

	public void cancelFocus() {
		if (isFocused()) {
			/*
			 * if we are currently in the animation phase for growing the
			 * bubble's radius and we have the choice to animate it instead back
			 * to where it was, we set the remaining focus time to just animate
			 * it back.
			 */
			if (remainingFocusTime > this.focusType.getFocusTime() - this.focusType.getFocusAnimationTime()) {
				remainingFocusTime = this.focusType.getFocusTime() - this.focusType.getFocusAnimationTime();
			}
			// The target falls back to the vote-based radius, not to the radius the focus started
			// from.
			setTargetRadius(StateInitializer.getBubbleRadius(getVotes()));
		}
	}

	public float getRemainingFocusTime() {
		return remainingFocusTime;
	}

	public float getPassedFocusTime() {
		// Without a focus this is 0 rather than a value derived from a stale focusType.
		if (!isFocused()) {
			return 0.0f;
		}
		return focusType.getFocusTime() - remainingFocusTime;
	}

	public void setRemainingFocusTime(float remainingFocusTime) {
		this.remainingFocusTime = remainingFocusTime;
	}

	@Override
	public float getRadiusChangeSpeed() {
		return radiusChangeSpeed;
	}

	@Override
	public void setRadiusChangeSpeed(float differenceSpeed) {
		this.radiusChangeSpeed = differenceSpeed;
	}

	public BubbleFocusType getFocusType() {
		return focusType;
	}

	// __________________________________________________________________________

	@Override
	public Vec2 getPos() {
		return pos;
	}

	@Override
	public Vec2 getSpeed() {
		return speed;
	}

	@Override
	public Vec2 getForce() {
		return force;
	}

	public void setCurrentTitleOffset(float currentTitleOffset) {
		this.currentTitleOffset = currentTitleOffset;
	}

	public void setTargetTitleOffset(float targetTitleOffset) {
		this.targetTitleOffset = targetTitleOffset;
	}

	public float getCurrentTitleOffset() {
		return currentTitleOffset;
	}

	public float getTargetTitleOffset() {
		return targetTitleOffset;
	}

	@Override
	public Vec2 getTargetPos() {
		return targetPos;
	}

	public void setTargetPos(Vec2 targetPos) {
		if (targetPos == null) {
			this.targetPos = null;
		} else {
			// Stores a new Vec2 built from the argument, so the target does not follow the
			// caller's instance; null clears the target.
			this.targetPos = new Vec2(targetPos);
		}
	}

	public boolean isNewBubble() {
		return isNewBubble;
	}

	public void setNewBubble(boolean isNewBubble, boolean withImage) {
		this.isNewBubble = isNewBubble;
		// Also overwrites hasImage, so a later setHasImage() call is the only other way to change
		// it.
		this.hasImage = withImage;
	}

	// PROPERTIES OF THE BALL INTERFACE
	// _________________________________________________________________________

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#getCenter()
	 */
	@Override
	public Vec2 getCenter() {
		// Returns the shared center vector, refreshed from pos and the vertical offset on each call.
		center.x = pos.x;
		center.y = pos.y + centerYOffset;
		return center;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#getAxes()
	 */
	@Override
	public Vec2 getAxes() {
		// Uses the target radius, not the current one, and returns a new vector on each call.
		return new Vec2(targetRadius, targetRadius);
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#nextZ()
	 */
	@Override
	public int nextZ() {
		// 13 and the prime 31 share no factor, so repeated calls visit all 31 values before
		// repeating. Example: 20 becomes 33 % 31 = 2.
		z = (z + 13) % 31;
		return z;
	}

	// PROPERTIES OF THE BallContainer INTERFACE
	// _________________________________________________________________________

	public void setCenterYOffset(float centerYOffset) {
		this.centerYOffset = centerYOffset;
	}

	public List<ParticipantBallRef> getVoters() {
		return voters;
	}

	public int getVotes() {
		// A bubble with no voter list counts as having 0 votes.
		if (voters != null) {
			return voters.size();
		} else {
			return 0;
		}
	}

	public void setVoters(List<ParticipantBallRef> voters) {
		this.voters = voters;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.BallContainer#getContents()
	 */
	@Override
	public List<? extends BallRef> getContents() {
		// Same list as getVoters(), so this may be null.
		return voters;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.BallContainer#getBoundingLines()
	 */
	@Override
	public Vec2[][] getBoundingLines() {
		return boundingLines;
	}

	public void setBottomTitleTop(float bottomTitleTop) {
		if (boundingLines == null) {
			// The single line is created on the first call only. It spans from +width to -width
			// around x = 0, and the width is read only at that moment.
			boundingLines = new Vec2[1][];

			boundingLines[0] = new Vec2[2];
			boundingLines[0][0] = new Vec2(PollGeometry.getInstance().getWidth(), 0.0f);
			boundingLines[0][1] = new Vec2(-PollGeometry.getInstance().getWidth(), 0.0f);
		}

		// [0][1] is the line's direction (see Rectangle.getLineSegments), so only the point's y moves.
		boundingLines[0][0].y = bottomTitleTop;
	}

	public void setMass(float mass) {
		this.mass = mass;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#getMass()
	 */
	@Override
	public float getMass() {
		return mass;
	}

	/**
	 * @see com.obtenor.online.apps.inc.vobeapp.view.poll.Ball#isDetached()
	 */
	@Override
	public boolean isDetached() {
		return false;
	}

	public boolean isDecided() {
		return decided;
	}

	public void setDecided(boolean value) {
		decided = value;
	}

	@Override
	public boolean collisionsActive() {
		return true;
	}

	public boolean isEllipsised() {
		return ellipsised;
	}

	public void setEllipsised(boolean value) {
		ellipsised = value;
	}

	public boolean hasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

}
