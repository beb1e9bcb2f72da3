/*
 * Singleton that owns the MultiChoiceItems for push-notification options and keeps them in step
 * with local Settings and the server. The instance is built when the class is first used, loading
 * the stored comma-separated opt-in and opt-out index strings, so Settings and the app context
 * must be ready by then. saveSettings writes both strings, then converts the pending check changes
 * into event-type names and queues an UpdateProfileSettingsTask only if a change exists.
 * loadSettingsServer rebuilds the items from server lists of event-type names and then calls
 * saveSettings. Options 8 and 9 appear only when FeatureConfig.vobeTerminate() returns true.
 */
package com.obtenor.online.apps.inc.vobeapp.view.profile.settings;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Settings.SettingName;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.ProfileSetting;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateProfileSettingsTask;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushNotificationSettingsManager {
	private static final PushNotificationSettingsManager INSTANCE = new PushNotificationSettingsManager();
	private final MultiChoiceItems pnItems;

	private PushNotificationSettingsManager() {
		pnItems = new MultiChoiceItems();
	    loadSettingsClient();
	}

	public static PushNotificationSettingsManager getInstance() {
		return INSTANCE;
	}

	public void saveSettings() {
		// Both strings are written inside DbUtils.doInTransaction. Every item is listed as either
		// opted in or opted out.
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				Settings.getInstance()
						.save(SettingName.PUSH_NOTIFICATIONS_OPT_IN,
								pnItems.getCheckedIdsJoined());
				Settings.getInstance()
						.save(SettingName.PUSH_NOTIFICATIONS_OPT_OUT,
								pnItems.getUnCheckedIdsJoined());
			}
		});
		Map<String, List<String>> keyElements = new HashMap<String, List<String>>();
		Set<String> changedElements = new HashSet<String>();
		boolean changes = false;
		// Reading the pending ids also clears them, so a second call sends nothing new. The set
		// removes repeated event-type names across options.
		for (Integer id : pnItems.getLastUnCheckedIds()) {
			changes = true;
			changedElements.addAll(PushNotificationSettings.getByResourceItemIndex(id).getNotificationEventTypeNames());
		}
		// The list is copied before the shared set is cleared, so the opt-out entry keeps its
		// contents. Empty lists are still sent when only the other direction changed.
		keyElements.put("optOutPnTypes", new ArrayList<String>(changedElements));
		changedElements.clear();
		for (Integer id : pnItems.getLastCheckedIds()) {
			changes = true;
			changedElements.addAll(PushNotificationSettings.getByResourceItemIndex(id).getNotificationEventTypeNames());
		}	
		keyElements.put("optInPnTypes", new ArrayList<String>(changedElements));
		if (changes) {
			TaskQueueManager.getInstance().addToQueue(new UpdateProfileSettingsTask(BubblesApp.getContext(), keyElements));
		}
		
	}

	private void loadSettingsClient() {
		String optOutIdsString = Settings.getInstance().getValue(
				SettingName.PUSH_NOTIFICATIONS_OPT_OUT);
		List<String> optOutIds = new ArrayList<String>();
		// A missing value counts as empty, and TextUtils.split returns no entries for an empty
		// string.
		if (optOutIdsString == null) {
			optOutIdsString = "";
		}
		Collections.addAll(optOutIds, TextUtils.split(optOutIdsString, ","));

		String optInIdsString = Settings.getInstance().getValue(
				SettingName.PUSH_NOTIFICATIONS_OPT_IN);
		List<String> optInIds = new ArrayList<String>();
		if (optInIdsString == null) {
			optInIdsString = "";
		}
		Collections.addAll(optInIds, TextUtils.split(optInIdsString, ","));

		String[] pushNotificationOptions = BubblesApp.getContext()
				.getResources().getStringArray(
						R.array.push_notification_options);
		String[] pushNotificationOptionDescriptions = BubblesApp.getContext()
				.getResources().getStringArray(
						R.array.push_notification_option_descriptions);
		for (PushNotificationSettings setting : PushNotificationSettings
				.values()) {
			int index = setting.getResourceItemIndex();
			// Example: opt-out "2,5" leaves options 2 and 5 unchecked. An index found in neither
			// list takes the option's default. An index found in both lists ends up checked.
			boolean unChecked = optOutIds.contains(Integer.toString(index));
			boolean checked = optInIds.contains(Integer.toString(index));
			if (!unChecked && !checked) {
				checked = setting.getInitialSetting();
			}
			// The index is used directly as a position in the resource arrays, so those arrays
			// must follow the enum's index order.
			if (FeatureConfig.vobeTerminate() || ( index != 8 && index != 9)) {
				pnItems.addItem(index, pushNotificationOptions[index],
						pushNotificationOptionDescriptions[index], checked);
			}
		}
	}
	
	public MultiChoiceItems getMultiChoiceItems() {
		return pnItems;
	}
	
	public void loadSettingsServer(List<ProfileSetting> settings) {
		List<NotificationEventType> optOutNotificationEventTypes = new ArrayList<>();
		List<NotificationEventType> optInNotificationEventTypes = new ArrayList<>();
		for (ProfileSetting setting : settings) {
			if ("optOutPnTypes".equals(setting.getName())) {
				for (String optOutNotificationEventTypeName : setting.getMultivalue()) {
					optOutNotificationEventTypes.add(NotificationEventType.getByTypeName(optOutNotificationEventTypeName));
				}
			}
			if ("optInPnTypes".equals(setting.getName())) {
				for (String optInNotificationEventTypeName : setting.getMultivalue()) {
					optInNotificationEventTypes.add(NotificationEventType.getByTypeName(optInNotificationEventTypeName));
				}
			}
		}
	
		
		String[] pushNotificationOptions = BubblesApp.getContext()
				.getResources().getStringArray(
						R.array.push_notification_options);
		String[] pushNotificationOptionDescriptions = BubblesApp.getContext()
				.getResources().getStringArray(
						R.array.push_notification_option_descriptions);
		for (PushNotificationSettings setting : PushNotificationSettings
				.values()) {
			int index = setting.getResourceItemIndex();
			// An option counts as opted out or in only when all of its event types are listed.
			// INVITE, for example, needs both INVITE and INVITE_REMINDER.
			boolean unChecked = optOutNotificationEventTypes.containsAll(setting.getNotificationEventTypes());
			boolean checked = optInNotificationEventTypes.containsAll(setting.getNotificationEventTypes());
			if (!unChecked && !checked) {
				checked = setting.getInitialSetting();
			}
			if (FeatureConfig.vobeTerminate() || (index != 8 && index != 9)) {
				// Replaces the item with the same id. The pending-change sets are left as they
				// were, so the saveSettings call below queues a server update only if local
				// changes were already pending.
				pnItems.addItem(index, pushNotificationOptions[index], 
						pushNotificationOptionDescriptions[index], checked);
			}
		}
		// Stores the state that came from the server as local opt-in and opt-out strings.
		saveSettings();
	}

}
