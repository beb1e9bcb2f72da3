/*
 * Runs one frame of a small physics simulation for the poll view, moving bubble balls and
 * participant balls and easing their radii and title offsets toward targets. animate is the only
 * entry point. It clamps the frame time, then updates the bubbles, the participants inside each
 * vote's bubble, the bench, any dragged participant, and finally the ripple hint. Inside
 * animateMovements every ball is moved first, then all forces are computed from the new positions,
 * then all forces are integrated. The scratch vectors tmp and tmp2 are overwritten by nearly every
 * helper, so a value held in them must be used before another helper is called.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Algorithms;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StateAnimator {

    private static final Logger LOGGER = Logger
            .getLogger(StateAnimator.class);

    /**
     * Shared source of jitter, used only when two points coincide exactly and no push direction
     * can be derived from them.
     */
    private static final Random RANDOM = new Random();

    protected PollState pollState;
    private PollGeometry geometry;

    /**
     * Reused scratch vectors that avoid allocating during each frame. For example, calculateForces
     * adds the gravity it holds in tmp to the force before handleTwoBallCollision overwrites tmp.
     */
    private Vec2 tmp = new Vec2();
    private Vec2 tmp2 = new Vec2();

    /**
     * Sum of the clamped frame times passed to animate, so a long pause adds at most 0.05.
     */
    protected float timeSinceStart;

    /**
     * Share of the remaining gap to the drag point that a detached participant covers per second;
     * at delta 0.016 it covers about 0.56 of the gap in one frame.
     */
    private float dragSpeed;

    /**
     * Rate of the title offset approach: each frame moves titleSpeed * gap * delta, so a gap of 10
     * at delta 0.02 closes by 1.8.
     */
    private float titleSpeed;

    /**
     * Tuning for bubbles: the only set that adds the nudge, with weak gravity and a positive
     * overlap that lets neighbours press slightly into each other. maxSpeed, overlap and
     * maxRadiusChangeSpeed are fractions of the geometry width.
     */
    private static final Constants constantsForBubbles = new Constants();
    static {
        constantsForBubbles.directNudge = true;
        constantsForBubbles.gravity = 0.5f;
        constantsForBubbles.gravityFreeZone = 0.80f;
        constantsForBubbles.repulsion = 7.0f;
        constantsForBubbles.borderRepulsion = 2.0f;
        constantsForBubbles.maxSpeed = 0.25f;
        constantsForBubbles.friction = 0.8f;
        constantsForBubbles.overlap = 0.0177f;
        constantsForBubbles.radiusChangeFactor = 26f;
        constantsForBubbles.maxRadiusChangeSpeed = 0.25f;
        constantsForBubbles.radiusChangeFriction = 2f;
    }
    /**
     * Tuning for participants moving inside their vote bubble: stronger gravity and repulsion, and
     * a negative overlap so balls keep a small gap instead of touching.
     */
    private static final Constants constantsForParticipants = new Constants();
    static {
        constantsForParticipants.directNudge = false;
        constantsForParticipants.gravity = 2.6f;
        constantsForParticipants.gravityFreeZone = 0.9f;
        constantsForParticipants.repulsion = 10.0f;
        constantsForParticipants.borderRepulsion = 10.0f;
        constantsForParticipants.maxSpeed = 1f;
        constantsForParticipants.friction = 2.5f;
        constantsForParticipants.overlap = -0.005f;
        constantsForParticipants.radiusChangeFactor = 257f;
        constantsForParticipants.maxRadiusChangeSpeed = 0.5f;
        constantsForParticipants.radiusChangeFriction = 10f;
    }
    /**
     * Tuning for participants on the bench; only gravity, maxSpeed and friction are read for them,
     * through animateParticipantsOnBench and applyForces.
     */
    private static final Constants constantsForParticipantsOnBench = new Constants();
    static {
        constantsForParticipantsOnBench.directNudge = false;
        constantsForParticipantsOnBench.gravity = 12f;
        constantsForParticipantsOnBench.gravityFreeZone = 0.9f;
        constantsForParticipantsOnBench.repulsion = 10.0f;
        constantsForParticipantsOnBench.borderRepulsion = 10.0f;
        constantsForParticipantsOnBench.maxSpeed = 4f;
        constantsForParticipantsOnBench.friction = 5f;
        constantsForParticipantsOnBench.overlap = -0.005f;
        constantsForParticipantsOnBench.radiusChangeFactor = 257f;
        constantsForParticipantsOnBench.maxRadiusChangeSpeed = 0.5f;
        constantsForParticipantsOnBench.radiusChangeFriction = 10f;
    }

    /**
     * Per-kind simulation parameters. gravityFreeZone is the normalised distance from the
     * container centre inside which no pull acts. friction damps speed by (1 - friction * delta)
     * each frame. radiusChangeFactor is the spring stiffness pulling the radius toward its target.
     */
    private static class Constants {
        boolean directNudge;
       float gravity;
       float gravityFreeZone;
       float repulsion;
       float borderRepulsion;
       float maxSpeed;
       float friction;
       float overlap;
       float radiusChangeFactor;
       float maxRadiusChangeSpeed;
       float radiusChangeFriction;
    };

    /**
     * Maps the remaining focus countdown to an opacity. The ball fades in while remaining drops
     * from 3.0 to 2.75 and fades out over the last 0.25. For example, remaining 2.875 gives 0.5,
     * remaining 1.0 gives 1, and remaining 0.1 gives 0.4.
     */
    public static float getParticipantFocusAlpha(ParticipantState state) {
        float remaining = state.getRemainingFocusTime();

        float alpha = 1f;
        if (remaining < 0.25f) {
            alpha = remaining / 0.25f;
        } else {
            // fade out during the first 0.25 of the focus time
            float threshold = 2.75f;
            if (remaining > threshold) {
                alpha = 1f - (remaining - threshold) / 0.25f;
            }
        }
        return alpha;
    }

    public StateAnimator(PollState pollState) {
        this.pollState = pollState;

        this.geometry = PollGeometry.getInstance();

        dragSpeed = 35.0f;
        titleSpeed = 9.0f;
    }

    /**
     * Per-frame entry point; currentNudge is applied to bubbles only, because only the bubble
     * constants enable directNudge.
     */
    public void animate(float delta, Vec2 currentNudge) {
        // Capping delta keeps the explicit integration stable after a stall; a 0.2 s frame is
        // simulated as 0.05 s.
        if (delta > 0.05f) {
            delta = 0.05f;
        }
        timeSinceStart += delta;

        animateTitleOffsetChange(delta, pollState.getBubblesList());
        animateRadiusChange(delta, pollState.getBubblesList(), constantsForBubbles);

        // The bubble being created is kept outside the bubble list, so it is passed as the extra
        // ball. It then collides with the listed bubbles, and they collide with it.
        BubbleState newBubbleState = pollState.getNewBubble();
        if (newBubbleState != null) {
            animateTitleOffsetChange(delta, newBubbleState);
            animateRadiusChange(delta, newBubbleState, constantsForBubbles);
        }

        // For bubbles the container is the poll itself, whose centre, axes and bounding lines
        // shape the pull and the walls.
        animateMovements(delta, pollState.getBubblesList(), newBubbleState, pollState, constantsForBubbles, currentNudge);

        animateRadiusChange(delta, PollUtils.getParticipantBallRefList(pollState.getParticipantsList()), constantsForParticipants);

        animateFocusedBubbles(delta, pollState.getBubblesList());
        animateFocusedParticipants(delta, pollState.getParticipantsList());
        // Each vote's participants move inside the bubble keyed by that vote, so the bubble's
        // centre, axes and edges act as their container.
        Map<String, List<ParticipantRecord>> participantsByVote = pollState.getParticipantsByVote();
        float normalParticipantRadius =
                StateInitializer.getParticipantRadius(false); 
        for (String vote: participantsByVote.keySet()) {
            List<ParticipantRecord> coVoters =
                    participantsByVote.get(vote);
            BubbleRecord parentBubble = pollState.getBubblesMap().get(vote);
            animateMovements(delta, PollUtils.getParticipantBallRefList(coVoters, vote),
                    null, parentBubble.getState(), constantsForParticipants, null);
            // A record can hold several states, one per vote. Only the states for this vote that
            // are neither focused nor detached are reset to the normal radius.
            for (ParticipantRecord participant: coVoters) {
                for (ParticipantState state: participant.getStates()) {
                    if (vote.equals(state.getVote()) &&
                            !state.isFocused() && !state.isDetached()) {
                        state.setTargetRadius(normalParticipantRadius);
                    }
                }
            }
        }

        animateParticipantsOnBench(delta);

        ParticipantBallRef detachedParticipant = pollState.getDetachedParticipant();
        if (detachedParticipant != null) {
            animateDetachedParticipant(delta, detachedParticipant);
        }

        // The ripple hint appears only when there are no bubbles and no pending bubble, and the
        // current user may create one: creation is unlocked or the user is the creator.
        boolean showRipple = false;
        if (newBubbleState == null && pollState.getBubblesList().isEmpty() &&
                (!pollState.getPollRecord().isCreateBubbleLocked() ||
                pollState.getPollRecord().getCreatoruid().
                    equals(Settings.getInstance().getUid()))) {

            showRipple = true;
        }

        // A ripple is created once, and never for tutorial polls. Its placement area is an
        // axes-sized rectangle centred on the poll centre.
        if (showRipple &&
                pollState.getRippleState() == null && !pollState.getPollRecord().isTutorialPoll()) {
            RippleState rippleState = new RippleState();
            Vec2 center = pollState.getCenter();
            Vec2 axes = pollState.getAxes();
            rippleState.setRandomPlacementArea(
                    new Rectangle(center.x - axes.x * 0.5f, center.y - axes.y * 0.5f, axes.x, axes.y));
            pollState.setRippleState(rippleState);
        }
        if (pollState.getRippleState() != null) {
            animateRipple(delta, pollState.getRippleState());
        }
        // The ripple is dropped as soon as the show condition fails, so it restarts fresh if the
        // poll becomes empty again.
        if (!showRipple && pollState.getRippleState() != null) {
            pollState.setRippleState(null);
        }
    }

    private void animateTitleOffsetChange(float delta, Collection<BubbleRecord> bubblesList) {
        for (BubbleRecord bubble: bubblesList) {
            animateTitleOffsetChange(delta, bubble.getState());
        }
    }

    /**
     * Approaches the target offset exponentially, then snaps to it once within 0.25, so it does
     * not creep toward the target forever.
     */
    private void animateTitleOffsetChange(float delta, BubbleState bubbleState) {
        float current = bubbleState.getCurrentTitleOffset();
        float target = bubbleState.getTargetTitleOffset();
        float diff = target - current;
        if (diff != 0) {
            if (Math.abs(diff) > 0.25f) {
                diff = titleSpeed * diff;
                bubbleState.setCurrentTitleOffset(current + diff * delta);
            } else {
                bubbleState.setCurrentTitleOffset(target);
            }
        }
    }

    private void animateRadiusChange(float delta, Collection<? extends BallRef> ballRefs, Constants constants) {
        for (BallRef ballRef: ballRefs) {
            Ball ball = ballRef.getBall();
            animateRadiusChange(delta, ball, constants);
        }
    }

    /**
     * Treats the radius like a damped spring. The radius first advances by the old speed, then the
     * speed gains (target - radius) * radiusChangeFactor * delta, is clamped, and is damped. For a
     * bubble with gap 0.01 at delta 0.02, the speed gains 0.0052 and is then multiplied by 0.96.
     */
    private void animateRadiusChange(float delta, Ball ball, Constants constants) {
        float radius = ball.getCurrentRadius();
        float speed = ball.getRadiusChangeSpeed();
        radius += speed * delta;
        ball.setCurrentRadius(radius);

        float diff = (ball.getTargetRadius() - radius);
        float factor = diff * constants.radiusChangeFactor;
        speed += factor * delta;

        float absSpeed = Math.abs(speed);
        if (absSpeed > 0) {
            float maxSpeed = constants.maxRadiusChangeSpeed * geometry.getWidth();
            if (absSpeed > maxSpeed) {
                speed *= (maxSpeed / absSpeed);
            }
            float friction = constants.radiusChangeFriction;
            // Decided bubbles get double damping, so they settle to size faster with less
            // overshoot.
            if (ball instanceof BubbleState &&
                    ((BubbleState) ball).isDecided()) {
                friction *= 2.0f;
            }
            friction = 1.0f - delta * friction;
            speed *= friction;
        }
        ball.setRadiusChangeSpeed(speed);
    }

    /**
     * Uses three separate passes, so each ball's forces see every ball already moved this frame
     * rather than a mix of old and new positions. Detached balls take part in none of the passes.
     */
    private void animateMovements(float delta,
            Collection<? extends BallRef> ballRefs, Ball second,
            BallContainer parent, Constants constants, Vec2 currentNudge) {
        for (BallRef ballRef: ballRefs) {
            if (!ballRef.getBall().isDetached()) {
                moveBall(delta, ballRef.getBall());
            }
        }
        if (second != null && !second.isDetached()) {
            moveBall(delta, second);
        }

        for (BallRef ballRef: ballRefs) {
            if (!ballRef.getBall().isDetached()) {
                calculateForces(ballRef.getBall(), ballRefs, second, parent, constants, currentNudge);
            }
        }

        if (second != null && !second.isDetached()) {
            // The extra ball is tested against the listed balls only, with no further extra ball.
            calculateForces(second, ballRefs, null, parent, constants, currentNudge);
        }

        for (BallRef ballRef: ballRefs) {
            if (!ballRef.getBall().isDetached()) {
                applyForces(delta, ballRef.getBall(), constants);
            }
        }
        if (second != null && !second.isDetached()) {
            applyForces(delta, second, constants);
        }
    }

    /**
     * A ball with a target position eases 2 * delta of the way there instead of using its speed.
     * Any contents of a container shift by the same step, so participants ride along with their
     * bubble.
     */
    private void moveBall(float delta, Ball ball) {
        if (ball.getTargetPos() == null) {
            tmp.set(ball.getSpeed());
            tmp.mul(delta);
        } else {
            tmp.set(ball.getTargetPos());
            tmp.sub(ball.getPos());
            tmp.mul(2 * delta);
        }
        ball.getPos().add(tmp);
        if (ball instanceof BallContainer) {
            BallContainer container = (BallContainer)ball;
            List<? extends BallRef> contents = container.getContents();
            if (contents != null) {
                for (BallRef ref: contents) {
                    if (!ref.getBall().isDetached()) {
                        ref.getBall().getPos().add(tmp);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the force from scratch each frame. Balls that have a target position get none,
     * and they are skipped by applyForces too.
     */
    private void calculateForces(Ball ball, Collection<? extends BallRef> ballRefs,
            Ball second, BallContainer parent, Constants constants, Vec2 currentNudge) {
        ball.getForce().set(0f, 0f);

        if (ball.getTargetPos() == null) {
            tmp.set(parent.getCenter());
            tmp.sub(ball.getPos());

            // Decided bubbles feel a plain linear pull four times stronger, with no free zone.
            if (ball instanceof BubbleState &&
                    ((BubbleState) ball).isDecided()) {
                tmp.mul(constants.gravity * 4);
                ball.getForce().add(tmp);
            } else {
                // The offset is stretched to reach the ball's far edge and then scaled by the
                // container axes, so the free zone follows the ellipse. With a free zone of 0.8
                // and a normalised distance of 1.0, g = sqrt(1.5625 - 1) = 0.75.
                tmp2.set(tmp);
                float distance = tmp2.length();
                tmp2.mul((ball.getCurrentRadius() + distance) / distance);
                Vec2 axes = parent.getAxes();
                tmp2.set(tmp2.x / axes.x, tmp2.y / axes.y);

                float dist2 = tmp2.length2();
                float freeZone2 = constants.gravityFreeZone * constants.gravityFreeZone;
                if (dist2 > freeZone2) {
                    float g = (float) Math.sqrt(dist2 / freeZone2 - 1f);
                    tmp.mul(constants.gravity * g);
                    ball.getForce().add(tmp);
                }
            }

            if (constants.directNudge) {
                tmp.set(currentNudge);
                tmp.div(ball.getMass());
                ball.getForce().add(tmp);
            }

            Vec2 ballPos = ball.getPos();
         
            if (ball.getTargetPos() == null) {
                for (BallRef ballRefSecond: ballRefs) {
                    if (ballRefSecond.getBall().collisionsActive()) {
                        handleTwoBallCollision(ball, ballPos, ballRefSecond.getBall(), constants);
                    }
                }
                if (second != null && second.collisionsActive()) {
                    handleTwoBallCollision(ball, ballPos, second, constants);
                }
            }

            // Edges of a bubble parent push only while the ball's centre lies inside that bubble,
            // so a ball outside is not pulled in by them.
            if (parent.getBoundingLines() != null) {
                if (!(parent instanceof BubbleState) ||
                        Algorithms.isInside(ball.getPos(), (BubbleState) parent)) {
                    for (Vec2[] lineSegment: parent.getBoundingLines()) {
                        handleLineSegmentsCollision(ball, constants,
                                ball.getCurrentRadius(), ballPos, lineSegment);
                    }
                }
            }
            // Participants are also kept inside the poll's own bounding lines.
            if (ball instanceof ParticipantState) {
                for (Vec2[] lineSegment: pollState.getBoundingLines()) {
                    handleLineSegmentsCollision(ball, constants,
                            ball.getCurrentRadius(), ballPos, lineSegment);
                }
            }
        }
    }

    /**
     * Builds the nearest point as lineSegment[0] + lineSegment[1] * t, so the second entry acts as
     * a direction. On the left side the ball is always pulled toward the line. On the other side
     * it is pushed away only while closer than its radius, with strength (r/d - 1) *
     * borderRepulsion * d. For example, r 10 and d 5 give a push of 10 with the participant
     * constants.
     */
    private void handleLineSegmentsCollision(Ball ball, Constants constants,
            float ballRadius, Vec2 ballPos, Vec2[] lineSegment) {
        float t = Algorithms.perpendicular(lineSegment[0], lineSegment[1], ballPos);
        boolean left = Algorithms.pointOnLeftSideOnLine(lineSegment[0], lineSegment[1], ballPos);
        tmp.set(lineSegment[1]);
        tmp.mul(t);
        tmp.add(lineSegment[0]);
        float distance = ballPos.distance(tmp);
        if (left) {
            tmp2.set(tmp);
            tmp2.sub(ballPos);
            if (distance == 0) {
                tmp2.set(RANDOM.nextFloat(), RANDOM.nextFloat());
                tmp2.mul(constants.borderRepulsion * ballRadius);
            } else {
                tmp2.mul((ballRadius / distance + 1) * constants.borderRepulsion);
            }
            ball.getForce().add(tmp2);
        } else {
            if (distance < ballRadius) {
                tmp2.set(ballPos);
                tmp2.sub(tmp);
                if (distance == 0) {
                    tmp2.set(RANDOM.nextFloat(), RANDOM.nextFloat());
                    tmp2.mul(constants.borderRepulsion * ballRadius);
                } else {
                    tmp2.mul((ballRadius / distance - 1) * constants.borderRepulsion);
                }
                ball.getForce().add(tmp2);
            }
        }
    }

    /**
     * Writes force onto the first ball only; the other ball receives its own push when its turn
     * comes. The push equals (required - distance) * repulsion. For example, required 100 at
     * distance 80 gives 140 with the bubble constants.
     */
    private void handleTwoBallCollision(Ball ball, Vec2 ballPos,
            Ball second, Constants constants) {
        if (ball != second) {
            float overlap = constants.overlap * geometry.getWidth();
            float repulsion = constants.repulsion;

            // Against a decided bubble the overlap flips sign and doubles, widening the needed
            // gap. For example, at width 1000 the bubble overlap of 17.7 becomes -35.4. Repulsion
            // is also multiplied by 8.
            if (second instanceof BubbleState &&
                    ((BubbleState) second).isDecided()) {
                overlap = -overlap * 2.0f;
                repulsion *= 8.0f;
            }

            float radius1 = ball.getCurrentRadius() - overlap;
            float radius2 = second.getCurrentRadius();

            Vec2 ballPos2 = second.getPos();
            float distance = ballPos.distance(ballPos2);
            float requiredDistance = radius2 + radius1;
            if (distance < requiredDistance) {
                tmp.set(ballPos);
                tmp.sub(ballPos2);
                if (distance == 0) {
                    tmp.set(RANDOM.nextFloat(), RANDOM.nextFloat());
                    tmp.mul(constants.repulsion * radius1);
                } else {
                    tmp.mul((requiredDistance / distance - 1) * repulsion);
                }
                ball.getForce().add(tmp);
            }
        }
    }

    /**
     * Integrates without dividing by mass. The force vector is scaled in place, so after this call
     * it holds the impulse rather than the force. Speed is capped at width * maxSpeed per second
     * and then damped.
     */
    private void applyForces(float delta, Ball ball, Constants constants) {
        if (ball.getTargetPos() == null) {
            ball.getForce().mul(delta);
            ball.getSpeed().add(ball.getForce());

            float speed = ball.getSpeed().length();
            if (speed > 0) {
                float maxSpeed =
                        PollGeometry.getInstance().getWidth() * constants.maxSpeed;
                if (speed > maxSpeed) {
                    ball.getSpeed().mul(maxSpeed / speed);
                }
                float friction = 1.0f - constants.friction * delta;
                ball.getSpeed().mul(friction);
            }
        }
    }

    /**
     * Only states with no vote or the deleted-vote marker sit on the bench. count indexes their
     * slots and also advances for detached states, so the other states keep their slots during a
     * drag.
     */
    private void animateParticipantsOnBench(float delta) {
        BenchState benchState = pollState.getBenchState();
        int firstCollapsed = benchState.getFirstCollapsed();
        int count = 0;
        for (ParticipantRecord recordOnBench: benchState.getParticipantsOnBench()) {
            for (ParticipantState state: recordOnBench.getStates()) {
                if (state.getVote() == null || "---deleted-vote---".equals(state.getVote())) {
                    if (!state.isDetached()) {
                        moveBall(delta, state);
                        benchState.getBenchPositionWithCollapsing(count, tmp);
                        tmp.sub(state.getPos());
                        float distanceToBase = tmp.length2();

                        // A spring pulls each state toward its slot, with strength proportional to
                        // the state's mass.
                        tmp.mul(constantsForParticipantsOnBench.gravity * state.getMass());
                        state.getForce().set(tmp);
                        applyForces(delta, state, constantsForParticipantsOnBench);

                        float normalParticipantRadius = StateInitializer.getParticipantRadius(false);

                        // From slot firstCollapsed onward, a state shrinks to zero once it is
                        // within one normal radius of its slot. For example, slot 5 with
                        // firstCollapsed 3 collapses after arriving. Deleted-vote states always
                        // collapse.
                        boolean collapsed = ((count >= firstCollapsed &&
                                (distanceToBase < normalParticipantRadius * normalParticipantRadius)) ||
                                "---deleted-vote---".equals(state.getVote()));
                        if (collapsed) {
                            state.setTargetRadius(0.0f);
                        } else {
                            state.setTargetRadius(normalParticipantRadius);
                        }
                    }
                    count++;
                }
            }
        }
    }

    /**
     * A dragged participant ignores forces and covers dragSpeed * delta of the gap to the drag
     * point each frame.
     */
    private void animateDetachedParticipant(float delta,
            ParticipantBallRef detachedParticipant) {
        ParticipantState state = detachedParticipant.getState();
        // The drag point is copied while holding its lock, so a writer synchronizing on the same
        // vector is not observed half-updated.
        synchronized(pollState.getDragPosition()) {
            tmp.set(pollState.getDragPosition());
        }
        tmp.sub(state.getPos());
        tmp.mul(dragSpeed * delta);
        state.getPos().add(tmp);
    }

    /**
     * Counts focus time down, clamped at zero. Once the focus animation part has passed, the
     * target radius returns to the size for the bubble's votes. For example, with focus time 3 and
     * animation time 0.5, this happens once remaining reaches 2.5. Unfocused bubbles are reset
     * every frame.
     */
    private void animateFocusedBubbles(float delta, List<BubbleRecord> bubblesList) {
        for (BubbleRecord bubble: bubblesList) {
            BubbleState state = bubble.getState();
            float remaining = state.getRemainingFocusTime();
            if (remaining > 0) {
                remaining -= delta;
                if (remaining < 0) {
                    remaining = 0;
                }
                state.setRemainingFocusTime(remaining);

                if (remaining <=
                        state.getFocusType().getFocusTime() -  state.getFocusType().getFocusAnimationTime()) {
                    state.setTargetRadius(StateInitializer.getBubbleRadius(state.getVotes()));
                }
            } else {
                state.setTargetRadius(StateInitializer.getBubbleRadius(state.getVotes()));
            }
        }
    }

    /**
     * Below 2.75 the radius goes back to normal, matching the end of the fade-in in
     * getParticipantFocusAlpha. Expired states are not touched here; the per-vote loop in animate
     * resets them.
     */
    private void animateFocusedParticipants(float delta,
            List<ParticipantRecord> participantsList) {
        for (ParticipantRecord participant: participantsList) {
            for (ParticipantState state: participant.getStates()) {
                float remaining = state.getRemainingFocusTime();
                if (remaining > 0) {
                    remaining -= delta;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    state.setRemainingFocusTime(remaining);

                    if (remaining < 2.75f) {
                        state.setTargetRadius(StateInitializer.getParticipantRadius(false));
                    }
                }
            }
        }
    }

    /**
     * Grows the ripple by 0.66 * max per second, so one ring takes about 1.5 s. When it reaches
     * max, it restarts at radius 1 at a random centre that keeps the whole circle inside the area.
     * For an area 500 wide with max 50, the centre x falls within 50 to 450 of the area's left
     * edge.
     */
    private void animateRipple(float delta, RippleState rippleState) {
        float current = rippleState.getCurrentRadius();
        float max = rippleState.getMaxRadius();
        if (current < 1.0f || current >= max) {
            Rectangle area = rippleState.getRandomPlacementArea();
            if (area != null) {
                rippleState.setCurrentRadius(1.0f);
                Vec2 rippleCenter = rippleState.getCenter();
                rippleCenter.set(
                        area.getX() + max + (area.getWidth() - 2 * max) * RANDOM.nextFloat(),
                        area.getY() + max + (area.getHeight() - 2 * max) * RANDOM.nextFloat()
                        );
            }
        } else {
            current += (delta * max * 0.66f);
            rippleState.setCurrentRadius(current);
        }
    }

}
