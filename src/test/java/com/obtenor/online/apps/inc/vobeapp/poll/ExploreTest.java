package com.obtenor.online.apps.inc.vobeapp.poll;

import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("X");
        screen.device.click(R.id.moreButton);
        screen.device.idle(1000);
        screen.device.click(R.id.publish_button);
        android.app.FragmentManager fm = screen.activity().getFragmentManager();
        System.out.println("EXP count=" + fm.getBackStackEntryCount() + " saved=" + fm.isStateSaved() + " destroyed=" + fm.isDestroyed());
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) System.out.println("EXP entry " + fm.getBackStackEntryAt(i));
        screen.activity().onBackPressed();
        System.out.println("EXP after back count=" + fm.getBackStackEntryCount() + " finishing=" + screen.activity().isFinishing());
    }
}
