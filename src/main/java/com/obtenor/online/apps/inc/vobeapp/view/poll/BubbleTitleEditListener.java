package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/** 
 * Performs live updates of the new title text to the underlying model's 
 * polls PollState
 * 
 */
public class BubbleTitleEditListener implements TextWatcher, TextView.OnEditorActionListener {

	private static final Logger LOGGER = Logger.getLogger(BubbleTitleEditListener.class);
	
	private PollActivity pollActivity;
	
	public BubbleTitleEditListener(PollActivity pollActivity) {
		this.pollActivity = pollActivity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// no op
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// no op
	}

	@Override
	public void afterTextChanged(Editable s) {
		/* live update of the title of the bubble */
		if (pollActivity.getMode() == PollActivity.Mode.NEW_BUBBLE) {
			PollRecord poll = pollActivity.getAccessiblePoll(true);
			// When no accessible poll is returned, the text change is simply dropped.
			if (poll != null) {
				PollState pollState = poll.getState();
				pollState.setNewBubbleTitle(s.toString().trim()); // note: newline chars are allowed in the new title temporarily during editing
			}
		}
		
	}

	
	/**
	 * Finishes the new bubble on the done action or the enter key.
	 */
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consume = false;
		
		switch (actionId) {
		// The Done action is always consumed, whatever the event.
		case EditorInfo.IME_ACTION_DONE:
			consume = true;
			break;
		default:
			// For other actions only an Enter key-down counts. A null event never counts, and the
			// key-up is left to the view.
			if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				consume = true;
			}
			break;
		}
		
		if (consume) {
			if (pollActivity.getMode() == PollActivity.Mode.NEW_BUBBLE) {
				pollActivity.finishNewBubble(true);
			}
		}

		// Done or Enter is reported as consumed even when the mode is not NEW_BUBBLE and nothing
		// is finished.
		return consume; 
	}
	
}
