/*
 * Mutable per-participant view state: identity flags, image and name, radius animation values,
 * physics vectors, fade alphas, a focus timer, and vote and chat flags. As a Ball it has mass 1
 * and no target position. The focus and collision rules depend on StateInitializer's participant
 * radius for the focused or unfocused case.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

public class ParticipantState implements Ball {

	private boolean	isCurrentUser;
	private boolean	isVirtual;
	private String	imageId;
	private String	userName;

	private float	currentRadius;
	private float	targetRadius;
	private float	radiusChangeSpeed;

	private Vec2	pos				= new Vec2();
	private Vec2	speed			= new Vec2();
	private Vec2	force			= new Vec2();

	/**
	 * All three start at 1; this class only stores them.
	 */
	private float	alpha			= 1f;
	private float	srcAlpha		= 1f;
	private float	dstAlpha		= 1f;

	private float	remainingFocusTime;

	private boolean	isDetached;
	private boolean	chatMsgAvailable;
	private String	vote;

	public boolean isCurrentUser() {
		return this.isCurrentUser;
	}

	public void setCurrentUser(boolean isCurrentUser) {
		this.isCurrentUser = isCurrentUser;
	}

	public boolean isVirtual() {
		return this.isVirtual;
	}

	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

	public float getCurrentRadius() {
		return currentRadius;
	}

	public void setCurrentRadius(float currentRadius) {
		this.currentRadius = currentRadius;
	}

	public float getTargetRadius() {
		return this.targetRadius;
	}

	public void setTargetRadius(float targetRadius) {
		this.targetRadius = targetRadius;
	}

	public float getRadiusChangeSpeed() {
		return this.radiusChangeSpeed;
	}

	public void setRadiusChangeSpeed(float radiusChangeSpeed) {
		this.radiusChangeSpeed = radiusChangeSpeed;
	}

	public Vec2 getPos() {
		return pos;
	}

	/**
	 * Always null, so this ball has no target position.
	 */
	public Vec2 getTargetPos() {
		return null;
	}

	public Vec2 getSpeed() {
		return speed;
	}

	public Vec2 getForce() {
		return force;
	}

	public float getMass() {
		return 1f;
	}

	public boolean isDetached() {
		return this.isDetached;
	}

	public void setDetached(boolean isDetached) {
		this.isDetached = isDetached;
	}

	/**
	 * startFocus sets the timer to 3; focus lasts while it stays above 0.
	 */
	public boolean isFocused() {
		return this.remainingFocusTime > 0f;
	}

	public void startFocus() {
		this.remainingFocusTime = 3f;
		this.setTargetRadius(StateInitializer.getParticipantRadius(true));
	}

	/**
	 * Within 0.25 of starting, the time is mirrored, so 2.9 becomes 0.1; otherwise it is capped at
	 * 0.25, and values at or below 0.25 stay as they are. The target radius always goes back to
	 * the unfocused size.
	 */
	public void cancelFocus() {
		if (this.remainingFocusTime > 2.75f) {
			this.remainingFocusTime = 3f - this.remainingFocusTime;
		} else if (this.remainingFocusTime > 0.25f) {
			this.remainingFocusTime = 0.25f;
		}
		this.setTargetRadius(StateInitializer.getParticipantRadius(false));
	}

	public float getRemainingFocusTime() {
		return this.remainingFocusTime;
	}

	public void setRemainingFocusTime(float remainingFocusTime) {
		this.remainingFocusTime = remainingFocusTime;
	}

	public String getImageId() {
		return this.imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Other participants collide unless detached. The current user also stops colliding once its
	 * radius exceeds 1.5 × the unfocused radius: an unfocused radius of 20 gives threshold 30, so
	 * a radius of 31 disables collisions.
	 */
	public boolean collisionsActive() {
		if (!isCurrentUser()) {
			return !this.isDetached;
		} else if (this.isDetached) {
			return false;
		} else {
			float radiusThreshold = 1.5f * StateInitializer.getParticipantRadius(false);
			return !(currentRadius > radiusThreshold);
		}
	}

	public boolean isChatMsgAvailable() {
		return this.chatMsgAvailable;
	}

	public void setChatMsgAvailable(boolean chatMsgAvailable) {
		this.chatMsgAvailable = chatMsgAvailable;
	}

	public String getVote() {
		return this.vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public float getDstAlpha() {
		return dstAlpha;
	}

	public void setDstAlpha(float dstAlpha) {
		this.dstAlpha = dstAlpha;
	}

	public float getSrcAlpha() {
		return srcAlpha;
	}

	public void setSrcAlpha(float srcAlpha) {
		this.srcAlpha = srcAlpha;
	}

}
