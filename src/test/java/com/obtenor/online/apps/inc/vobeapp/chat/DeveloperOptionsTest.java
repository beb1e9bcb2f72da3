package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings' developer options row is hidden in this build; the code keeps its listener so that showing the row
 * (as a developer build would) is all it takes. There the tutorial hints are reset, and Back returns to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    @Test
    public void resetsTheTutorialHints() throws Exception {
        Users users = new Users().start();
        Settings.getInstance().setTutorialHintFlag(2L, true); // as after the poll tutorial
        users.settings();
        View row = users.device.view(R.id.developer_options_link);
        assertEquals(View.GONE, row.getVisibility());

        row.setVisibility(View.VISIBLE);
        users.device.click(row);
        users.device.click(R.id.tutorialTooltipReset);
        assertFalse(Settings.getInstance().tutorialHintSeen(2L));
        assertEquals("Tutorial resetted", ShadowToast.getTextOfLatestToast());

        users.device.click(R.id.action_back);
        users.device.waitFor("the settings again", () -> users.device.current().findViewById(R.id.tutorialTooltipReset) == null);
        assertEquals(View.VISIBLE, users.device.view(R.id.notificationSettingsLink).getVisibility());
    }
}
