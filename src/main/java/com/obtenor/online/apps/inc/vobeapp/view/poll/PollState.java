/*
 * Mutable model of one poll screen. It holds the records supplied from the service side (poll,
 * bubbles, participants and their grouping by vote) plus transient UI state: the highlighted and
 * detached participants with the times they were set, the ripple, the bubble being created, and
 * the drag position. As a BallContainer it offers the bubbles area, which is the voting area minus
 * the bench at its bottom, as the region balls move in, together with its center, axes, bounding
 * lines and a z sequence. The constructor reads PollGeometry.createVotingArea, so it must run
 * after PollGeometry.setGlobalLayout.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PollState implements BallContainer {

    private static final Logger LOGGER = Logger.getLogger(PollState.class);
    
    private static final Random RANDOM = new Random();
    
    private PollRecord pollRecord;
    private List<BubbleRecord> bubblesList;
    private List<ParticipantRecord> participantsList;
    private Map<String, BubbleRecord> bubblesMap;
    
    private ParticipantRecord highlightedParticipant;
    private long highlightedParticipantTimestamp;
    private ParticipantBallRef detachedParticipant;
    private long detachedParticipantTimestamp;
    
    private List<ParticipantRecord> participantsWithoutVote;
    private int nVoted;
    
    private RippleState rippleState;
    
    private BubbleState newBubble;
    private String newBubbleTitle;
    
    private Map<String, List<ParticipantRecord>> participantsByVote;
    
    private Vec2 dragPosition = new Vec2();
    
    private Vec2 center = new Vec2();
    /**
     * The starting z is random in 0..30. nextZ keeps z in that range.
     */
    private int z = RANDOM.nextInt(31);

    // The overlay area below the header
    private Rectangle votingArea;

    // Part of the voting area above the bench; its bounds are the container's bounding lines
    private Rectangle bubblesArea;
    
    private StateInitializer stateInitializer;    
    private StateAnimator stateAnimator;

    private BenchState benchState;
    
    
    public PollState() {
        votingArea = PollGeometry.getInstance().createVotingArea();
        // bubblesArea starts as the whole voting area and is shortened from the bottom by
        // updateBenchHeight.
        bubblesArea = new Rectangle(votingArea);

        updateCenter();
        
        benchState = new BenchState();
    }

    /**
     * Example: a voting height of 1600 and a bench height of 300 give a bubbles area of 1300. Only
     * setHeight changes, so the top edge stays put. When the height is unchanged, nothing is
     * recomputed or logged.
     */
    public void updateBenchHeight(float benchHeight) {
        float newHeight = votingArea.getHeight() - benchHeight;
        if (newHeight != bubblesArea.getHeight()) {
            bubblesArea.setHeight(newHeight);
            updateCenter();
            LOGGER.i("updated bubblesArea: " + bubblesArea);
        }
    }
    
    public StateInitializer getStateInitializer() {
        return stateInitializer;
    }

    public void setStateInitializer(StateInitializer stateInitializer) {
        this.stateInitializer = stateInitializer;
    }

    public StateAnimator getStateAnimator() {
        return stateAnimator;
    }

    public void setStateAnimator(StateAnimator stateAnimator) {
        this.stateAnimator = stateAnimator;
    }

    public BubbleState getNewBubble() {
        return newBubble;
    }


    public void setNewBubble(BubbleState newBubble) {
        this.newBubble = newBubble;
    }

    
    public String getNewBubbleTitle() {
        return newBubbleTitle;
    }

    public void setNewBubbleTitle(String newBubbleTitle) {
        this.newBubbleTitle = newBubbleTitle;
    }

    
    /**
     * Writes into the existing center vector rather than replacing it, so any caller holding the
     * Vec2 from getCenter sees the new value.
     */
    private void updateCenter() {
        center.set(bubblesArea.getCenter());
    }

    @Override
    public Vec2 getCenter() {
        return center;
    }
    
    @Override
    public Vec2 getAxes() {
        return bubblesArea.getAxes();
    }
    
    @Override
    public Vec2[][] getBoundingLines() {
        return bubblesArea.getLineSegments();
    }
    
    public boolean isInsideBubblesArea(Vec2 pos) {
        return bubblesArea.isInside(pos);
    }

    /**
     * Steps by 13 modulo 31. Since 13 and 31 share no factor, all 31 values come up before any
     * repeats. Example: 5 becomes 18, then 0, then 13.
     */
    @Override
    public int nextZ() {
        this.z = (this.z + 13) % 31;
        return this.z;
    }
    
    public PollRecord getPollRecord() {
        return pollRecord;
    }

    public void setPollRecord(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
    }

    public List<BubbleRecord> getBubblesList() {
        return bubblesList;
    }

    public void setBubblesList(List<BubbleRecord> bubblesList) {
        this.bubblesList = bubblesList;
    }

    public List<ParticipantRecord> getParticipantsList() {
        return participantsList;
    }
    
    /**
     * Builds a new set on each call, so duplicate uids collapse into one. setParticipantsList must
     * have been called first, or the loop throws NullPointerException.
     */
    public Set<String> getParticipantUids() {
        Set<String> result = new HashSet<String>();
        for (ParticipantRecord participantRecord : participantsList) 
            result.add(participantRecord.getUid());
        return result;
    }

    public void setParticipantsList(List<ParticipantRecord> participantsList) {
        this.participantsList = participantsList;
    }

    public Map<String, BubbleRecord> getBubblesMap() {
        return bubblesMap;
    }

    public void setBubblesMap(Map<String, BubbleRecord> bubblesMap) {
        this.bubblesMap = bubblesMap;
    }

    public Map<String, List<ParticipantRecord>> getParticipantsByVote() {
        return participantsByVote;
    }

    public List<ParticipantRecord> getParticipantsWithoutVote() {
        return participantsWithoutVote;
    }
    
    public int getnVoted() {
        return nVoted;
    }
    
    /**
     * Only the values of the Long-keyed map are kept, as a new list in the map's iteration order.
     */
    public void setParticipantsByVote(Map<String, List<ParticipantRecord>> participantsByVote, int nVoted, 
            Map<Long, ParticipantRecord> participantsWithoutVote) {
        this.participantsByVote = participantsByVote;
        this.nVoted = nVoted;
        this.participantsWithoutVote = new ArrayList<ParticipantRecord>(participantsWithoutVote.values());
    }

    public BenchState getBenchState() {
        return benchState;
    }

    /**
     * The container's balls are the bubble records, so this returns null until setBubblesList is
     * called.
     */
    @Override
    public List<? extends BallRef> getContents() {
        return bubblesList;
    }

    public ParticipantBallRef getDetachedParticipant() {
        return detachedParticipant;
    }

    /**
     * The timestamp is taken at the moment of the call, including when the argument is null.
     */
    public void setDetachedParticipant(ParticipantBallRef detachedParticipant) {
        this.detachedParticipant = detachedParticipant;
        this.detachedParticipantTimestamp = System.currentTimeMillis();
    }

    /**
     * Records when the highlight was set, so readers of getHighlightedParticipantTimestamp can age
     * it.
     */
    public void setHighlightedParticipant(ParticipantRecord participant) {
        this.highlightedParticipant = participant;
        this.highlightedParticipantTimestamp = System.currentTimeMillis();
    }
    
    public ParticipantRecord getHighlightedParticipant() {
        return highlightedParticipant;
    }

    public long getHighlightedParticipantTimestamp() {
        return highlightedParticipantTimestamp;
    }

    /**
     * Returns the same Vec2 on every call. There is no setter, so changes are made through this
     * object.
     */
    public Vec2 getDragPosition() {
        return dragPosition;
    }
    
    public RippleState getRippleState() {
        return rippleState;
    }

    
    public void setRippleState(RippleState rippleState) {
        this.rippleState = rippleState;
    }

    
}
