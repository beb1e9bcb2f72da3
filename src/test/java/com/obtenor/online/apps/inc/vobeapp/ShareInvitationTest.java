package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The creator shares the vobe's invitation link with another app, and someone joins through it; the QR code shows
 * the link too, also once invitations are locked for everyone else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone on which the whole more menu fits
public class ShareInvitationTest {

    @Test
    public void shareInvitation() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Hike");
        OtherPhone bob = new OtherPhone(screen.device.server(), PollScreen.address(), "Bob", "+4915100000002");

        screen.press(R.id.moreButton);
        screen.device.idle(1000);
        screen.press(R.id.share_button);
        Intent chooser = screen.device.recorded.get(screen.device.recorded.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("http://invite-com\\.example/(\\S+)").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), link.find());
        bob.execute(map("cmd", "acceptInvitation", "code", link.group(1)));
        screen.device.waitFor("Bob in the vobe", () -> screen.poll().getState().getParticipantsList().size() == 2);

        // invitations locked: only the creator may still invite
        screen.more("Settings");
        screen.press(R.id.controls_image);
        screen.device.back();
        screen.device.waitFor("the lock", () -> screen.poll().isCreateParticipantLocked());
        screen.press(R.id.moreButton);
        screen.device.idle(1000);
        screen.press(R.id.qr_code_button);
        assertEquals(PollActivity.Mode.SHOW_QR_CODE, screen.activity().getMode());
        String qrLink = ((TextView) screen.device.view(R.id.vobe_url)).getText().toString();
        assertEquals(link.group(1), LinkUtils.splitCode(qrLink));
    }
}
