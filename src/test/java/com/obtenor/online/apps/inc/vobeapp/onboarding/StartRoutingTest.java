/*
 * Registers a user, has a second phone create a vobe with that user in it, and relaunches to the
 * main screen once the vobe is cached. It then launches a chat notification's intent and checks
 * the back stack: the chat, then the vobe screen on that vobe, then the main screen.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.GcmIntentService;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A registered user's start lands on the main screen; a tap on a chat notification opens the chat through the
 * start screen, with the vobe and the main screen behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void aNotificationOpensItsScreenWithItsParents() throws Exception {
        Device device = new Device();
        device.launch();
        // The user is registered after the first launch, so the second launch below is the start
        // of a registered user.
        device.registerUser("Anna", Onboarding.MOBILE);
        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+12025550199");
        bob.execute(map("cmd", "createPoll", "pid", "pollpid01", "title", "Lunch", "creatorParticipantAid", "bobaid01"),
                map("cmd", "createParticipant", "pid", "pollpid01", "aid", "annaid01", "uid", Settings.getInstance().getUid(), "name", "Anna"));
        device.launch();
        device.waitForActivity(MainActivity.class);
        // Waits until the vobe created from the second phone is in the local cache before a
        // notification points at it.
        device.waitFor("the vobe", () -> Cache.getInstance().getPoll("pollpid01") != null);

        Context context = RuntimeEnvironment.getApplication();
        GcmIntentService.createNotification(context, "Lunch", "Bob: Hi",
                new Intent(context, ChatActivity.class).putExtra("chatPid", "pollpid01"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted and launches the intent saved in its content
        // PendingIntent, as a tap would.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        device.launch(shadowOf(notification.contentIntent).getSavedIntent());

        device.waitForActivity(ChatActivity.class);
        device.back();
        device.waitForActivity(PollActivity.class);
        // The activity class alone does not show which vobe is open, so the current pid is checked
        // too.
        assertEquals("the vobe of the chat", "pollpid01", OnlineStatusManager.getInstance().getCurrentPid());
        device.back();
        device.waitForActivity(MainActivity.class);
    }
}
