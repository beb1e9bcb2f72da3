/*
 * Counts the chat pushes the backend logged for Ann before and after she switches chat messages
 * off. Between the two messages it waits until her profile settings on the server list only chat
 * as opted out, so the second message is sent only after the opt-out is in place.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.activities.ProfileActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PushNotificationSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** Ann turns chat messages off in the push notification settings; the backend stops pushing Bob's messages to her. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    @Test
    public void optingOutOfChatStopsChatPushes() throws Exception {
        Users users = new Users().start().lunch();
        users.bob.execute(map("cmd", "sendMessage", "uid", users.ann, "msg", "one", "sent", System.currentTimeMillis()));
        // The push log keeps every push, so this count and the later one both include the first
        // message.
        assertEquals(1, chatPushes(users));

        users.settings();
        users.device.clickText("Notifications");
        users.device.waitForActivity(PushNotificationSettingsActivity.class);
        // Toggling the chat messages entry turns it off, since it starts on.
        users.device.clickText("Chat messages");
        // The opt-out is only awaited on the server after leaving the settings screen for the
        // profile.
        users.device.back();
        users.device.waitForActivity(ProfileActivity.class);

        // The setting must equal a list holding chat and nothing else; optedOut gives null until
        // the setting exists, so the wait goes on.
        users.device.waitFor("the opt-out on the server", () -> optedOut(users).equals(Collections.singletonList("chat")));
        users.bob.execute(map("cmd", "sendMessage", "uid", users.ann, "msg", "two", "sent", System.currentTimeMillis()));
        // Still one push: the second message produced no chat push to Ann.
        assertEquals(1, chatPushes(users));
    }

    /**
     * Reads Ann's profile settings from the backend with her own account and returns the values of
     * optOutPnTypes, or null when that setting is absent.
     */
    private static Object optedOut(Users users) {
        for (Map<String, Object> setting : OtherPhone.list(users.annCalls("/api/getProfileSettings", map()), "settings")) {
            if ("optOutPnTypes".equals(setting.get("name"))) {
                return setting.get("multivalue");
            }
        }
        return null;
    }

    /**
     * Counts pushes in the backend's whole log that went to Ann with the chat event, so other
     * events and other users are left out.
     */
    private static int chatPushes(Users users) {
        int count = 0;
        for (Map<String, String> push : users.device.server().pushLog()) {
            if (users.ann.equals(push.get("to")) && "chat".equals(push.get("event"))) {
                count++;
            }
        }
        return count;
    }
}
