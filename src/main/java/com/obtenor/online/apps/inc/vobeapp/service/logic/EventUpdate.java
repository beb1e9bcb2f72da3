package com.obtenor.online.apps.inc.vobeapp.service.logic;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.service.ActivityManager;
import com.obtenor.online.apps.inc.vobeapp.service.GcmIntentService;
import com.obtenor.online.apps.inc.vobeapp.service.SendMessageItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.Bubble;
import com.obtenor.online.apps.inc.vobeapp.service.json.FeedItem;
import com.obtenor.online.apps.inc.vobeapp.service.json.Note;
import com.obtenor.online.apps.inc.vobeapp.service.json.Participant;
import com.obtenor.online.apps.inc.vobeapp.service.json.Poll;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventBean;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventUpdate {

    private static final Logger LOGGER = Logger.getLogger(EventUpdate.class);

    private Date previousLastUpdate;
	private String currentUserUid;
	private EventFactory eventFactory;
    private Cache cache;

    private Set<String> pidsWithUpdatedNewsCounter;

    private Set<String> uidsWithUpdatedNewsCounter;

    private List<Intent> broadcastList;
	
	public EventUpdate() {
		this(null);
	}
	
	public EventUpdate(Date previousLastUpdate) {
        this.previousLastUpdate = previousLastUpdate;
		cache = Cache.getInstance();
		currentUserUid = Settings.getInstance().getUid();
		eventFactory = new EventFactory();
        broadcastList = new ArrayList<Intent>();
        pidsWithUpdatedNewsCounter = new HashSet<String>();
        uidsWithUpdatedNewsCounter = new HashSet<String>();
	}
	
	public void integrateEventInfos(List<Poll> pollUpdates, List<FeedItem> feedItemUpdates, Set<String> deletedPolls) {

		final Map<String, LocalPollInfo> localPollInfoMap = collectEventInfos(pollUpdates, feedItemUpdates, deletedPolls);

		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				saveLocalPollInfos(localPollInfoMap);
			}
		});
	}

    public void integratePollDeletions(Set<String> deletedPolls) {
        if (deletedPolls != null) {
            for (String pid : deletedPolls) {
                resetCounterForPoll(pid, CounterType.GROUP_CHAT);
                resetCounterForPoll(pid, CounterType.NON_CHAT);
                resetCounterForPoll(pid, CounterType.ONE_ON_ONE_CHAT);
            }
        }
    }

	public void integrateMessageSentByCurrentUser(final SendMessageItem commandItem, Date fed) {
        LocalPollInfo info = null;
        String context = (String) commandItem.getParameter("context");
        String pid = (String) commandItem.getParameter("pid");
        if (context != null) {

            info = createLocalPollInfo(context);

            // TODO ChatActivity: check if we really need to update the DB here!!

            if (isLaterEvent(info, fed)) {
                String uid = (String) commandItem.getParameter("uid");
                String msg = (String) commandItem.getParameter("msg");
                info.lastevent = eventFactory.createEvent_OneOnOneMsg(fed, currentUserUid, uid, msg);
            } else {
                info = null;
            }

        } else if (pid != null) {

            info = createLocalPollInfo(pid);

            // TODO ChatActivity: check if we really need to update the DB here!!

            if (isLaterEvent(info, fed)) {
                String msg = (String) commandItem.getParameter("msg");
                info.lastevent = eventFactory.createEvent_GroupMsg(fed, currentUserUid, msg);
            } else {
                info = null;
            }
        }
        if (info != null) {
            final String recordPid = info.pid;
            final EventBean lastEvent = info.lastevent;
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    PollRecord pollRecord = cache.getPollForUpdate(recordPid);
                    pollRecord.setLasteventdesc(EventFactory.serializeEvent(lastEvent));
                    pollRecord.setLastevent(lastEvent.getTime());
                    cache.savePoll(pollRecord);
                }
            });
        }
    }

    public void resetCountersForChatPartner(final String uid) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                List<CounterRecord> counters = cache.getCountersOfUserForUpdate(uid);
                for (CounterRecord counter : counters) {
                    if (counter.getType() == CounterType.ONE_ON_ONE_CHAT.getDbValue()) {
                        pidsWithUpdatedNewsCounter.add(counter.getPid());
                        uidsWithUpdatedNewsCounter.add(counter.getUid());
                    }
                    cache.deleteCounter(counter);
                }
            }
		});
        onUpdatedCounters();
	}

	public void resetCounterForPoll(final String pid, final CounterType counterType) {
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				CounterRecord counter = cache.getCounterForUpdate(pid, counterType.getDbValue(), null);
				if (counter != null) {
                    pidsWithUpdatedNewsCounter.add(pid);
                    if (counter.getUid() != null) {
                        uidsWithUpdatedNewsCounter.add(counter.getUid());
                    }
					cache.deleteCounter(counter);
				}
			}
		});
        onUpdatedCounters();
    }

	public void onUpdatedCounters() {

        int n = pidsWithUpdatedNewsCounter.size();
        if (n > 0) {
            GlobalState.getInstance().updateCountOfPollsWithNews();
            String[] pids = pidsWithUpdatedNewsCounter.toArray(new String[n]);
            broadcastList.add(Task.createLocalBroadcast("news_counters_updated").putExtra("pids", pids));
        }

        if (!uidsWithUpdatedNewsCounter.isEmpty()) {
            for (String uid : uidsWithUpdatedNewsCounter) {
                List<ParticipantRecord> participantRecords = Cache.getInstance().getParticipantsByUid(uid);
                if (!participantRecords.isEmpty()) {
                    boolean isChatMsgAvailable = false;

                    List<CounterRecord> counters = Cache.getInstance().getCountersOfUser(uid);
                    for (CounterRecord counter : counters) {
                        if (counter.getType() == CounterType.ONE_ON_ONE_CHAT.getDbValue() && counter.getCount() > 0) {
                            isChatMsgAvailable = true;
                        }
                    }
                    for (ParticipantRecord participantRecord : participantRecords) {
                        ParticipantState state = participantRecord.getState();
                        if (state != null) {
                            state.setChatMsgAvailable(isChatMsgAvailable);
                        }
                    }

                }
            }
        }
    }

    public List<Intent> getBroadcastList() {
        return broadcastList;
    }

    public void sendBroadcasts() {
        if (!broadcastList.isEmpty()) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BubblesApp.getContext());
            for (Intent broadcast : broadcastList) {
                manager.sendBroadcast(broadcast);
            }
            broadcastList.clear();
        }
    }

	public static class LocalPollInfo {
		public boolean isNewPoll;
		public boolean isWaitingForConfirmation;
		public String pid;
		public EventBean lastevent;
		public Date oldLasteventTime;
		public LocalCounterInfo nonChatCounter;
		public LocalCounterInfo groupChatCounter;
		public Map<String, LocalCounterInfo> oneOnOneChatCounters = new HashMap<String, LocalCounterInfo>();

		public LocalCounterInfo getCounterInfo(CounterType counterType, String actorUid) {
			LocalCounterInfo counterInfo = null;
			switch (counterType) {
				case NON_CHAT: counterInfo = nonChatCounter; break;
				case GROUP_CHAT: counterInfo = groupChatCounter; break;
				case ONE_ON_ONE_CHAT: counterInfo = oneOnOneChatCounters.get(actorUid); break;
			}
			return counterInfo;
		}
	}
	
	private static class LocalCounterInfo {
		public int count;
		public Date lastevent;
		public Date oldLastEventTime;
	}
	
    private void saveLocalPollInfos(Map<String, LocalPollInfo> localPollInfoMap) {

        ActivityManager activityManager = ActivityManager.getInstance();

        for (String pid : localPollInfoMap.keySet()) {

			LocalPollInfo info = localPollInfoMap.get(pid);

			PollRecord pollRecord = cache.getPollForUpdate(pid);
			pollRecord.setLasteventdesc(EventFactory.serializeEvent(info.lastevent));
			pollRecord.setLastevent(info.lastevent.getTime());
			cache.savePoll(pollRecord);

            boolean newsCounterIncremented = false;

			if (!activityManager.isPollVisible(pid)) {
				newsCounterIncremented |= updateCounter(pid, CounterType.NON_CHAT, info.nonChatCounter, null);
			}
			if (!activityManager.isGroupChatVisible(pid)) {
				newsCounterIncremented |= updateCounter(pid, CounterType.GROUP_CHAT, info.groupChatCounter, null);
			}

            for (String uid : info.oneOnOneChatCounters.keySet()) {
                if (!activityManager.isOneOnOneChatVisible(uid)) {
                    boolean oneOnOneChatCounterIncremented = updateCounter(pid, CounterType.ONE_ON_ONE_CHAT, info.oneOnOneChatCounters.get(uid), uid);
                    newsCounterIncremented |= oneOnOneChatCounterIncremented;
                    if (oneOnOneChatCounterIncremented) {
                        uidsWithUpdatedNewsCounter.add(uid);
                    }
                }
            }

            if (newsCounterIncremented) {
                pidsWithUpdatedNewsCounter.add(pid);
            }
		}
    }

	private Map<String, LocalPollInfo> collectEventInfos(List<Poll> pollUpdates, List<FeedItem> feedItemUpdates, Set<String> deletedPolls) {

		Map<String, LocalPollInfo> localPollInfoMap = new HashMap<String, LocalPollInfo>();

		if (pollUpdates != null) {

			for (Poll poll : pollUpdates) {

				if (!deletedPolls.contains(poll.getPid())) {

                    LocalPollInfo info = getLocalPollInfo(localPollInfoMap, poll);

                    if (info.isWaitingForConfirmation) { // TODO LastEvent: implement
                    }

                    if (poll.getBubbles() != null) {
                        for (Bubble bubble : poll.getBubbles()) {
                            if (bubble.getDeletetime() == null) {
                                if (wasEventUnknown(bubble.getCreated())) {
                                    ParticipantRecord creatorParticipant = cache.getParticipant(poll.getPid(), bubble.getCreatoraid());
                                    if (creatorParticipant != null) {
                                        integrateNewEvent(info, bubble.getCreated(), CounterType.NON_CHAT, creatorParticipant.getUid());
                                    }
                                    if (isLaterEvent(info, bubble.getCreated())) {
                                        if (!info.isNewPoll) {
                                            info.lastevent = eventFactory.createEvent_NewBubble(bubble.getCreated(), bubble.getTitle());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (poll.getParticipants() != null) {
                        for (Participant participant : poll.getParticipants()) {
                            if (participant.getDeletetime() != null && !poll.isTerminated()) {
                                if (wasEventUnknown(participant.getDeletetime())) {
                                    if (isLaterEvent(info, participant.getDeletetime())) {
                                        if (!info.isNewPoll) {
                                            info.lastevent = eventFactory.createEvent_LeftVobe(participant.getDeletetime(), participant.getUid(), participant.getName());
                                        }
                                    }
                                }
                            } else {
                                if (wasEventUnknown(participant.getInvitationtime())) {
                                    ParticipantRecord inviterParticipant = cache.getParticipant(poll.getPid(), participant.getInviteraid());

                                    if (inviterParticipant != null) {
                                        integrateNewEvent(info, participant.getInvitationtime(), CounterType.NON_CHAT, inviterParticipant.getUid());
                                        if (currentUserUid.equals(participant.getUid())) {
                                            if (isLaterEvent(info, participant.getInvitationtime())) {
                                                info.lastevent = EventFactory.createEvent_YouWereInvited(participant.getInvitationtime(), inviterParticipant.getUid(), inviterParticipant.getName(), poll.getCreatoruid());
                                            }
                                        } else {
                                            if (!info.isNewPoll && isLaterEvent(info, participant.getInvitationtime())) {
                                                info.lastevent = eventFactory.createEvent_Invited(participant.getInvitationtime(), inviterParticipant.getUid(), inviterParticipant.getName(), participant.getName());
                                            }
                                        }
                                    }
                                }
                                if (wasEventUnknown(participant.getFirstvisit())) {
                                    if (isLaterEvent(info, participant.getFirstvisit())) {
                                        if (!info.isNewPoll) {
                                            info.lastevent = eventFactory.createEvent_Joined(participant.getFirstvisit(), participant.getUid(), participant.getName());
                                        }
                                    }
                                }

                                if (participant.getVote() != null) {
                                    if (wasEventUnknown(participant.getVotetime())) {
                                        integrateNewEvent(info, participant.getVotetime(), CounterType.NON_CHAT, participant.getUid());
                                        if (isLaterEvent(info, participant.getVotetime())) {
                                            if (!info.isNewPoll) {
                                                BubbleRecord bubbleRecord = cache.getBubble(poll.getPid(), participant.getVote());
                                                if (bubbleRecord != null) {
                                                    info.lastevent = eventFactory.createEvent_Voted(participant.getVotetime(), participant.getUid(), participant.getName(), bubbleRecord.getTitle());
                                                } else {
                                                    LOGGER.e("no bubble record found for pid " + poll.getPid() + " (" + poll.getTitle() + "), vote " + participant.getVote());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (poll.getNotes() != null) {
                        for (Note note : poll.getNotes()) {
                            if (wasEventUnknown(note.getPinned())) {
                                integrateNewEvent(info, note.getPinned(), CounterType.GROUP_CHAT, note.getSender());
                                if (isLaterEvent(info, note.getPinned())) {
                                    if (!info.isNewPoll) {
                                        info.lastevent = eventFactory.createEvent_Pinned(note.getPinned(), note.getSender(), note.getMsg());
                                    }
                                }
                            }
                        }
                    }
                }

            }
		}

		if (feedItemUpdates != null) {

            final Map<String, Boolean> notifiedOnce = new HashMap<String, Boolean>();

			for (FeedItem feedItem : feedItemUpdates) {
				if ("msg".equals(feedItem.getType())) {
					if (wasEventUnknown(feedItem.getFed())) {
						if (feedItem.getContext() != null) {
							// one-on-one chat
							LocalPollInfo info = getLocalPollInfo(localPollInfoMap, feedItem.getContext());

							integrateNewEvent(info, feedItem.getFed(), CounterType.ONE_ON_ONE_CHAT, feedItem.getFrom());
							if (isLaterEvent(info, feedItem.getFed())) {
								if (!info.isNewPoll) {
									info.lastevent = eventFactory.createEvent_OneOnOneMsg(feedItem.getFed(), feedItem.getFrom(), null, feedItem.getMsg());
								}
							}
						} else if (feedItem.getPid() != null) {
							// group chat
							LocalPollInfo info = getLocalPollInfo(localPollInfoMap, feedItem.getPid());

                            integrateNewEvent(info, feedItem.getFed(), CounterType.GROUP_CHAT, feedItem.getFrom());
							if (isLaterEvent(info, feedItem.getFed())) {
								if (!info.isNewPoll) {
									info.lastevent = eventFactory.createEvent_GroupMsg(feedItem.getFed(), feedItem.getFrom(), feedItem.getMsg());
								}
							}
                        } else {
                            // chat OOO for another app user
                            final UserRecord from = Cache.getInstance().getUser(feedItem.getFrom());
                            if (from != null && !notifiedOnce.containsKey(feedItem.getFrom()) && !from.isFlags(UserRecord.FLAG_NEW_OOO_MSG)) {
                                notifiedOnce.put(feedItem.getFrom(), true);
                                notifyForOOOMsg(feedItem, from.getName(), null);

                                LOGGER.i("setting FLAG_NEW_FLAG_SEEN for uid #" + from.getUid());
                                DbUtils.doInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        UserRecord userRecord = Cache.getInstance().getUserForUpdate(from.getUid());
                                        userRecord.setFlags(UserRecord.FLAG_NEW_OOO_MSG, true);
                                        Cache.getInstance().saveUser(userRecord);
                                        LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(Task.createLocalBroadcast("user_updated").putExtra("uid", userRecord.getUid()));
                                    }
                                });
                            }
						}
					}
				}
			}

		}
		
		return localPollInfoMap;
	}

    private void notifyForOOOMsg(FeedItem feedItem, String fromName, String contextPid) {

        if (!ActivityManager.getInstance().isOneOnOneChatVisible(feedItem.getFrom())) {

            Intent targetIntent = new Intent(BubblesApp.getContext(), ChatActivity.class);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            targetIntent.putExtra("chatPartner", feedItem.getFrom());
            if (contextPid != null) {
                targetIntent.putExtra("chatContext", contextPid);
            }
            targetIntent.putExtra("event", NotificationEventType.CHAT.getType() + feedItem.getFrom());

            GcmIntentService.createNotification(BubblesApp.getContext(), BubblesApp.getContext().getResources().getString(R.string.gcm_chat, fromName), feedItem.getMsg(), targetIntent);
        }
    }

	private LocalPollInfo getLocalPollInfo(Map<String, LocalPollInfo> localPollInfoMap, Poll poll) {
		LocalPollInfo info = localPollInfoMap.get(poll.getPid());
		if (info == null) {
			info = createLocalPollInfo(poll.getPid());
			if (info.lastevent == null) {
				boolean hasFlag = poll.getFlags() != null && (poll.getFlags() & 8) != 0;
				info.lastevent = eventFactory.createEvent_NewPoll(poll.getCreated(), hasFlag);
			}
			localPollInfoMap.put(poll.getPid(), info);
		}
		return info;
	}
	
	private LocalPollInfo getLocalPollInfo(Map<String, LocalPollInfo> localPollInfoMap, String pid) {
		LocalPollInfo info = localPollInfoMap.get(pid);
		if (info == null) {
			info = createLocalPollInfo(pid);
			localPollInfoMap.put(pid, info);
		}
		return info;
	}

	private LocalPollInfo createLocalPollInfo(String pid) {

		PollRecord record = cache.getPoll(pid);
		
		LocalPollInfo info = new LocalPollInfo();
		info.pid = pid;
        info.isNewPoll = record.isNewpoll();
        info.isWaitingForConfirmation = record.isWaitingForConfirmation();
		if (record.getLasteventdesc() != null) {
			info.lastevent = EventFactory.parseEvent(record);
			info.oldLasteventTime = record.getLastevent();
		}
 
		info.nonChatCounter = new LocalCounterInfo();
		info.groupChatCounter = new LocalCounterInfo();
		info.oneOnOneChatCounters = new HashMap<String, LocalCounterInfo>();
		
		List<CounterRecord> counters = cache.getCountersOfPoll(pid);
		for (CounterRecord counterRecord : counters) {
			LocalCounterInfo counterInfo = null;
			CounterType counterType = CounterType.getByDbValue(counterRecord.getType());
			if (counterType != null) {
				switch (counterType) {
					case NON_CHAT:
						counterInfo = info.nonChatCounter;
						break;
					case GROUP_CHAT:
						counterInfo = info.groupChatCounter;
						break;
					case ONE_ON_ONE_CHAT:
						counterInfo = info.oneOnOneChatCounters.get(counterRecord.getUid());
						if (counterInfo == null) {
							counterInfo = new LocalCounterInfo();
							info.oneOnOneChatCounters.put(counterRecord.getUid(), counterInfo);
						}
						break;
				}
				if (counterInfo != null) {
					counterInfo.count = counterRecord.getCount();
					counterInfo.lastevent = counterRecord.getLastevent();
                    counterInfo.oldLastEventTime = counterRecord.getLastevent();
				}
			}
		}
		
		return info;
	}

    private boolean wasEventUnknown(Date timestamp) {
        return timestamp == null ? false : previousLastUpdate == null ? true : timestamp.after(previousLastUpdate);
    }

	private void integrateNewEvent(LocalPollInfo info, Date timestamp, CounterType counterType, String actorUid) {
		if (!currentUserUid.equals(actorUid)) {
			// if event was not done by current user
			
			LocalCounterInfo counterInfo = info.getCounterInfo(counterType, actorUid);
			
			if (counterInfo == null /* no counter of this type exists yet */ || counterInfo.lastevent == null /* no events in counter yet */ || (timestamp != null && counterInfo.lastevent.before(timestamp))) {
                if (counterInfo == null) {
                    counterInfo = new LocalCounterInfo();
                    if (counterType == CounterType.ONE_ON_ONE_CHAT) {
                        info.oneOnOneChatCounters.put(actorUid, counterInfo);
                    }
                }
				if (counterInfo != null) {
					// increment counter
					counterInfo.count++;
					counterInfo.lastevent = timestamp;
				}
			}
		}
    }
	
	private boolean isLaterEvent(LocalPollInfo info, Date timestamp) {
        return (info.lastevent == null || info.lastevent.getTime() == null) ? true : timestamp.after(info.lastevent.getTime());
	}

	private boolean updateCounter(String pid, CounterType counterType, LocalCounterInfo counterInfo, String uid) {
		boolean wasUpdated;
		if (counterInfo.lastevent != null && !counterInfo.lastevent.equals(counterInfo.oldLastEventTime)) {
			CounterRecord counter = cache.getCounterForUpdate(pid, counterType.getDbValue(), uid);
			if (counter == null) {
				counter = new CounterRecord();
				counter.setPid(pid);
				counter.setType(counterType.getDbValue());
				counter.setUid(uid);				
			}
			counter.setCount(counterInfo.count);
			counter.setLastevent(counterInfo.lastevent);
			cache.saveCounter(counter);
			wasUpdated = true;
		} else { 
			wasUpdated = false;
		} 
        return wasUpdated;
	}

}
