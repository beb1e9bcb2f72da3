/*
 * Shows one user's profile inside a UserProfileFragment. On each onResume, the "uid" extra is used
 * to load the user record through getUserUncached, and the record is handed to the fragment. Both
 * the on-screen back button and system Back first ask the fragment, which can keep the activity
 * open.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.UserProfileFragment;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class UserProfileActivity extends BaseActivity {

	private UserProfileFragment userProfileFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_profile);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		View backButton = ViewUtils.findViewById(view,
				R.id.button_user_profile_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof UserProfileFragment) {
			// Captured here so onResume and onBackPressed can reach the fragment.
			userProfileFragment = (UserProfileFragment) fragment;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		String uid = getIntent().getStringExtra("uid");
		if (uid != null) {

			Cache cache = Cache.getInstance();

			// Reloads the record on every resume, so returning to the screen shows the latest
			// data.
			userProfileFragment.setUserRecord(cache.getUserUncached(uid));
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() runs only when no fragment is attached or the fragment's
		// onBackPressed returns true. A false result keeps the activity open.
		if ((userProfileFragment == null)
				|| (userProfileFragment.onBackPressed())) {
			super.onBackPressed();
		}
	}
}
