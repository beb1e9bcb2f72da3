/*
 * Turns the acceleration change reported by the activity's SensorHelper into a 2D nudge offset
 * that eases toward its target each frame.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.util.SensorHelper;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

public class NudgeAnimator {

	private PollActivity pollActivity;
	
	private final float[] accelerationChange = new float[3];
	private final Vec2		targetNudge = new Vec2();
	private final Vec2		currentNudge = new Vec2();
	
	private final Vec2		tmp	= new Vec2();
	
	public NudgeAnimator(PollActivity pollActivity) {
		this.pollActivity = pollActivity;
	}

	public void animateNudge(float timeDelta) {
		final SensorHelper sensorHelper = this.pollActivity.getSensorHelper();
		sensorHelper.getAccelerationChange(this.accelerationChange);

		// The scale grows with view width; the y component is negated before shaping.
		final float c = PollGeometry.getInstance().getWidth() * 200f;
		
		this.targetNudge.set(modify(c * this.accelerationChange[0]), modify(-c * this.accelerationChange[1]));
		this.targetNudge.mul(250f);
		
		this.tmp.set(this.targetNudge);
		this.tmp.sub(this.currentNudge);
		// Closes 10 × timeDelta of the gap per call, about 16% at timeDelta 0.016.
		this.tmp.mul(timeDelta * 10f);
		this.currentNudge.add(this.tmp);
	}
	
	public Vec2 getCurrentNudge() {
		return this.currentNudge;
	}

	public float modify(float x) {
		// Below magnitude 1 it squares and keeps the sign (0.5 gives 0.25, -0.5 gives -0.25);
		// above 1 it doubles (3 gives 6). The output jumps from 1 to about 2 just past 1.
		final float xx = Math.abs(x) > 1f ? (2f * x) : Math.signum(x) * x * x;
		return xx;
	}
}
