/*
 * Raises one group chat notification while the app is in the background, then checks that opening
 * the vobe from the main list clears it. It raises a second notification, and that one must go
 * after Bob deletes Ann's participant from the vobe while the main screen is open. Each step waits
 * on the notification manager's count.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications of a vobe go away when Ann opens the vobe from the main list, or when she is taken out of it. */
@RunWith(RobolectricTestRunner.class)
public class VobeNotificationsTest {

    @Test
    public void openedOrRemovedVobeClearsItsNotifications() throws Exception {
        Users users = new Users().start().lunch();
        users.main("Lunch");
        users.device.home();
        users.bob.execute(map("cmd", "sendMessage", "pid", "lunchpid", "msg", "Pizza?", "sent", System.currentTimeMillis()));
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(users.pushTo(users.ann));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so the later count of zero shows that this one went away.
        users.device.waitFor("the notification", () -> shadowOf(notifications).size() == 1);

        users.main("Lunch");
        users.device.clickText("Lunch");
        // The vobe only opens after the confirm button, and only then may its notifications be
        // cleared.
        users.device.click(R.id.confirmButton);
        users.device.waitForActivity(PollActivity.class);
        users.device.waitFor("the notification to go", () -> shadowOf(notifications).size() == 0);

        // Going back and then home puts the app in the background again, so the next push becomes
        // a notification.
        users.device.back();
        users.device.home();
        users.bob.execute(map("cmd", "sendMessage", "pid", "lunchpid", "msg", "Or pasta?", "sent", System.currentTimeMillis()));
        // pushTo takes the last push logged for Ann, which is the one for the second message.
        context.sendBroadcast(users.pushTo(users.ann));
        users.device.waitFor("the second notification", () -> shadowOf(notifications).size() == 1);
        users.main("Lunch");
        // Removing Ann's participant takes her out of the vobe while its notification is still
        // showing.
        users.bob.execute(map("cmd", "deleteParticipant", "pid", "lunchpid", "aid", "annaid01"));
        // The vobe must first leave the main list; only then is its notification awaited to go.
        users.device.waitFor("the vobe to go", () -> !users.device.shows("Lunch"));
        users.device.waitFor("its notification to go", () -> shadowOf(notifications).size() == 0);
    }
}
