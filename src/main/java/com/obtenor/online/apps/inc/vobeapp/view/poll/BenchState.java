/*
 * Keeps the participants without a vote in display order and maps list indices to bench positions,
 * with entries beyond the last visible position collapsing into a shared slot.
 * updateParticipantsWithoutVote merges a fresh map into the list in place, inserts newcomers near
 * the front and runs a full sort only when one is scheduled. getParticipantsOnBench returns the
 * live list, which the other methods change under the lock; lock() and unlock() expose that same
 * lock. The visible row count follows the number of votes and sets lastBenchPosition, and a change
 * in list size restarts the invite fade that getInviteFadeAlpha advances per frame.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * keeps a nicely sorted bench list and shows entries depending on the size of the poll.
 */
public class BenchState {

    private static final Logger LOGGER = Logger.getLogger(BenchState.class);
    /**
     * The constructor reads this strategy's cached positions, so its init() must have run before
     * any BenchState is created.
     */
    private static BenchLayoutStrategy benchLayoutStrategy = BenchLayoutStrategy.getInstance();

    public BenchState() {
        initMaxBenchRows();
        // The first updateParticipantsWithoutVote therefore performs a full sort.
        scheduleFullSort();
    }



    private void initMaxBenchRows() {
        // With the maximum at 1, setNBenchRows always ends up with one row.
        maxBenchRows = 1;
        setNBenchRows(maxBenchRows);
    }

    /**
     * Clamps to maxBenchRows, for example 3 becomes 1; with the grid strategy's six cells per row,
     * indices 0 to 4 lie in row 0, so one row gives lastBenchPosition 4, or 3 when the icon flag
     * is set.
     */
    public void setNBenchRows(int nBenchRows) {
        this.nBenchRows = nBenchRows > maxBenchRows ? maxBenchRows : nBenchRows;
        lastBenchPosition = benchLayoutStrategy.getLastBenchPositionOfRow(this.nBenchRows);
        if (FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH)
            lastBenchPosition--;
    }

    public int getLastBenchPosition() {
        return lastBenchPosition;
    }

    private int lastBenchPosition;
    private int nBenchRows;
    private int maxBenchRows;

    /**
     * Ten or more votes force one row; with maxBenchRows at 1 both branches currently give the
     * same result.
     */
    public void updateNBenchRows(int nVoted) {
        if (nVoted >= 10)
            setNBenchRows(1);
        else
            setNBenchRows(maxBenchRows);
    }


    private ReentrantLock lock = new ReentrantLock();
    /**
     * A negative value means no fade is running, and getInviteFadeAlpha then returns alpha
     * unchanged.
     */
    private float fadeInviteTimeout = -1f;


    private List<ParticipantRecord> benchSorted = new ArrayList<ParticipantRecord>();


    private boolean isUncollapsed;


    /**
     * Volatile because scheduleFullSort sets it without taking the lock.
     */
    private volatile boolean fullSortScheduled;

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public List<ParticipantRecord> getParticipantsOnBench() {
        return benchSorted;
    }

    public void setUncollapsed(boolean flag) {
        isUncollapsed = flag;
    }

    public void scheduleFullSort() {
        fullSortScheduled = true;
    }

    public ParticipantBallRef findNearestParticipantOnBench(Vec2 pos, float distance) {
        lock.lock();
        try {
            return (ParticipantBallRef) PollUtils.findNearestBall(pos, distance,
                    PollUtils.getParticipantBallRefList(benchSorted));
        }
        finally {
            lock.unlock();
        }
    }




    /**
     * updates the bench with the participants from the given map and does a full sort if one is scheduled.
     * entries found on the bench are removed from the given map.
     */
    public void updateParticipantsWithoutVote(Map<Long, ParticipantRecord> participantsWithoutVote) {
        lock.lock();
        int listSizeBefore = benchSorted.size();
        try {
            // keep element positions in place, replace updated records and drop the obsolete ones
            List<ParticipantRecord> obsolete = new ArrayList<ParticipantRecord>();
            for (int i = 0; i < benchSorted.size(); i++) {
                ParticipantRecord participant = benchSorted.get(i);
                Long key = participant.getId();
                // Removing from the caller's map leaves only new ids in it after the loop; the
                // given map is changed.
                ParticipantRecord updatedParticipant = participantsWithoutVote.remove(key);
                if (updatedParticipant == null) {
                    // element is not in the given list anymore
                    obsolete.add(participant);
                }
                else {
                    // Replaces by reference only, so an updated record keeps its current slot
                    // until a full sort.
                    if (participant != updatedParticipant) {
                        benchSorted.set(i, updatedParticipant);
                    }
                }
            }
            if (!obsolete.isEmpty())
                benchSorted.removeAll(obsolete);
            if (!participantsWithoutVote.isEmpty()) {
                // participantsWithoutVote now contains only new participants.
                // they are sorted separately and inserted at the front of the bench
                // (behind the own participant).
                List<ParticipantRecord> newParticipants = new ArrayList<ParticipantRecord>();
                newParticipants.addAll(participantsWithoutVote.values());
                Collections.sort(newParticipants, BenchComparatorForInsert.getInstance());
                int startIndex = 0;
                // Expects Settings to return a non-null uid here. Example: [own, X, Y] with new Z
                // becomes [own, Z, X, Y].
                if (benchSorted.size() > 0 && Settings.getInstance().getUid().equals(benchSorted.get(0).getUid()))
                    startIndex++;

                benchSorted.addAll(startIndex, newParticipants);
            }

            // Runs after the merge, so newcomers are included in the sort.
            if (fullSortScheduled) {
                Collections.sort(benchSorted, BenchComparatorFullSort.getInstance());
                fullSortScheduled = false;
                LOGGER.i("performed a full sort of " + benchSorted.size() + " participants on the bench");
            }
        }
        finally {
            // Placed before unlock in finally, so the fade also restarts when a size change is
            // followed by an exception.
            if (listSizeBefore != benchSorted.size())
                initInviteFade();
            lock.unlock();
        }
    }





