/*
 * Opens Ann's vobe.me link screen from the settings, reads the link it shows, and checks that it
 * has a QR code image. It copies the link to the clipboard and checks the confirmation, then asks
 * the backend from the second phone which user the link's code belongs to.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.VobeMeLinkActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ann shows her vobe.me link and its QR code in the settings and copies it; the link names her to whoever opens it. */
@RunWith(RobolectricTestRunner.class)
public class VobeMeLinkTest {

    @Test
    public void showsAndCopiesMyLink() throws Exception {
        // No shared vobe is made, because looking up a link's owner needs no prior contact.
        Users users = new Users().start();
        Context context = RuntimeEnvironment.getApplication();
        users.main("Contacts");
        // The link arrives from the server after the app starts, so the test waits until it is
        // stored before opening the settings.
        users.device.waitFor("the link from the server", () -> Settings.getInstance().getVobeMeLink(context) != null);
        users.settings();
        users.device.clickText("My vobe.me link");
        users.device.waitForActivity(VobeMeLinkActivity.class);
        // The link is taken from the screen, so the clipboard and the lookup below both use
        // exactly what the user sees.
        String link = ((android.widget.TextView) users.device.view(R.id.vobeMeUrl)).getText().toString();
        assertNotNull(((ImageView) users.device.view(R.id.qrcode)).getDrawable());

        users.device.click(R.id.copyToClipboardButton);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must equal the shown link character for character.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Your link was copied to the clipboard.", shadowOf(users.device.alertDialog()).getMessage().toString());

        // splitCode takes the code out of the full link; the first user the backend returns for
        // that code must be Ann.
        Object owner = OtherPhone.list(users.bob.call("/api/getVobeMeContact", map("code", LinkUtils.splitCode(link))), "users").get(0).get("uid");
        assertEquals(users.ann, owner);
    }
}
