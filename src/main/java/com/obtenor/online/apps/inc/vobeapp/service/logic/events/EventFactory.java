/*
 * Builds EventBean objects, each a resource-key name plus ordered string parameters, and turns a
 * poll record's stored JSON back into one. The instance methods pick a "sb_" or "you_" variant by
 * comparing a uid with the current user's uid; the static ones do not need it. Display names come
 * from Cache where possible, falling back to a supplied name or "?". EventFormatter looks up
 * "event_" plus the name and fills the parameters into placeholders by position, so parameter
 * order is part of each event's contract.
 */
package com.obtenor.online.apps.inc.vobeapp.service.logic.events;

import android.text.TextUtils;

import com.owlike.genson.Genson;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.MapperUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Objects;

import java.util.Date;

public class EventFactory {
	
	private static final Logger LOGGER = Logger.getLogger(EventFactory.class);
	
	private static final Genson GENSON = MapperUtils.getGenson();
	
	/**
	 * Read once from Settings in the constructor, so a factory built before the uid changes keeps
	 * comparing against the old value.
	 */
	private String currentUserUid;
	
	public static String serializeEvent(EventBean aEvent) {
		return GENSON.serialize(aEvent);
	}
	
	/**
	 * Any failure, such as a null record or JSON that cannot be parsed, is logged and turns into
	 * null, so callers must check the result.
	 */
	public static EventBean parseEvent(PollRecord aPoll) {
		String lasteventJson;
		Date lasteventTime;
		try {
			lasteventJson = aPoll.getLasteventdesc();
			lasteventTime = aPoll.getLastevent();
			
			// deserialize
			EventBean event = GENSON.deserialize(lasteventJson, EventBean.class);
			// set time
			event.setTime(lasteventTime);
			
			return event;
		} catch (Exception e) {
			LOGGER.e("could not parse event from JSON string", e);
			return null;
		}
	}

	public EventFactory() {
		currentUserUid = Settings.getInstance().getUid();
	}

	private boolean isSomebodyElse(String aUsername) {
		// don't trim here!!!
		return !currentUserUid.equals(aUsername);
	}
	
	/**
	 * Example vobes get their own key, which EventFormatter also exempts from the timestamp
	 * prefix.
	 */
	public EventBean createEvent_NewPoll(Date aTimeOfEvent, boolean aIsExampleVobe) {
		return new EventBean(aIsExampleVobe ? "new_example_poll" : "new_poll", aTimeOfEvent);
	}
	
	/**
	 * The passed value is used as the Cache key; when no user is cached the single parameter is
	 * "?".
	 */
	public static EventBean createEvent_NewNearbyVobe(Date aTimeOfEvent, String aNameOfPollCreator) {
		UserRecord user = Cache.getInstance().getUser(aNameOfPollCreator);
		String name = user != null ? user.getName() : "?";
		return new EventBean("new_nearby_vobe", aTimeOfEvent,
			name /* poll creator */);
	}

	public static EventBean createEvent_WaitingForConfirmation(Date aTimeOfEvent, String aNameOfPollCreator) {
		UserRecord user = Cache.getInstance().getUser(aNameOfPollCreator);
		String name = user != null ? user.getName() : "?";
		return new EventBean("waiting_for_confirmation", aTimeOfEvent,
			name /* poll creator */);
	}
	
