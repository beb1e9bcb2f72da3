/*
 * Sends a message from Bob's profile screen, polls Bob's updates until it arrives, and checks its
 * text and sender. Bob then acks up to the message's fed time, and the test waits until Ann's only
 * stored message carries an ack with that same fed time.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.UserProfileActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Ann writes to a contact from his profile; the message reaches Bob's phone and his read receipt comes back. */
@RunWith(RobolectricTestRunner.class)
public class SendChatMessageTest {

    @Test
    public void messageReachesBobAndHisAckComesBack() throws Exception {
        Users users = new Users().start().lunch();
        users.main("Bob");
        users.device.clickText("Bob");
        users.device.waitForActivity(UserProfileActivity.class);
        users.device.click(R.id.chat_button);
        users.device.waitForActivity(ChatActivity.class);

        // The leading and trailing spaces are there to show that the sent text arrives trimmed as
        // Hello Bob.
        users.device.type(R.id.message_edit_text, "  Hello Bob ");
        users.device.click(R.id.send_button);

        // A one-element array lets the polling lambda hand out the message it found, since the
        // lambda can only capture effectively final variables.
        Map<String, Object>[] message = new Map[1];
        users.device.waitFor("the message on Bob's phone", () -> {
            List<Map<String, Object>> messages = Users.feed(users.bobUpdate(), "msg");
            message[0] = messages.isEmpty() ? null : messages.get(0);
            return message[0] != null;
        });
        assertEquals("Hello Bob", message[0].get("msg"));
        assertEquals(users.ann, message[0].get("from"));

        // Bob acks up to the fed timestamp the backend gave the message, which covers exactly this
        // message.
        users.bob.execute(map("cmd", "ack", "uid", users.ann, "last", message[0].get("fed")));
        // Exactly one local record must exist, with an ack set and a fed time equal to the
        // backend's in milliseconds; the backend's value is a JSON Number, hence longValue.
        users.device.waitFor("Bob's ack on Ann's message", () -> {
            List<MessageRecord> records = MessageRecord.listAll(MessageRecord.class);
            return records.size() == 1 && records.get(0).getAck() != null
                    && records.get(0).getFed().getTime() == ((Number) message[0].get("fed")).longValue();
        });
    }
}
