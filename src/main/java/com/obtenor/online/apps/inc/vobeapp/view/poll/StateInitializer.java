/*
 * Builds and refreshes the animated layout state of one poll from the data in Cache: bubbles for
 * the options, participant balls placed inside the bubbles they voted for, and a bench for
 * participants without a vote. createPollState must run first, because it attaches the PollState
 * to the PollRecord and sets the pollState field that every other instance method reads.
 * initOrUpdatePollState then reloads bubbles, participants and votes into lookup maps, gives each
 * bubble a state and radius, and reconciles each participant's ball states with the current votes.
 * Radii are derived from the PollGeometry width, and new balls get a random position inside their
 * container that avoids the balls already there.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Algorithms;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Works on the single PollState of the poll given by pid; the static radius helpers read only the
 * shared PollGeometry and can be used without an instance.
 */
public class StateInitializer {

    private static final Logger LOGGER = Logger.getLogger(StateInitializer.class);

    /**
     * One shared generator, used only for the radial distance of newly placed balls.
     */
    private static final Random RANDOM = new Random();

    private String pid;
    /**
     * Only set by createPollState, so instance methods other than createPollState fail with a null
     * state until it has run.
     */
    private PollState pollState;

    public StateInitializer(String pid) {
        this.pid = pid;
    }

    /**
     * Half the view width, so a bubble of this radius spans the whole width.
     */
    public static float getMaxBubbleRadius() {
        float width = PollGeometry.getInstance().getWidth();
        return width / 2;
    }

    /**
     * Radius grows with the square root of the vote count, so area grows linearly; the offset of 3
     * keeps empty bubbles visible. For width 1000: 0 votes gives sqrt(3)*93 ≈ 161, 1 vote gives
     * sqrt(4)*93 = 186.
     */
    public static float getBubbleRadius(int nVotes ) {
        int count = nVotes + 3;
        float width = PollGeometry.getInstance().getWidth();
        float bubbleRadius = (float)Math.sqrt(count) * width * 0.093f;
        return bubbleRadius;
    }

    /**
     * A dragged ball scales with the view width, for example 84.96 at width 1000; a resting ball
     * has a fixed size of 24 dp converted with the geometry's dpi.
     */
    public static float getParticipantRadius(boolean dragged ) {
        float width = PollGeometry.getInstance().getWidth();
        return dragged
                ? width * 0.08496f
                : ViewUtils.convertDpToPixels(24, PollGeometry.getInstance().getDpi());
    }

    /**
     * creates the pollState which is stored inside the PollRecord, or returns the existing one
     */
    public PollState createPollState(PollRecord pollRecord ) {
        // The state lives in the PollRecord, so later initializers for the same record reuse it
        // instead of building a second one.
        pollState = pollRecord.getState();
        if (pollState == null) {
            pollState = new PollState();
            pollState.setStateInitializer(this);
            pollState.setStateAnimator(new StateAnimator(pollState));
            // !!! do not allow this_ to be created twice !!!
            pollRecord.setState(pollState);
        }
        return pollState;
    }

