/*
 * Checks two settings rules against the real local database and command queue. The first is the
 * blocked profiles search, which runs the loader synchronously over users saved in one
 * transaction. The second covers push notification settings: saving after checking and unchecking
 * has to queue a single profile update holding only the changed option's events. Loading opt-ins
 * and opt-outs from the server must then set the checkboxes.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.fragment.blacklist.BlacklistItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.blacklist.BlacklistLoader;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ProfileSetting;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.MultiChoiceItems;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.PushNotificationSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules of the settings: the blocked profiles' search, and push notification opt-in and opt-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * Used here only to wait and to idle, not to launch any screen.
     */
    private final Device device = new Device();

    @Before
    public void database() {
        // Each test needs the database ready before it saves or loads records.
        device.waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
    }

    @Test
    public void blockedProfilesSearchMatchesTheStartOfAnyName() {
        // One user of each type; the deleted user's name also starts with Bo, which tests that
        // deleted users are left out.
        DbUtils.doInTransaction(() -> {
            user("u1", "Anna Smith", "met");
            user("u2", "Bob Jones", "blacklist");
            user("u3", "bobby", "friend");
            user("u4", "Bo Gone", "deleted");
        });
        // With no term, every user except the deleted one is listed.
        assertEquals("Anna Smith, Bob Jones, bobby", search(null));
        // Matching ignores case: BO matches Bob Jones and bobby, while Bo Gone is left out as
        // deleted.
        assertEquals("Bob Jones, bobby", search("BO"));
        // The term is split on whitespace, a double space included, and a name matches when any
        // word starts any part of it: smi matches Smith, jo matches Jones.
        assertEquals("Anna Smith, Bob Jones", search("smi  jo"));
        // ob occurs inside Bob and bobby but starts no part of any name, so nothing matches and
        // the joined result is empty.
        assertEquals("", search("ob"));
    }

    @Test
    public void onlyChangedOptionsAreSentAndAnOptionHoldsAllItsEvents() {
        PushNotificationSettingsManager manager = PushNotificationSettingsManager.getInstance();
        MultiChoiceItems items = manager.getMultiChoiceItems();
        // Unchecking and rechecking item 0 brings it back to its first state, so saving sends
        // nothing for it.
        items.unCheckItem(0);
        items.checkItem(0);
        manager.saveSettings();
        // Item 1 is a single option that stands for two events, invite and inviteReminder.
        items.unCheckItem(1);
        manager.saveSettings();

        device.waitFor("the command", () -> !queued().isEmpty());
        // After the first command shows up, the test idles 500 ms so that any second command would
        // have time to be queued before the count is checked.
        device.idle(500);
        assertEquals(1, queued().size());
        // Compared as sets because the order of the events is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("invite", "inviteReminder")), new HashSet<>((List<?>) queued().get(0).getParameter("optOutPnTypes")));
        assertEquals(Collections.emptyList(), queued().get(0).getParameter("optInPnTypes"));
        // The local opt-out setting is a comma-separated list, and after item 1 was unchecked it
        // includes the entry 1.
        assertTrue(Arrays.asList(Settings.getInstance().getValue(Settings.SettingName.PUSH_NOTIFICATIONS_OPT_OUT).split(",")).contains("1"));

        manager.loadSettingsServer(Arrays.asList(setting("optOutPnTypes", "pin", "deadlineStarted"), setting("optInPnTypes", "invite", "inviteReminder")));
        assertFalse(items.isChecked(2));
        // Item 9 stays checked even though deadlineStarted is opted out: an option is only
        // unchecked when all its events are opted out.
        assertTrue("deadlines need all their events", items.isChecked(9));
        // Item 1 is checked again because both of its events are opted in.
        assertTrue(items.isChecked(1));
    }

    private static void user(String uid, String name, String type) {
        UserRecord user = new UserRecord();
        user.setUid(uid);
        user.setName(name);
        user.setType(type);
        Cache.getInstance().saveUser(user);
    }

    /**
     * Runs the blocked profiles loader on the calling thread with the term as searchTerm and joins
     * the names with a comma and a space, giving an empty string when nothing matches.
     */
    private static String search(String term) {
        Bundle args = new Bundle();
        args.putString("searchTerm", term);
        List<String> names = new ArrayList<>();
        for (BlacklistItem item : new BlacklistLoader(RuntimeEnvironment.getApplication(), args).loadInBackground()) {
            names.add(item.getUserName());
        }
        return String.join(", ", names);
    }

    private static ProfileSetting setting(String name, String... values) {
        ProfileSetting setting = new ProfileSetting();
        setting.setName(name);
        setting.setMultivalue(Arrays.asList(values));
        return setting;
    }

    /**
     * Collects the queued commands named updateProfileSettings, skipping all other commands in the
     * queue.
     */
    private static List<CommandQueueItem> queued() {
        List<CommandQueueItem> commands = new ArrayList<>();
        UpdateAndExecuteManager.getInstance().applyToAllQueueItems(item -> {
            if ("updateProfileSettings".equals(item.getCommandName())) {
                commands.add(item);
            }
        });
        return commands;
    }
}