	/**
	 * Creates a message like "John invited you, created by Moira". The name of the poll creator is only added if it is
	 * different from the name of the inviter.
	 */
	public static EventBean createEvent_YouWereInvited(Date aTimeOfEvent, String aUidOfInviter, String aNameOfInviter, 
			String aUidOfPollCreator) {
		// A cached inviter name wins over the supplied one.
		UserRecord user = Cache.getInstance().getUser(aUidOfInviter);
		String inviter = user != null ? user.getName() : aNameOfInviter;
		
		// Example: inviter uid A and creator uid B cached as Moira give you_were_invited_w_creator
		// with [inviter, Moira]; if B is not cached, or the uids match, it falls through to
		// you_were_invited with only the inviter.
		if (!Objects.equals(aUidOfInviter, aUidOfPollCreator)) {
			user = Cache.getInstance().getUser(aUidOfPollCreator);
			if (user != null) {
				String name = user.getName();
				return new EventBean("you_were_invited_w_creator", aTimeOfEvent, inviter /* inviter */,
					name /* poll creator  */);
			}
		}
		
		return new EventBean("you_were_invited", aTimeOfEvent, inviter /* inviter */);
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both yield the untitled key with no
	 * parameters.
	 */
	public EventBean createEvent_NewBubble(Date aTimeOfEvent, String aChatTitle) {
		if (TextUtils.isEmpty(aChatTitle))
			return new EventBean("new_bubble_without_title", aTimeOfEvent);
		
		return new EventBean("new_bubble", aTimeOfEvent,
			aChatTitle /* bubble title */);
	}
	
	public EventBean createEvent_Invited(Date aTimeOfEvent, String aUsernameOfParticipant,
			String aDisplayNameOfParticipant, String aDisplayNameOfOtherUser) {
		// For another participant the cached name replaces the supplied display name when
		// available; for the current user only the invitee is passed, as the one parameter.
		if (isSomebodyElse(aUsernameOfParticipant)) {
			UserRecord user = Cache.getInstance().getUser(aUsernameOfParticipant);
			if (user != null) {
				aDisplayNameOfParticipant = user.getName();
			}
			
			return new EventBean("sb_invited", aTimeOfEvent,
				aDisplayNameOfParticipant /* inviter */, aDisplayNameOfOtherUser /* invitee */);
		} else {
			return new EventBean("you_invited", aTimeOfEvent,
				aDisplayNameOfOtherUser /* invitee */);
		}
	}

	public EventBean createEvent_Joined(Date aTimeOfEvent, String aParticipant, String aDisplayNameOfParticipant) {
		if (isSomebodyElse(aParticipant)) {
			return new EventBean("sb_joined", aTimeOfEvent,
				aDisplayNameOfParticipant /* user */);
		} else {
			return new EventBean("you_joined", aTimeOfEvent);
		}
	}
	
	public EventBean createEvent_LeftVobe(Date aTimeOfEvent, String aParticipant, String aDisplayNameOfParticipant) {
		if (isSomebodyElse(aParticipant)) {
			return new EventBean("sb_left_vobe", aTimeOfEvent,
				aDisplayNameOfParticipant /* user */);
		} else {
			return new EventBean("you_left_vobe", aTimeOfEvent);
		}
	}
	
	public EventBean createEvent_Voted(Date aTimeOfEvent, String aVoterUsername, String aVoterDisplayName,
			String aTitleOfBubble) {
		// Two tests give four keys: who acted (another user or the current one) and whether the
		// title is empty; the title stays in the parameter list even for the untitled keys,
		// keeping positions equal within each branch.
		if (isSomebodyElse(aVoterUsername)) {
			if (TextUtils.isEmpty(aTitleOfBubble))
				return new EventBean("sb_voted_without_title", aTimeOfEvent,
					aVoterDisplayName /* user */, aTitleOfBubble /* bubble title */);
			else
				return new EventBean("sb_voted", aTimeOfEvent,
					aVoterDisplayName /* user */, aTitleOfBubble /* bubble title */);
		} else {
			if (TextUtils.isEmpty(aTitleOfBubble))
				return new EventBean("you_voted_without_title", aTimeOfEvent,
					aTitleOfBubble /* bubble title */);
			else
				return new EventBean("you_voted", aTimeOfEvent,
					aTitleOfBubble /* bubble title */);
		}
	}
	
	/**
	 * Only another user's uid is resolved through Cache; the current user's variant carries just
	 * the title.
	 */
	public EventBean createEvent_Pinned(Date aTimeOfEvent, String aPinnedByUid, String aaTitleOfBubble) {
		if (isSomebodyElse(aPinnedByUid)) {
			UserRecord user = Cache.getInstance().getUser(aPinnedByUid);
			return new EventBean("sb_pinned", aTimeOfEvent,
				user != null ? user.getName() : "?" /* user */, aaTitleOfBubble /* bubble title */);
		} else {
			return new EventBean("you_pinned", aTimeOfEvent,
				aaTitleOfBubble /* bubble title */);
		}
	}
	
	public EventBean createEvent_GroupMsg(Date aTimeOfEvent, String aSenderId, String aTitleOfBubble) {
		if (isSomebodyElse(aSenderId)) {
			UserRecord user = Cache.getInstance().getUser(aSenderId);
			return new EventBean("sb_group_msg", aTimeOfEvent,
				user != null ? user.getName() : "?" /* user */, aTitleOfBubble /* bubble title */);
		} else {
			return new EventBean("you_group_msg", aTimeOfEvent,
				aTitleOfBubble /* bubble title */);
		}
	}
	
	/**
	 * In both branches the first parameter is the other party: the sender's name when someone else
	 * wrote, the receiver's name when the current user sent it.
	 */
	public EventBean createEvent_OneOnOneMsg(Date aTimeOfEvent, String aSenderId, String aReceiverId,
			String aTitleOfBubble) {
		if (isSomebodyElse(aSenderId)) {
			UserRecord user = Cache.getInstance().getUser(aSenderId);
			return new EventBean("sb_one_on_one_msg", aTimeOfEvent,
				user != null ? user.getName() : "?" /* user */, aTitleOfBubble /* bubble title */);
		} else {
			UserRecord user = Cache.getInstance().getUser(aReceiverId);
			return new EventBean("you_one_on_one_msg", aTimeOfEvent,
				user != null ? user.getName() : "?" /* user */, aTitleOfBubble /* bubble title */);
		}
	}

}
