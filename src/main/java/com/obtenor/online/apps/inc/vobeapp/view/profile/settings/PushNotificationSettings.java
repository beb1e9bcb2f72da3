/*
 * Lists each user-facing push-notification option with the notification event types it controls
 * and its default state. resourceItemIndex is also the option's position in the name and
 * description arrays, its item id in MultiChoiceItems, and the number stored in the opt-in and
 * opt-out strings. The indices run 0 to 10 with no repeats, and every default is on.
 */
package com.obtenor.online.apps.inc.vobeapp.view.profile.settings;

import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum PushNotificationSettings {
	/**
	 * Some options cover several event types. For example, INVITE also covers invite reminders and
	 * DEADLINE_INFOS covers four deadline events.
	 */
	CHAT(0,new NotificationEventType[] { NotificationEventType.CHAT }, true),
	INVITE(1, new NotificationEventType[] { NotificationEventType.INVITE,
			NotificationEventType.INVITE_REMINDER }, true),
	PIN(2, new NotificationEventType[] { NotificationEventType.PIN }, true),
	VOTE(3, new NotificationEventType[] { NotificationEventType.VOTE }, true),
	BUBBLE(4, new NotificationEventType[] { NotificationEventType.BUBBLE }, true),
	INVITATION_ACCEPTED(5, new NotificationEventType[] { NotificationEventType.INVITATION_ACCEPTED }, true),
	NEW_CONTACT(6, new NotificationEventType[] { NotificationEventType.CONTACT_REGISTERED }, true),
	VOBEMELINK_ACCEPTED(7, new NotificationEventType[] { NotificationEventType.CONTACT_ADDED }, true),
	VOBE_BREAKING_NEWS(8, new NotificationEventType[] { NotificationEventType.MPN, NotificationEventType.USER_LIFE_CYCLE }, true),
	DEADLINE_INFOS(9, new NotificationEventType[] { NotificationEventType.DEADLINE_STARTED, NotificationEventType.DEADLINE_CANCELLED, NotificationEventType.DEADLINE_EXPIRES, NotificationEventType.DEADLINE_EXPIRED}, true),
	VOBE_DECIDED(10, new NotificationEventType[] { NotificationEventType.VOBE_DECIDED, NotificationEventType.VOBE_RESUMED}, true);
	
	private final int resourceItemIndex;
	private final NotificationEventType[] notificationEventTypes;
	private final boolean initialSetting;

	private PushNotificationSettings(int resourceItemIndex, NotificationEventType[] notificationEventTypes, boolean initialSetting) {
		this.resourceItemIndex = resourceItemIndex;
		this.notificationEventTypes = notificationEventTypes;
		this.initialSetting = initialSetting;
	}

	public Collection<NotificationEventType> getNotificationEventTypes() {
		// A fixed-size list view over the enum's array, so callers cannot add or remove entries.
		return Arrays.asList(notificationEventTypes);
	}

	/**
	 * Maps each covered type to its getType name. INVITE, for example, yields two names.
	 */
	public List<String> getNotificationEventTypeNames() {
		List<String> result = new ArrayList<String>();
		for (NotificationEventType net : getNotificationEventTypes()) {
			result.add(net.getType());
		}
		return result;
	}

	public int getResourceItemIndex() {
		return resourceItemIndex;
	}

	public boolean getInitialSetting() {
		return initialSetting;
	}

	/**
	 * Linear scan over all constants; returns null for an index that no option uses.
	 */
	public static PushNotificationSettings getByResourceItemIndex(int index) {
		for (PushNotificationSettings settings : values()) {
			if (settings.getResourceItemIndex() == index) {
				return settings;
			}
		}
		return null;
	}

}
