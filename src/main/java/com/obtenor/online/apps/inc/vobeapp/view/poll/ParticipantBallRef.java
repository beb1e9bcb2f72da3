/*
 * Pairs a participant's record with its view state; getBall returns that same state object, so
 * changes made through the ball show in getState.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;

public class ParticipantBallRef implements BallRef {
	private final ParticipantRecord record;
	private final ParticipantState	state;

	public ParticipantBallRef(ParticipantRecord record, ParticipantState state) {
		this.record = record;
		this.state = state;
	}

	public ParticipantRecord getRecord() {
		return record;
	}

	public ParticipantState getState() {
		return state;
	}

	@Override
	public Ball getBall() {
		return state;
	}
}
