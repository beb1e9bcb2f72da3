package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.LinkActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.ProfileActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The people of the chat, link and settings tests: Ann uses the app, Bob a second phone. */
class Users {

    final Device device = new Device();
    OtherPhone bob;
    String ann;

    /** Ann registers in the app; Bob on his phone. */
    Users start() throws IOException {
        device.launch();
        device.registerUser("Ann", "+4915100000001");
        ann = Settings.getInstance().getUid();
        bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+4915100000002");
        return this;
    }

    /** Bob makes a vobe "Lunch" with Ann in it (so they know each other). */
    Users lunch() throws IOException {
        bob.execute(map("cmd", "createPoll", "pid", "lunchpid", "title", "Lunch", "creatorParticipantAid", "bobaid01"),
                map("cmd", "createParticipant", "pid", "lunchpid", "aid", "annaid01", "uid", ann, "name", "Ann"));
        return this;
    }

    /** Ann opens a link (from a message or the browser): the VIEW intent the system hands to the app. */
    void openLink(String link) {
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), LinkActivity.class)
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Ann opens the app on its main screen and waits until it shows this text. */
    MainActivity main(String text) {
        device.launch();
        MainActivity main = device.waitForActivity(MainActivity.class);
        device.waitFor("\"" + text + "\" on the main screen", () -> device.shows(text));
        return main;
    }

    /** The user with this uid as Bob's phone sees it over HTTP. */
    Map<String, Object> userSeenByBob(String uid) {
        try {
            return OtherPhone.list(bob.call("/api/getUsers", map("uids", Collections.singletonList(uid))), "users").get(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ann's own account used from another client: what the backend holds for her, over HTTP. */
    Map<String, Object> annCalls(String path, Map<String, Object> body) {
        try {
            return PollScreen.myOtherPhone().call(path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Bob as Ann's account sees him (type is her relation to him). */
    Map<String, Object> bobSeenByAnn() {
        return OtherPhone.list(annCalls("/api/getUsers", map("uids", Collections.singletonList(bob.uid))), "users").get(0);
    }

    /** Ann opens the settings from the main screen's settings button (opening the app first if it is elsewhere). */
    ProfileActivity settings() {
        if (!(device.current() instanceof MainActivity)) {
            main("Contacts");
        }
        device.click(R.id.settings_button);
        return device.waitForActivity(ProfileActivity.class);
    }

    /** Bob's update since his last one. */
    Map<String, Object> bobUpdate() {
        try {
            return bob.execute();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Bob writes in the group chat of "Lunch" while the app is in the background; Ann opens the push's notification. */
    ChatActivity groupChatFromPush(String message) throws IOException {
        device.home();
        bob.execute(map("cmd", "sendMessage", "pid", "lunchpid", "msg", message, "sent", System.currentTimeMillis()));
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(pushTo(ann));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        device.open(shadowOf(notifications).getAllNotifications().get(0));
        ChatActivity chat = device.waitForActivity(ChatActivity.class);
        device.waitFor("the message in the group chat", () -> device.shows(message));
        return chat;
    }

    /** The GCM broadcast the device delivers for the last push the backend sent to uid. */
    Intent pushTo(String uid) {
        List<Map<String, String>> pushes = device.server().pushLog();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = pushes.size() - 1; i >= 0; i--) {
            if (uid.equals(pushes.get(i).get("to"))) {
                for (Map.Entry<String, String> extra : pushes.get(i).entrySet()) {
                    if (!extra.getKey().equals("to") && !extra.getKey().equals("gcmregid")) {
                        intent.putExtra(extra.getKey(), extra.getValue());
                    }
                }
                return intent;
            }
        }
        throw new AssertionError("no push to " + uid);
    }

    /** Bob's feed items of this type since his last update. */
    static List<Map<String, Object>> feed(Map<String, Object> update, String type) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : OtherPhone.list(update, "feed")) {
            if (type.equals(item.get("type"))) {
                items.add(item);
            }
        }
        return items;
    }
}
