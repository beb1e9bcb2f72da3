/*
 * Starts the poll tutorial from the start row of the main screen for a user registered beforehand.
 * It plays the tutorial with the shared play helper and checks that the tutorial vobe reached the
 * backend.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The poll tutorial from the vobe list: a registered user plays it from its start row; its vobe is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PollTutorialFromVobeListTest {

    @Test
    public void pollTutorialFromTheVobeList() throws Exception {
        PollScreen screen = new PollScreen();
        // Registers before the launch, so the launch is expected to land on the main screen rather
        // than in onboarding.
        screen.device.registerUser("Ann", Onboarding.MOBILE);
        screen.device.launch();
        screen.device.waitForActivity(MainActivity.class);
        screen.device.waitFor("the start row", () -> screen.device.shows("Play the tutorial"));
        screen.device.clickText("Play the tutorial");

        BubbleRecord pizza = PollTutorialTest.play(screen);
        screen.device.waitForActivity(MainActivity.class);
        PollTutorialTest.assertUploaded(screen, pizza);
    }
}
