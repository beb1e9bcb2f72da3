package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.ArrayList;

// --------------------
// -- bench layout strategy specifies the position of benched participants

public abstract class BenchLayoutStrategy {

    private static final Logger LOGGER = Logger.getLogger(BenchLayoutStrategy.class);
	private static final BenchLayoutStrategy INSTANCE = new BenchAsGridStrategy();

	public static BenchLayoutStrategy getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before any position lookup, since positionList only exists after it.
	 */
	public void init() {
		initLayout();
		cachePositions();
	}

	// caches all bench positions below the poll title
	private void cachePositions() {
		positionList = new ArrayList<Position>();
		float pollTitleHeight = PollGeometry.getInstance().getTitleHeight();
		int n = 0;
		// Positions move upward as n grows, so the first cell whose top edge reaches into the
		// title ends the loop. Position 0 is always kept, even if it already overlaps.
		while (true) {
			Position position = calculateBenchPosition(n);
			if (n > 0 && position.pos.y - gridCellHeight*0.5 < pollTitleHeight)
				break;
			positionList.add(position);
			n++;
		}
		LOGGER.i("cached " + n + " bench positions");
	}

    private ArrayList<Position> positionList;


	/**
	 * a position on the bench with its row number and index.
	 */
	public static class Position {
		public Vec2 pos;
		public int rowNumber;
		public int n;
	}



	protected float inviteButtonMarginDp = 12f;
	protected float inviteButtonSizeDp = 48f;

	protected int gridRowPositions;
	protected float gridCellWidth;
	protected float gridCellHeight;
	protected float gridCellOffsetX;
	protected float gridCellOffsetY;



	protected BenchLayoutStrategy() {
		super();
	}

		public abstract Position calculateBenchPosition (int n);

		/**
		 * @param n = index of the participant on the bench; out of range values use the last position
		 * @return the cached position on the bench.
		 */
		public Position getBenchPosition(int n) {
			if (n < 0 || n >= positionList.size())
				n = positionList.size() - 1;
			return positionList.get(n);
		}



    /**
     * Returns the last index before the first position in row maxBenchRows, or the last cached
     * index if that row is never reached. Example: with six per row and maxBenchRows 1, index 5
     * starts row 1, so the result is 4.
     */
    public int getLastBenchPositionOfRow(int maxBenchRows) {
        int n = 0;
        for (n = 0; n < positionList.size() - 1; n++) {
            Position pos = getBenchPosition(n + 1);
            if (pos.rowNumber == maxBenchRows)
                break;
        }
        return n;
    }

	/**
	 * @param n = index of the participant on the bench
	 * @param result will be filled with the position on the bench.
	 */
	public boolean getBenchPosition(int n, Vec2 result) {
		Position position = getBenchPosition(n);
		result.set(position.pos);
    return true;
	}

    public float getBenchHeight(int nParticipantsWithoutVote) {
        // The result is measured from the overlay bottom to the top edge of the chosen cell.
        int index = nParticipantsWithoutVote < 1 ? 0 : nParticipantsWithoutVote -1;
        if (index >= positionList.size())
            index = positionList.size() -1;
        Position pos = positionList.get(index);
        return PollGeometry.getInstance().getPollOverlayHeight() -
                    (pos.pos.y - gridCellHeight * 0.5f);
    }

	public abstract void initLayout();
}
