package com.obtenor.online.apps.inc.vobeapp.main;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The start of the main screen's jobs: Ann registered on the device, other users on other phones. */
class MainScreen {

    static OtherPhone phone(Device device, String name, String mobile, boolean inAddressBook) throws IOException {
        OtherPhone phone = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), name, mobile);
        if (inAddressBook) {
            AddressBook.add(name, mobile, null);
        }
        return phone;
    }

    /** Registers Ann and opens the app on its main screen. */
    static void launchAsAnn(Device device) {
        device.registerUser("Ann", "+491701234567");
        device.launch();
        device.waitForActivity(MainActivity.class);
    }

    static String ann() {
        return Settings.getInstance().getUid();
    }

    /** The creator makes a vobe and invites these users. */
    static void invite(OtherPhone creator, String pid, String title, String... uids) throws IOException {
        creator.execute(map("cmd", "createPoll", "pid", pid, "title", title, "color", "blue", "bgimage", "bg_1",
                "creatorParticipantAid", pid + "c"));
        for (int i = 0; i < uids.length; i++) {
            creator.execute(map("cmd", "createParticipant", "pid", pid, "aid", pid + i, "uid", uids[i]));
        }
    }

    /** The vobes in this phone's next update (those changed since its last one), by pid. */
    static Map<String, Map<String, Object>> polls(OtherPhone phone) throws IOException {
        Map<String, Map<String, Object>> polls = new HashMap<>();
        for (Map<String, Object> poll : OtherPhone.list(phone.execute(), "polls")) {
            polls.put((String) poll.get("pid"), poll);
        }
        return polls;
    }

    /** The participant row of this user in a vobe. */
    static Map<String, Object> participant(Map<String, Object> poll, String uid) {
        for (Map<String, Object> participant : OtherPhone.list(poll, "participants")) {
            if (uid.equals(participant.get("uid"))) {
                return participant;
            }
        }
        return null;
    }
}
