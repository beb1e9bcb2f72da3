/*
 * Has the second phone write to Ann directly, then opens her chat with him from the main list once
 * his row shows the new message mark. It checks that this one-to-one chat hides both pin controls
 * and polls Bob's updates until an ack from Ann arrives.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Ann opens the chat of a contact who wrote to her, reads it in a chat without pin controls, and Bob learns that she read it. */
@RunWith(RobolectricTestRunner.class)
public class ReadChatTest {

    @Test
    public void readsAMessageAndAcksIt() throws Exception {
        Users users = new Users().start().lunch();
        users.bob.execute(map("cmd", "sendMessage", "uid", users.ann, "msg", "Hi Ann", "sent", System.currentTimeMillis()));
        users.main("Bob");
        // The mark must be both in the layout and shown; a present but hidden icon does not count.
        users.device.waitFor("the new message mark at Bob", () -> {
            View mark = users.device.current().findViewById(R.id.newChatMsgIcon);
            return mark != null && mark.isShown();
        });

        users.device.clickText("Bob");
        users.device.waitForActivity(ChatActivity.class);
        users.device.waitFor("the message", () -> users.device.shows("Hi Ann"));
        // Both views exist in the chat layout but are hidden in a one-to-one chat.
        assertFalse("a 1:1 chat has no pin controls", users.device.current().findViewById(R.id.pin_note).isShown());
        assertFalse(users.device.current().findViewById(R.id.pin_note_button).isShown());

        // bobUpdate returns only what is new since Bob's previous update, so each poll looks at
        // fresh feed items; the first ack must come from Ann.
        users.device.waitFor("Bob gets a read receipt", () -> {
            List<Map<String, Object>> acks = Users.feed(users.bobUpdate(), "ack");
            return !acks.isEmpty() && users.ann.equals(acks.get(0).get("from"));
        });
    }
}
