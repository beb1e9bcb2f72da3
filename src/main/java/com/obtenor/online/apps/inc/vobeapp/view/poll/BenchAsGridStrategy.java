package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

// ----------------------------------------
// -- bench layout strategy based on a grid

public class BenchAsGridStrategy extends BenchLayoutStrategy {

	protected BenchAsGridStrategy() {
		super();
	}

	public void initLayout() {

		gridRowPositions = 6;

		// one cell for the invite button and five cells for the participants
		float inviteButtonDistanceFromBorder =
				(inviteButtonMarginDp + inviteButtonSizeDp * 0.5f)
				* PollGeometry.getInstance().getDpi() / 160f;
		float width = PollGeometry.getInstance().getWidth();

		// Five gaps between six cell centres span the width minus the button inset on both sides.
		// Example: width 1080 at 480 dpi gives an inset of 108 and a cell width of 172.8.
		gridCellWidth = (width - 2 * inviteButtonDistanceFromBorder)
						/ (gridRowPositions - 1);
		gridCellHeight = gridCellWidth;
		// This equals the inset, so the columns line up with the invite button.
		gridCellOffsetX = (width - gridCellWidth * (gridRowPositions - 1))
							* 0.5f;
		gridCellOffsetY = gridCellOffsetX;
	}

	public Position calculateBenchPosition(int n) {
		Position result = new Position();
		int rowNumber = 0;
		int col = n;

		// n smaller than gridRowPositions -1
		// should be on the same row as the invite button (first row)
		if (n >= gridRowPositions - 1) {
			// Index n+1 skips the invite button cell. Example: n=5 gives row 1 and col 0, which
			// the flip turns into col 5.
			rowNumber = (n+1) / gridRowPositions;
			col = n+1 - gridRowPositions * rowNumber;
		}
		if (rowNumber % 2 == 1) { // flip columns each second row
			col = gridRowPositions -1 - col;
		}

		// note: y is flipped in relation to the rows so that last rows are on top
		float height = PollGeometry.getInstance().getPollOverlayHeight();
		result.n = n;
		result.pos = new Vec2(gridCellOffsetX + col * gridCellWidth,
							  height - (gridCellOffsetY + rowNumber * gridCellHeight)
							 );
		result.rowNumber = rowNumber;
		return result;
	}
}
