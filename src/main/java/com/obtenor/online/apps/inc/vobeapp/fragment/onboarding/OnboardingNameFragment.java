/*
 * Asks for the user's name during onboarding, saves it, and then shows the profile picture step.
 * An input filter limits typing to letters, digits, hyphens and spaces, with a letter first. A
 * text watcher enables continue only for names VobeTextUtils accepts, and both that button and the
 * keyboard's next or unspecified action go through proceed. onResume refills the field from the
 * settings and opens the keyboard; onPause hides it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class OnboardingNameFragment extends OnboardingFragment
{
	private static final Logger LOGGER = Logger.getLogger(OnboardingNameFragment.class);

	private EditText nameEditText;
	private View nameContinue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.onboarding_name, container, false);

		nameEditText = ViewUtils.findViewById(contentView, R.id.name_edit_text);
		nameEditText.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				boolean validUserName = VobeTextUtils.isValidUserName(s.toString());
				// Half opacity and no clicks mark an invalid name; the watcher fires only on
				// edits, so the starting state is set at the end of onCreateView.
				nameContinue.setAlpha(validUserName ? 1.0f : 0.5f);
				nameContinue.setClickable(validUserName);
			}
		});
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				switch (actionId)
				{
					// Enter or Next on the keyboard submits just like the continue button; proceed
					// checks validity again, so an invalid name goes nowhere.
					case EditorInfo.IME_ACTION_UNSPECIFIED:
					case EditorInfo.IME_ACTION_NEXT:
						proceed();
						return true;
					default:
						return false;
				}
			}
		});
		nameEditText.setFilters(new InputFilter[] { new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// An empty source, as with a deletion, passes. Into an empty field, the inserted
				// text must start with a letter; otherwise it may hold only letters, digits, '-'
				// and spaces. Rejected text is dropped whole, so typing "1" into an empty field
				// inserts nothing. Only the emptiness of the whole field is tested, not the
				// insertion point.
				if (!source.equals("") && // for backspace
						((dest.length() == 0) ?
								!source.toString().matches("\\p{Alpha}[\\p{Alpha}\\p{Digit}- ]*") :
								!source.toString().matches("[\\p{Alpha}\\p{Digit}- ]+")))
				{
					return "";
				}

				return source;
			}
		} });
		nameContinue = ViewUtils.findViewById(contentView, R.id.name_continue);
		nameContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoogleAnalytics.trackButtonPress("onboarding_name_continue");
				proceed();
			}
		});
		// initial state
		nameContinue.setClickable(false);
		return contentView;
	}

	private void proceed()
	{
		final String name = nameEditText.getText().toString();
		// An invalid name leaves the screen unchanged, with no message shown.
		if (VobeTextUtils.isValidUserName(name))
		{
			// Both name writes go into one transaction, each with the trimmed name.
			DbUtils.doInTransaction(new Runnable()
			{
				@Override
				public void run()
				{
					getSettings().setName(name.trim());
					Settings.getInstance().save(Settings.SettingName.NAME, name.trim());
				}
			});
			// Navigation runs after doInTransaction returns.
			show(OnboardingProfilePictureFragment.class);
		}
	}

	@Override
	public void onResume()
	{
		LOGGER.i("onResume");
		super.onResume();
		// When getSettings returns null, the field keeps its current text.
		if (getSettings() != null)
		{
			nameEditText.setText(getSettings().getName());
		}
		nameEditText.requestFocus();
		// Focus goes first so the soft keyboard opens for this field.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(nameEditText, 0);
	}

	@Override
	public void onPause()
	{
		LOGGER.i("onPause");

		// The keyboard is hidden before the pause so it does not stay open over the next screen.
		ViewUtils.hideSoftKeyboard(getActivity());
		super.onPause();
	}
}