    /**
     * updates the state to new data if necessary;
     * initializes the state if it does not exist
     */
    public void initOrUpdatePollState(PollActivity.Mode currentMode ) {

        // Must run first: every later step reads the lists and maps it stores in pollState. If the
        // poll is no longer in the cache, the previously stored data is reused.
        updateCachedObjectReferences();

        pollState.getBenchState().updateNBenchRows(pollState.getnVoted());
        pollState.updateBenchHeight(pollState.getBenchState().getBenchHeightWithCollapsing());

        Map<String,List<ParticipantRecord>> participantsByVote = pollState.getParticipantsByVote();

        // Bubble states must exist before the participant vote updates below, because new vote
        // balls are placed inside their parent bubble's state.
        for (BubbleRecord bubble : pollState.getBubblesList()) {
            boolean initializedFromDb = false;
            List<ParticipantRecord> voters = participantsByVote.get(bubble.getBid());
            if (bubble.getState() == null) {
                initializedFromDb = initBubbleState(bubble, voters);
            }

            // Outside DECIDE mode the decided flag always follows the stored result; in DECIDE
            // mode an existing flag is left alone so the user's current choice is kept.
            if (currentMode != PollActivity.Mode.DECIDE) {
                if (bubble.isResult() != bubble.getState().isDecided()) {
                    bubble.getState().setDecided( bubble.isResult() );
                }
            }

            BubbleState bubbleState = bubble.getState();
            // A bubble restored from stored coordinates appears at full size at once, while a
            // newly placed one keeps current radius 0 and grows toward its target.
            if (initializedFromDb) {
                bubbleState.setCurrentRadius(bubbleState.getTargetRadius());
            }
            // Mass rises by 0.5 per voter, for example 4 voters give mass 3; a bubble without
            // voters has mass 1.
            bubbleState.setMass(voters == null ? 1 : 1 + 0.5f * voters.size());
        }

        if (pollState.getPollRecord().isMultiSelect()) {
            updateMultiSelectVotes(participantsByVote);
        } else {
            updateSingleSelectVotes(participantsByVote);
        }

        // Voter refs are rebuilt on every call so each bubble points at the participant states
        // chosen by the vote updates above; bubbles without voters get null.
        for (BubbleRecord bubble : pollState.getBubblesList()) {
            List<ParticipantRecord> participants = participantsByVote.get(bubble.getBid());
            if (participants != null) {
                List<ParticipantBallRef> participantBalls = new ArrayList<>();
                for (ParticipantRecord participant : participants) {
                    participantBalls.add(new ParticipantBallRef(participant, participant.getState(bubble.getBid())));
                }
                bubble.getState().setVoters(participantBalls);
            } else {
                bubble.getState().setVoters(null);
            }
        }

        // Participants with a null uid keep whatever name and image their states already have.
        // Cached users are shown with their own name and image, unknown ones by the participant's
        // name and flagged virtual.
        for (ParticipantRecord participant : pollState.getParticipantsList()) {
            String uid = participant.getUid();
            if (uid != null) {
                if (PollUtils.isCurrentUser(participant)) {
                    for (ParticipantState participantState : participant.getStates()) {
                        participantState.setImageId("self.jpg");
                        participantState.setUserName(Settings.getInstance().getName());
                    }
                } else {
                    UserRecord user = Cache.getInstance().getUser(uid);
                    if (user != null) {
                        for (ParticipantState participantState : participant.getStates()) {
                            participantState.setImageId(user.getImage());
                            participantState.setUserName(user.getName());
                            participantState.setVirtual(false);
                        }
                    } else {
                        for (ParticipantState participantState : participant.getStates()) {
                            participantState.setUserName(participant.getName());
                            participantState.setVirtual(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each participant has at most one ball here: the first call creates it, later calls trim
     * extra states and move the remaining ball to the new vote.
     */
    private void updateSingleSelectVotes(Map<String, List<ParticipantRecord>> participantsByVote ) {

        for (ParticipantRecord participant : pollState.getParticipantsList()) {

            if (!participant.isStateListInitialized()) {
                String vote = participant.getVote();
                // A vote for a bubble missing from the map, such as a deleted one, is treated like
                // no vote and the ball goes to the bench.
                if (vote != null && pollState.getBubblesMap().get(vote) != null) {
                    initParticipantStateWithVote(participant, participantsByVote.get(vote), pollState.getBubblesMap().get(vote));
                } else {
                    initParticipantStateWithoutVote(participant);
                }

            } else {
                // Keeps only the first state, so a participant never shows more than one ball in
                // single-select mode.
                if ( participant.getStates().size() > 1 ) {
                    ParticipantState participantState = participant.getStates().get(0);
                    participant.getStates().clear();
                    participant.setState( participantState );
                }
                String vote = participant.getVote();
                if (participant.getState(vote) == null) {
                    // it's only possible to vote once, so the single state takes the new vote
                    participant.getStates().get(0).setVote(vote);
                }
            }

        }
    }

    /**
     * Keeps one ball per vote and at most one bench ball per participant, reusing states of
     * removed votes for new ones so balls move instead of vanishing and reappearing. The list of
     * deleted votes is reused for each participant and cleared before use.
     */
    private void updateMultiSelectVotes(Map<String, List<ParticipantRecord>> participantsByVote ) {
        List<ParticipantState> deletedVotes = new ArrayList<>();

        for (ParticipantRecord participant : pollState.getParticipantsList()) {

            // Non-null exactly when the participant must also have a bench ball, as decided in
            // updateCachedObjectReferences.
            ParticipantRecord participantWithoutVote =
                    ParticipantRecord.findByAid(pollState.getParticipantsWithoutVote(), participant.getAid());

            if (!participant.isStateListInitialized()) {
                // First initialization: one ball per bubble whose voter list contains this
                // participant's aid. Keys of participantsByVote come only from bubblesMap, so the
                // parent bubble looked up here is never null.
                for (String vote : participantsByVote.keySet()) {
                    List<ParticipantRecord> voters = participantsByVote.get(vote);
                    for (ParticipantRecord voter : voters) {
                        if (voter.getAid().equals(participant.getAid())) {
                            initParticipantStateWithVote(participant, voters, pollState.getBubblesMap().get(vote));
                            break;
                        }
                    }
                }
                if (participantWithoutVote != null)
                    initParticipantStateWithoutVote(participant);
            } else {
                deletedVotes.clear();

                // identify all deleted votes
                for (ParticipantState state : participant.getStates()) {
                    // States already marked deleted are skipped, so a fading ball is not counted
                    // twice.
                    if (state.getVote() != null && !"---deleted-vote---".equals(state.getVote())) {
                        List<ParticipantRecord> voters = participantsByVote.get(state.getVote());
                        if (voters == null
                                || ParticipantRecord.findByAid(voters, participant.getAid()) == null) {
                            deletedVotes.add(state);
                        }
                    }
                }
                // identify all new votes
                for (String vote : participantsByVote.keySet()) {
                    List<ParticipantRecord> voters = participantsByVote.get(vote);
                    if (participant.getState(vote) == null
                            && ParticipantRecord.findByAid(voters, participant.getAid()) != null) {
                        // Reuse order: a state whose vote was removed in this call, then a state
                        // still fading out under the deleted marker, then the bench ball, and only
                        // then a new state.
                        ParticipantState deletedVote = deletedVotes.isEmpty()
                                // first try to find a deleted vote
                                ? participant.getState("---deleted-vote---")
                                : deletedVotes.remove(0);
                        if (deletedVote == null) {
                            // if there are no vote balls available create a new vote ball
                            // use the state with vote = null if it exists (with currentRadius = 0)
                            if (participant.getState(null) != null) {
                                // convert the state with vote = null into a regular state with
                                // the now available vote
                                participant.getState(null).setVote(vote);
                            } else {
                                initParticipantStateWithVote(participant, voters, pollState.getBubblesMap().get(vote));
                            }
                        } else {
                            deletedVote.setVote(vote);
                            // A recycled fading state may have target radius 0, so it is set back
                            // to the normal size to grow again.
                            deletedVote.setTargetRadius(getParticipantRadius(false));
                        }
                    }
                }
                // set all remaining deleted votes to the deleted marker or null
                if (!deletedVotes.isEmpty()) {
                    // Leftover deleted states: the first one becomes the bench ball if the
                    // participant has none yet; any further one is marked deleted and shrinks to
                    // radius 0.
                    Iterator<ParticipantState> iter = participant.getStates().iterator();
                    while (iter.hasNext()) {
                        ParticipantState state = iter.next();
                        if (deletedVotes.remove(state)) {
                            if (participant.getState(null) == null) {
                                state.setVote(null);
                            } else {
                                state.setVote("---deleted-vote---");
                                state.setTargetRadius(0);
                            }
                        }
                    }
                }
                // add or remove the participant ball without vote
                if (participant.getState(null) == null && participantWithoutVote != null) {
                    initParticipantStateWithoutVote(participant);
                } else if (participant.getState(null) != null && participantWithoutVote == null) {
                    ParticipantState state = participant.getState(null);
                    state.setVote("---deleted-vote---");
                    state.setTargetRadius(0);
                }
                // remove all deleted votes whose currentRadius has shrunk to (almost) 0
                for (Iterator<ParticipantState> i = participant.getStates().iterator(); i.hasNext(); ) {
                    ParticipantState state = i.next();
                    if ("---deleted-vote---".equals(state.getVote()) && state.getCurrentRadius() <= 1) {
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * Reads the poll, its undeleted bubbles, participants and votes from Cache and indexes them:
     * bubbles by bid, voters by bid, and bench participants by participant id. Nothing changes
     * when the poll is absent from the cache.
     */
    private void updateCachedObjectReferences() {
        Cache cache = Cache.getInstance();
        PollRecord pollRecord = cache.getPoll(pid);
        if (pollRecord != null) {
            List<BubbleRecord> bubbles = cache.getUndeletedBubblesOfPoll(pid);
            List<ParticipantRecord> participants = cache.getParticipantsOfPoll(pid);
            List<VoteRecord> votes = cache.getVotesOfPoll(pid);

            HashMap<String,BubbleRecord> bubblesMap = new HashMap<>();
            Map<String,List<ParticipantRecord>> participantsByVote = new HashMap<>();
            Map<Long,ParticipantRecord> participantsWithoutVote = new HashMap<>();
            int nTotalVoted = 0;

            for (BubbleRecord bubble : bubbles) {
                bubblesMap.put(bubble.getBid(), bubble);
            }

            for (ParticipantRecord participant : participants) {

                // In multi-select mode each undeleted vote record of the participant's aid is one
                // vote, and nTotalVoted counts all of them across participants.
                if (pollRecord.isMultiSelect()) {
                    int nVotes = 0;
                    List<VoteRecord> userVotes = VoteRecord.findUndeletedByAid(votes, participant.getAid());
                    for (VoteRecord vote : userVotes) {
                        String bid = vote.getBid();
                        updateVote(bubblesMap, participantsByVote, participantsWithoutVote, participant, bid);
                        nTotalVoted++; nVotes++;
                    }
                    // Because && binds tighter than ||, this reads: no votes at all, or the
                    // current user with fewer votes than bubbles. With 3 bubbles and 2 votes the
                    // current user keeps a bench ball, so a further vote can be dragged from
                    // there.
                    if (nVotes == 0
                            // the current user stays without vote while not all bubbles are voted
                            || Settings.getInstance().getUid().equals(participant.getUid())
                                && nVotes < bubbles.size() ) {
                        participantsWithoutVote.put(participant.getId(), participant);
                    }
                } else {
                    // participant.getVote() gives the vote (bid) that the user has chosen
                    String bid = participant.getVote();
                    updateVote(bubblesMap, participantsByVote, participantsWithoutVote, participant, bid);
                    // In single-select mode each participant adds at most one to the total.
                    if (bid != null) nTotalVoted++;
                }
            }

            pollState.setPollRecord( pollRecord );
            pollState.setBubblesList( bubbles );
            pollState.setParticipantsList( participants );
            pollState.setBubblesMap( bubblesMap );
            pollState.setParticipantsByVote( participantsByVote, nTotalVoted, participantsWithoutVote );

            pollState.getBenchState().updateParticipantsWithoutVote( participantsWithoutVote );
        }
    }

    /**
     * Voter lists are created on first use, so a bid is a key only if at least one participant
     * voted for it and it is a known bubble. The bench map is keyed by participant id, so a
     * participant listed for several reasons appears once.
     */
    private void updateVote(HashMap<String, BubbleRecord> bubblesMap, Map<String,List<ParticipantRecord>> participantsByVote, Map<Long,ParticipantRecord> participantsWithoutVote, ParticipantRecord participant, String bid ) {
        if (bid == null || !bubblesMap.containsKey(bid)) {
            // no vote or a vote for an unknown bubble: the participant counts as without vote
            participantsWithoutVote.put(participant.getId(), participant);
        } else {
            List<ParticipantRecord> voters = participantsByVote.get(bid);
            if (voters == null) {
                voters = new ArrayList<>();
                participantsByVote.put(bid, voters);
            }
            voters.add(participant);
        }
    }

    /**
     * Returns true when position, title offset, decided flag and image flag come from stored
     * values. Stored coordinates of (0, 0) count as never placed, and the bubble gets a random
     * free spot in the poll instead.
     */
    private boolean initBubbleState(BubbleRecord bubble, List<ParticipantRecord> voters) {
        boolean bubbleInitializedFromDbValues = false;
        BubbleState state = new BubbleState();
        state.setCurrentRadius( 0 );
        if (bubble.getLastx() == 0 && bubble.getLasty() == 0) {
            initAddedBallPosition(state, pollState.getBubblesList(), pollState);
        } else {
            state.getPos().set( bubble.getLastx(), bubble.getLasty() );
            state.setCurrentTitleOffset( bubble.getLasttitleoffset() );
            state.setTargetTitleOffset( bubble.getLasttitleoffset() );
            state.setDecided( bubble.isResult() );
            state.setHasImage( bubble.hasImage() );
            bubbleInitializedFromDbValues = true;
        }
        // The state must be attached before the radius update, which reads the decided flag
        // through the bubble.
        bubble.setState(state);
        updateBubbleTargetRadius(bubble, voters, state);
        return bubbleInitializedFromDbValues;
    }

    /**
     * A decided bubble counts two extra votes. Example: 3 voters and decided give sum 5, so
     * sqrt(8) * 0.093 ≈ 0.263 of the width.
     */
    private void updateBubbleTargetRadius(BubbleRecord bubble, List<ParticipantRecord> voters, BubbleState state) {
        int sum = 0;
        if (voters != null) {
            sum = voters.size();
        }
        if (bubble.getState().isDecided()) {
            sum = sum + 2;
        }
        state.setTargetRadius(getBubbleRadius(sum));
    }

    /**
     * Builds the state for a bubble being added by the user: it starts at radius 0, grows toward
     * the radius for zero votes, and is placed at pos or, when pos is null, at a random free spot.
     * It is registered in pollState with an empty title.
     */
    public BubbleState prepareNewBubble(Vec2 pos, boolean hasImage ) {

        BubbleState newBubbleState = new BubbleState();

        newBubbleState.setCurrentRadius( 0 );
        newBubbleState.setTargetRadius( getBubbleRadius( 0 ) );
        if (pos != null) {
            newBubbleState.getPos().set( pos );
        } else {
            initAddedBallPosition(newBubbleState, pollState.getBubblesList(), pollState);
        }
        newBubbleState.setNewBubble( true, hasImage );

        pollState.setNewBubble( newBubbleState );
        pollState.setNewBubbleTitle("");

        return newBubbleState;
    }

    /**
     * Places the new ball inside the parent bubble's state, away from the balls of the other
     * voters; it starts at radius 0 and grows to the normal participant size.
     */
    private void initParticipantStateWithVote(
            ParticipantRecord participant,
            List<ParticipantRecord> voters,
            BubbleRecord parentBubble ) {
        ParticipantState state = new ParticipantState();
        state.setTargetRadius( getParticipantRadius( false ));
        state.setVote( parentBubble.getBid() );
        initAddedBallPosition(state, PollUtils.getParticipantBallRefList(voters), parentBubble.getState());
        state.setCurrentRadius( 0 );
        // The current user's ball is flagged as such and skips the chat lookup; other balls get
        // their chat flag from the counters.
        if (Settings.getInstance().getUid().equals(participant.getUid())) {
            state.setCurrentUser(true);
        } else {
            initParticipantChatStatus(participant.getUid(), state);
        }
        participant.setState( state );
    }

    /**
     * Every new bench ball starts at bench slot 0 at radius 0.
     */
    private void initParticipantStateWithoutVote(ParticipantRecord participant ) {
        // the participant is placed on the bench
        ParticipantState state = new ParticipantState();
        state.setTargetRadius( getParticipantRadius( false ));
        pollState.getBenchState().getBenchPositionWithoutCollapsing( 0, state.getPos() );
        state.setCurrentRadius( 0 );
        if (Settings.getInstance().getUid().equals(participant.getUid())) {
            state.setCurrentUser(true);
        } else {
            initParticipantChatStatus(participant.getUid(), state);
        }
        participant.setState(state);
    }

    /**
     * Sets the flag when any one-on-one chat counter of the user is above zero; it never clears
     * the flag, and a null uid leaves it unset.
     */
    private void initParticipantChatStatus(String uid, ParticipantState state ) {
        if (uid != null) {
            List<CounterRecord> counters = Cache.getInstance().getCountersOfUser(uid);
            for (CounterRecord counter : counters) {
                if (counter.getType() == CounterType.ONE_ON_ONE_CHAT.getDbValue()
                        && counter.getCount() > 0) {
                    state.setChatMsgAvailable( true );
                }
            }
        }
    }

    //*******************************************************************************
    // G H O S T    B A L L    S E T U P
    //*******************************************************************************

    private void initAddedBallPosition(Ball addedBall, Collection<? extends BallRef> otherBallRefs, BallContainer container ) {

        // Ends as the added ball's position on every path; if all trials fail it keeps the last
        // random point.
        Vec2 posShouldBeMovedToTheFront = new Vec2();

        // With no other balls the container center is always free.
        if (otherBallRefs.size() == 0) {

            // no other balls yet, set to center of container
            posShouldBeMovedToTheFront.set( container.getCenter() );

        } else {

            Vec2 axes = container.getAxes();

            // Up to 10 random tries; a try ends early when its point is free or has been pulled
            // out of the ball it hit.
            for (int trials = 0; trials < 10; trials++) {

                // The angle is one of 31 equal steps around the circle chosen by the container's
                // nextZ value; r lies in [0.5, 1), so the point sits in the outer half of an
                // ellipse with half the container's axes. Example: axes (200, 100), r = 1, angle 0
                // gives an offset of (100, 0) from the center.
                double angle = 2d * Math.PI * container.nextZ() / 31d;
                float r = RANDOM.nextFloat() * 0.5f + 0.5f;
                posShouldBeMovedToTheFront.set( axes.x * r * (float)Math.cos(angle), axes.y * r * (float)Math.sin(angle) );
                posShouldBeMovedToTheFront.mul(0.5f);
                posShouldBeMovedToTheFront.add( container.getCenter() );

                Ball ballToAvoid = null;
                // Only the first ball containing the point is handled; balls without a Ball object
                // are ignored.
                for (BallRef target : otherBallRefs) {
                    Ball ball = target.getBall();
                    if(  ball != null && Algorithms.isInside( posShouldBeMovedToTheFront, ball )) {
                        ballToAvoid = ball;
                        break;
                    }
                }

                // the random position does not lie inside any other ball
                if( ballToAvoid == null )
                    break;

                // move the position along the ray from the container center to the
                // intersection with the ball to avoid
                Vec2 p1p2 = new Vec2( posShouldBeMovedToTheFront );
                p1p2.sub( container.getCenter() );
                float k = Algorithms.intersectLineSegmentWithCircle( container.getCenter(), p1p2, ballToAvoid.getPos(), ballToAvoid.getCurrentRadius() );
                // A result of -1 means no usable intersection was found, so the next trial draws a
                // new random point.
                if( k == -1 ) continue;
                // Scales the center-to-point vector by k, so the point moves to the center plus k
                // times that vector, the spot the intersection test returned.
                p1p2.mul( k );
                posShouldBeMovedToTheFront.set( container.getCenter() );
                posShouldBeMovedToTheFront.add( p1p2 );

                // The pulled-back point is accepted without checking it against the other balls.
                break;
            }
        }

        addedBall.getPos().set( posShouldBeMovedToTheFront );
    }
}
