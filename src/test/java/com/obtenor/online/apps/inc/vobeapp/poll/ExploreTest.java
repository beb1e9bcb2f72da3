package com.obtenor.online.apps.inc.vobeapp.poll;

import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        PollScreen screen = new PollScreen();
        screen.device.registerUser("Ann", "+4915100000001");
        screen.device.launch();
        screen.device.waitForActivity(MainActivity.class);
        screen.clickText("Play the tutorial");
        PollTutorialActivity t = screen.device.waitForActivity(PollTutorialActivity.class);
        for (int id = 0; id < 3; id++) {
            final int i = id;
            screen.device.waitFor("tooltip " + i, () -> TooltipManager.getInstance(t).get(i) != null);
            System.out.println("TIP " + i + " " + screen.device.texts());
            screen.tap(new Vec2(160, 250));
        }
        screen.device.waitFor("tooltip 3", () -> TooltipManager.getInstance(t).get(3) != null);
        System.out.println("TIP 3 " + screen.device.texts() + " " + screen.poll().getState().getBubblesList().size());
        screen.drag(screen.atMe(null), screen.at(screen.poll().getState().getBubblesList().get(0)));
        screen.device.waitFor("tooltip 4", () -> TooltipManager.getInstance(t).get(4) != null);
        System.out.println("TIP 4 " + screen.device.texts());
        screen.tap(new Vec2(160, 250));
        screen.device.idle(1000);
        System.out.println("END " + screen.device.current() + screen.device.texts());
    }
}
