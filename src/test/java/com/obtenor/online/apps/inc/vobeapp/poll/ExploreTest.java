package com.obtenor.online.apps.inc.vobeapp.poll;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Bobs");
        screen.press(R.id.mainButton);
        screen.createVobe("Mine");
        screen.skipShowcase();
        screen.more("Invite friends");
        screen.device.idle(2000);
        System.out.println("EXP1 " + screen.activity().getMode() + " " + screen.device.texts());
    }
}
