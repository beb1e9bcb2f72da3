/*
 * Wraps an inflated number-pad layout in a vertical LinearLayout and passes its taps to one
 * Listener. Digit keys report their value, and the delete and OK keys report their own events.
 * Every constructor runs init, which wires the keys and gathers them so setEnabled can switch them
 * together, while setOkButtonEnabled and setOkButtonInProgress change only the OK key.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obtenor.online.apps.inc.vobeapp.R;

import java.util.ArrayList;
import java.util.List;

public class NumberPadView extends LinearLayout {

	private List<View> buttons = new ArrayList<>();
	private Listener listener;
	private View okButton;

	public NumberPadView(Context context) {
		super(context);
		init(context, null);
	}

	public NumberPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NumberPadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(final Context context, AttributeSet attrs) {
		// Passing this as the root attaches the layout's children straight to this view.
		View contentView = inflate(context, R.layout.number_pad, this);

		final View deleteButton = ViewUtils.findViewById(contentView, R.id.delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read when the key is tapped, so taps before setListener are
				// ignored and the listener can be replaced later.
				if (listener != null) {
					listener.onDelete();
				}
			}
		});
		buttons.add(deleteButton);

		okButton = ViewUtils.findViewById(contentView, R.id.ok_button);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOk();
				}
			}
		});
		buttons.add(okButton);

		for (int digit = 0; digit <= 9; digit++) {
			// Copied into a final local so each click handler keeps its own digit.
			final int number = digit;
			// Digit keys are found by resource name, number_0 through number_9. A name with no
			// matching view is skipped, so a layout lacking some keys still works.
			int id = getResources().getIdentifier("number_" + digit, "id", context.getPackageName());
			View digitButton = findViewById(id);
			if (digitButton != null) {
				digitButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onNumber(number);
						}
					}
				});
				buttons.add(digitButton);
			}
		}

		setOrientation(VERTICAL);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setOkButtonEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
		// A disabled OK key is drawn at half opacity.
		okButton.setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		float alpha = enabled ? 1f : 0.5f;
		for (View view : buttons) {
			view.setEnabled(enabled);
			setAlpha(alpha);
		}
	}

	public void setOkButtonInProgress(boolean inAnswer) {
		okButton.setBackgroundResource(inAnswer ? R.drawable.ok_button_in_answer : R.drawable.ok_button_answer);
		// Only a frame animation needs starting; a plain drawable is left as set.
		if (okButton.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) okButton.getBackground()).start();
		}
	}

	public interface Listener {
		void onNumber(int digit);

		void onDelete();

		void onOk();
	}
}
