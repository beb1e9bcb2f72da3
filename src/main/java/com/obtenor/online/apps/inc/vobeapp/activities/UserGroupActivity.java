/*
 * Creates or edits a user group. A "gid" extra loads an existing group from UserGroupCache and
 * shows a button that starts a new vobe for its members. Without it, the screen works in create
 * mode. The UserGroupFragment captured in onAttachFragment supplies the member uids and the group
 * name. Saving writes the member and group records in one DB transaction and then closes the
 * screen.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.UserGroupFragment;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupMemberRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UserGroupActivity extends BaseActivity {

	/**
	 * Stays null when the gid extra is missing or the cache returns null. setContentView(View) and
	 * the save handler treat null as create mode.
	 */
	private UserGroupRecord userGroupRecord;
	/**
	 * Set only through onAttachFragment. All three click handlers read member uids or the name
	 * from it.
	 */
	private UserGroupFragment userGroupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gid = getIntent().getStringExtra("gid");
        if (gid != null)
        	userGroupRecord = UserGroupCache.getInstance().getUserGroup(gid);
        setContentView(R.layout.activity_user_group);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

		final TextView createUserGroupButton = ViewUtils.findViewById(view, R.id.user_group_create_button);
		final View     newVobeButton = ViewUtils.findViewById(view, R.id.user_group_new_vobe_button);
		
		// Existing group: the create button is hidden and the new-vobe button is shown. Its
		// listeners pass the fragment's current member uids.
		if (userGroupRecord != null) {
			createUserGroupButton.setVisibility(View.GONE);
			newVobeButton.setVisibility(View.VISIBLE);

			newVobeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoogleAnalytics.trackButtonPress("new_vobe");
					CreateVobeActivity.startActivity(UserGroupActivity.this, userGroupFragment.getMemberUids());
				}
			});
			newVobeButton.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					GoogleAnalytics.trackLongButtonPress("new_vobe");
					// A long press starts a quick vobe with the same member list that a normal tap
					// passes to CreateVobeActivity.
					PollUtils.startNewQuickVobe((Context) UserGroupActivity.this, (Collection<String>) userGroupFragment.getMemberUids());
					return true;
				}
			});

		}
		else {
			newVobeButton.setVisibility(View.GONE);
		}

		createUserGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member records and the group record are written inside one transaction.
				DbUtils.doInTransaction(new Runnable() {
					@Override
					public void run() {
						List<String> u = userGroupFragment.getMemberUids();
						// Create mode gets a fresh global id and saves one member record per uid
						// in the list, so a uid listed twice yields two records.
						if (userGroupRecord == null) {
							// creating new user group
							userGroupRecord = new UserGroupRecord();
							userGroupRecord.setGid(IdUtils.generateGlobalID());
						
							for(String uid : u) {
						
								UserGroupMemberRecord m = new UserGroupMemberRecord();
								m.setGid(userGroupRecord.getGid());
								m.setUid(uid);
								m.save();
							}
						}
						else {
							userGroupRecord = userGroupRecord.clone();
							// updating existing user group
							Collection<UserGroupMemberRecord> members = UserGroupCache.getInstance().getAllMembersOfGroup(userGroupRecord.getGid());
							// Deletes each stored member whose uid is no longer in the fragment's
							// list.
							for(UserGroupMemberRecord m: members) {
								if (!u.contains(m.getUid())) {
									m.delete();
								}
							}
						}
						// The name and the save apply to both the new and the existing record.
						userGroupRecord.setName(userGroupFragment.getGroupName());
						userGroupRecord.save();
					}
				});
				// Runs after doInTransaction returns, so the screen closes once the save has run.
				finish();

			}
		});

    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
    	super.onAttachFragment(fragment);
    	if (fragment instanceof UserGroupFragment) {
    		userGroupFragment = (UserGroupFragment)fragment;
    	}
    }
    
    
    public static void startActivity(Activity a, Set<String> participants) {
		Intent intent = new Intent(a, UserGroupActivity.class);
		// Copies the Set into an ArrayList because putStringArrayListExtra needs that type. The
		// order follows the set's iteration order.
		ArrayList<String> p = new ArrayList<String> (participants.size());
		p.addAll(participants);
		intent.putStringArrayListExtra("member_uids", p);
		a.startActivity(intent);
		a.overridePendingTransition(R.anim.slide_in_from_bottom_pulllike, R.anim.do_nothing);
    }

    public static void startActivityForGid(Activity a, String gid) {
		Intent intent = new Intent(a, UserGroupActivity.class);
		intent.putExtra("gid", gid);
		a.startActivity(intent);
		a.overridePendingTransition(R.anim.slide_in_from_bottom_pulllike, R.anim.do_nothing);
    }
}