    /**
     * collapsed participants share the last visible bench position.
     */
    public void getBenchPositionWithCollapsing(int n, Vec2 resultPosition) {
        // Example with lastBenchPosition 4: collapsed index 7 maps to 4; uncollapsed it stays 7,
        // and the strategy clamps it to its last cached position.
        int pos = (isUncollapsed || n <= lastBenchPosition) ? n : lastBenchPosition;
        benchLayoutStrategy.getBenchPosition(pos, resultPosition);
    }

    public void getBenchPositionWithoutCollapsing(int n, Vec2 resultPosition) {
        benchLayoutStrategy.getBenchPosition(n, resultPosition);
    }

    public int getFirstCollapsed() {
        // Example with the icon flag unset: 8 entries and lastBenchPosition 4 give 4 collapsed, so
        // indices 4 to 7 share one slot.
        return isUncollapsed ? Integer.MAX_VALUE : (benchSorted.size() - getNCollapsed());
    }

    public float getBenchHeightWithCollapsing() {
        int nParticipantsWithoutVote = benchSorted.size();
        // The height counts at most lastBenchPosition entries, so collapsed ones do not grow the
        // bench.
        if (benchSorted.size() > lastBenchPosition)
            nParticipantsWithoutVote = lastBenchPosition;
        return benchLayoutStrategy.getBenchHeight(nParticipantsWithoutVote);
    }

    public int getNCollapsed() {
        // With the icon flag unset and any overflow, the entry at lastBenchPosition also counts,
        // since it shares that slot: 6 entries with last 4 give 1 + 1 = 2.
        int nCollapsed = benchSorted.size() - (lastBenchPosition + 1);
        if (nCollapsed <= 0)
            nCollapsed = 0;
        else {
            if (!FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH)
                nCollapsed++;
        }
        return nCollapsed;
    }

    public Vec2 getCollapsedIconPosition() {
    	BenchLayoutStrategy.Position pos = benchLayoutStrategy.getBenchPosition(lastBenchPosition);
        return pos.pos;
    }

    public boolean isCollapsedParticipantsIconShown() {
        lock.lock();
        try {
            if (!isUncollapsed) {
                if (getNCollapsed() > 0)
                  return true;
            }
            return false;
        }
        finally {
            lock.unlock();
        }
    }

    private int uncollapseTimeout;

    public void initUncollapseTimeout() {
        uncollapseTimeout = 5 * 1000; // 5 seconds
    }

    public void makeCollapsedParticipantVisible(String participantUid) {
        lock.lock();
        try {
            // check if participant collapsed
            int firstCollapsed = getFirstCollapsed();
            int idx = 0;
            for (ParticipantRecord participant : benchSorted) {
                if (participantUid.equals(participant.getUid())) {
                    // Only participants still present and already collapsed are moved; anyone else
                    // leaves the list unchanged.
                    if (!participant.hasLeft() && idx >= firstCollapsed) {
                        // if yes: make visible, move to most left position in bench
                        int insertPos = 0;
                        // The list is non-empty here because the match was found in it.
                        if (Settings.getInstance().getUid().equals(benchSorted.get(0).getUid())) {
                            // keep his own participant as first
                            insertPos = 1;
                        }
                        ParticipantRecord insertParticipant = benchSorted.remove(idx);
                        benchSorted.add(insertPos, insertParticipant);
                    }
                    // This break leaves the for-each loop right after the remove and add, before
                    // its iterator advances over the changed list.
                    break;
                }
                idx++;
            }
        }
        finally {
            lock.unlock();
        }
    }


	public void initInviteFade() {
		fadeInviteTimeout = 0.25f;
		// Marks the DEFAULT-mode fade as being in its invisible waiting phase.
		initFadeIn = true;
	}

    private boolean initFadeIn;
    public float getInviteFadeAlpha(float delta, float alpha, PollActivity.Mode mode) {
		if (fadeInviteTimeout >= 0) {
			// Fades out over 0.25 units of delta: at 0.125 left, alpha is 0.5. The clamp at 0
			// keeps this branch active, holding alpha at 0.
			if (mode == PollActivity.Mode.DRAG_USER) {
				fadeInviteTimeout -= delta;
				if (fadeInviteTimeout < 0)
					fadeInviteTimeout = 0f;
				alpha = fadeInviteTimeout / .25f;
			}
			else if (mode == PollActivity.Mode.DEFAULT) {
				// Counts down five times slower than in DRAG_USER.
				fadeInviteTimeout -= delta / 5;

				// stay invisible until the timeout drops below the threshold, then fade in
				float targetAlpha = 1f / 6f;
				// The wait lasts until the timeout falls to 1/6, about (0.25 - 0.1667) * 5 ≈ 0.42
				// delta units; the timeout is then reset to 0.25 and alpha rises from 0 toward 1
				// over 1.25 units, after which the negative timeout ends the fade.
				if (initFadeIn && fadeInviteTimeout > targetAlpha)
					alpha = 0;
				else {
					if (initFadeIn) {
						fadeInviteTimeout = .25f;
						initFadeIn = false;
					}
					alpha = 1f - fadeInviteTimeout / .25f;
				}
			}
		}
        return alpha;
    }
}
