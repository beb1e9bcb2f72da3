/*
 * Turns incoming cloud messages into status-bar notifications. onHandleIntent drops empty,
 * send-error, deleted and unknown-type messages at once and queues real messages.
 * handleQueueWhenDatabaseIsReady then blocks until the Cache database is ready and drains the
 * queue, handing each Bundle to handleReceivedMessage. That method drops events the user should
 * not see, picks a title, a text and a target activity Intent for each NotificationEventType, and
 * passes them to createNotification, which posts the notification. Every received intent is passed
 * to GcmBroadcastReceiver.completeWakefulIntent exactly once, either when it is dropped or in the
 * finally of the drain loop.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.StartActivity;
import com.obtenor.online.apps.inc.vobeapp.receiver.GcmBroadcastReceiver;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.telephony.TelephonyHelper;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IntentUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class GcmIntentService extends IntentService {
	private static final Logger LOGGER = Logger.getLogger(GcmIntentService.class);

	/**
	 * Holds message intents between onHandleIntent and the drain loop; the drain runs in the same
	 * call right after the add and polls until the queue is empty, so it is drained before
	 * onHandleIntent returns.
	 */
	private final LinkedBlockingQueue<Intent> queue = new LinkedBlockingQueue<Intent>();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents with empty extras are released here and never reach the message-type checks
		// below.
		if (extras.isEmpty()) { // has effect of unparcelling Bundle
			// discard empty intents
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// discard
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			// discard
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// process this message after succesfully initializing the database
			queue.add(intent);
			// IntentService runs onHandleIntent on a single worker thread, so this call holds back
			// later intents until the database is ready and the queue is empty.
			handleQueueWhenDatabaseIsReady();
		} else {
			// unknown message type
			// discard
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Waits for the cache to have been initialized. Processes all queued
	 * messages afterwards.
	 */
	private void handleQueueWhenDatabaseIsReady() {
		// Checks readiness every 100 ms with no time limit; an interrupt only cuts the current
		// sleep short, and the wait goes on.
		while (!Cache.getInstance().isDatabaseReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		while (true) {
			Intent intent = queue.poll();
			if (intent == null) {
				return;
			}
			// Each message gets its own try, so one failing message is logged and the rest are
			// still handled; the finally releases the wakeful intent whether handling succeeded or
			// not.
			try {
				Bundle extras = intent.getExtras();
				handleReceivedMessage(extras);
			} catch (Exception e) {
				LOGGER.e("could not handle message", e);
			} finally {
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
	}

	/**
	 * Returns without a notification when the event extra is missing, when an open screen
	 * suppresses the event type, or when an event-specific check below says so; otherwise it
	 * builds the title, the text and the target Intent.
	 */
	private void handleReceivedMessage(Bundle extras) {
		LOGGER.i("Received: " + extras.toString());
		String event = extras.getString("event");
		if (event == null) {
			// discard
			return;
		}
		NotificationEventType eventType = NotificationEventType.getByTypeName(event);
		// While ActivityManager counts at least one started activity, only event types whose
		// notifyWhileOpen() is true go on to produce a notification.
		if (ActivityManager.getInstance().countStartedActivities() > 0 && !eventType.notifyWhileOpen()) {
			// discard
			return;
		}

		// time to create notification
		String title = getString(getApplicationInfo().labelRes);
		// The body is the notification text for most events; CHAT and PIN rewrite both the title
		// and the text below.
		String message = extras.getString("body");

		// default target is the main activity
		Intent targetIntent = new Intent(this, MainActivity.class);
		targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Event types without a case here keep the MainActivity target, the app label as title and
		// the raw body as text.
		switch (eventType) {
		case JOIN_POLL_REQUEST: {
			String pid = extras.getString("pid");

			targetIntent = new Intent(this, PollActivity.class);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			targetIntent.putExtra("pid", pid);
			break;
		}
		case CHAT:
		case PIN: {
			// body contains sender and content, separated by ":"
			String[] value = message.split(":", 2);
			// The split limit of 2 splits at the first colon only, so the body "Ann: hi: there"
			// gives the title "Ann" and the text "hi: there" before it is abbreviated to 25 by
			// VobeTextUtils.
			title = value[0].trim();
			message = VobeTextUtils.abbreviate(value[1].trim(), 25);

			String pid = extras.getString("pid");
			String context = extras.getString("context");
			String sender = extras.getString("sender");
			targetIntent = new Intent(this, ChatActivity.class);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			ChatActivity chatActivity = ActivityManager.getInstance().getActivity(ChatActivity.class);
			// The open chat counts as a match if its pid equals either the message's pid or its
			// context; setFlags then replaces CLEAR_TOP and NEW_TASK with SINGLE_TOP alone.
			if (chatActivity != null && (chatActivity.getPid().equals(pid) || chatActivity.getPid().equals(context))) {
				// The activity is currently visible and matches this
				// notification.
				// -> force the intent to be posted again
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}

			// Only non-null values are put, so ChatActivity sees an absent extra rather than a
			// null one.
			if (pid != null) {
				targetIntent.putExtra("chatPid" , pid);
			}
			if (context != null) {
				targetIntent.putExtra("chatContext" , context);
			}
			if (sender != null) {
				targetIntent.putExtra("chatPartner" , sender);
			}
			break;
		}
		case VOBE_RESUMED:
		case VOTE:
		case VOBE_DECIDED:
		case DEADLINE_EXPIRED:
		case DEADLINE_STARTED:
		case DEADLINE_EXPIRES:
		case DEADLINE_CANCELLED:
		case INVITATION_ACCEPTED:
		case INVITE_REMINDER:
		case INVITE:
		case BUBBLE: {
			String pid = extras.getString("pid");
            PollRecord localPollCopy = Cache.getInstance().getPoll(pid);
			// A poll missing from Cache, or one still flagged as new, keeps the MainActivity
			// target.
			if (localPollCopy != null && !localPollCopy.isNewpoll()) {
				// poll exists -> change target intent
                targetIntent = new Intent(this, PollActivity.class);
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                targetIntent.putExtra("pid", pid);
			}

			// Applies only to DEADLINE_EXPIRED on a cached poll that the current user created and
			// that has a deadline; every other event goes on to the notification.
			if (eventType == NotificationEventType.DEADLINE_EXPIRED
                    && localPollCopy != null
                    && PollUtils.isCurrentUserPollCreator(localPollCopy)
                    && localPollCopy.getDeadline() != null) {
                // check age of deadline
                DateTimeUtils dateTimeUtils = new DateTimeUtils(localPollCopy.getDeadline(), new Date());
                if (dateTimeUtils.minutesBetween() < 2) {
                    // deadline expired not too long ago, so it could be this device that decided the vobe
					// do not notify the user in this case
                    return;
                }
            }

			break;
		}
		case CONTACT_REGISTERED: {
			String cidh = extras.getString("cidh");
			// A registration is announced only for hashes present in the device's contact info;
			// that hash is also removed from MatchedUsersManager, which then persists the shorter
			// list.
			if (TelephonyHelper.getContactInfo(this).containsKey(cidh)) {
				MatchedUsersManager.getInstance().removeUser(cidh);
			} else {
				// user is unknown on the device
				return;
			}
			break;
		}
		case MPN: {
			// MPN keeps the MainActivity target and only adds the mpncid extra.
			targetIntent.putExtra("mpncid", extras.getString("mpncid"));
			break;
		}
		case USER_LIFE_CYCLE: {
			String pid = extras.getString("pid");
			if (pid != null) {
				targetIntent = new Intent(this, PollActivity.class);
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				targetIntent.putExtra("pid", pid);
			}
			// ulc_cause is added whether or not a pid switched the target to PollActivity.
			targetIntent.putExtra("ulc_cause", extras.getString("ulc_cause"));
			break;
		}
		}

		// set flag to identify this Intent as originating from a notification
		targetIntent.putExtra("from_notification", true);
		// createNotification reads this event extra to derive the notification id.
		targetIntent.putExtra("event", event);
		createNotification(this, title, message, targetIntent);
	}

	/**
	 * Static, so it needs only a Context; targetIntent is not launched directly but travels as an
	 * extra of a StartActivity intent, which the notification opens when tapped.
	 */
	public static void createNotification(Context context, String contentTitle, String msg, Intent targetIntent) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Intent to StartActivity
		Intent startActivityIntent = new Intent(context, StartActivity.class);
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityIntent.putExtra("targetIntent", targetIntent);

		// The id is 1 when there is no event extra and event.hashCode() otherwise, plus the pid's
		// hash when IntentUtils finds a pid; the int addition wraps on overflow. The same event
		// and pid always give the same id, so a newer notification replaces the older one instead
		// of stacking.
		int notificationId = 1; // an id that identifies this notification
		if (targetIntent.getExtras() != null) {
			String event = targetIntent.getExtras().getString("event");
			if (event != null) {
				notificationId = event.hashCode();
			}
		}
		String pid = IntentUtils.getPidFromIntent(targetIntent);
		if (pid != null) {
			notificationId += pid.hashCode();
		}
		// Using the notification id as the request code keeps PendingIntents for different ids
		// apart; FLAG_UPDATE_CURRENT makes a repeat with the same id carry the newest target
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

		mBuilder.setSmallIcon(R.drawable.statusbar_icon);
		mBuilder.setContentTitle(contentTitle);
		mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setContentText(msg);

		// The light is on for 750 ms and off for 2000 ms; the vibration pattern waits 500 ms and
		// then vibrates for 300 ms.
		mBuilder.setLights(0x639BB4, 750, 2000);
		mBuilder.setVibrate(new long[]{500, 300});
		// The sound URI is built from the app's package name and the raw resource id.
		mBuilder.setSound(Uri.parse("android.resource://com.obtenor.online.apps.inc.vobeapp/" + R.raw.sound));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);

		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
}
