/*
 * Puts the app in the background, has the second phone post in the shared vobe's group chat, and
 * hands the app the push the backend logged for Ann as a broadcast. It then waits for the
 * notification, checks its title and text, and opens it into the chat.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A group chat message reaches Ann's phone as a GCM push while the app is in the background; its notification opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushShowsANotificationThatOpensTheChat() throws Exception {
        // start registers both users; lunch creates the shared vobe, so a group message reaches
        // Ann.
        Users users = new Users().start().lunch();
        users.main("Lunch");
        // Going home makes the app a background app, which is the case where a push has to become
        // a notification.
        users.device.home();

        // The message goes to the group by its pid, not to Ann's uid.
        users.bob.execute(map("cmd", "sendMessage", "pid", "lunchpid", "msg", "Pizza at 12:30?", "sent", System.currentTimeMillis()));
        Context context = RuntimeEnvironment.getApplication();
        // pushTo rebuilds the last push logged for Ann as a RECEIVE broadcast, dropping the to and
        // gcmregid entries.
        context.sendBroadcast(users.pushTo(users.ann));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test polls until one exists.
        users.device.waitFor("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The sender's name is the title and the message is the text.
        assertEquals("Bob", shadowOf(notification).getContentTitle().toString());
        assertEquals("Pizza at 12:30?", shadowOf(notification).getContentText().toString());

        users.device.open(notification);
        users.device.waitForActivity(ChatActivity.class);
        users.device.waitFor("the message in the group chat", () -> users.device.shows("Pizza at 12:30?"));
    }
}
