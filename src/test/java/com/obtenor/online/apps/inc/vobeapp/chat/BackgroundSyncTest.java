package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ConfirmationActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ConnectionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The background sync shows the server's error message in a dialog and carries on with the next commands; the
 * connection bar turns up while the phone is offline and leaves when it is back online.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    @Test
    public void errorDialogAndConnectionBar() throws Exception {
        Users users = new Users().start();
        users.bob.execute(map("cmd", "createPoll", "pid", "tripspid", "title", "Trip", "creatorParticipantAid", "bobaid01"));
        users.main("Contacts");
        users.openLink("http://invite-com.example/" + IdUtils.getInvitationCode("tripspid", users.bob.uid, users.bob.secret));
        users.device.waitForActivity(ConfirmationActivity.class);
        users.device.waitFor("the invitation", () -> users.device.shows("Trip"));
        users.bob.execute(map("cmd", "deleteParticipant", "pid", "tripspid", "aid", "bobaid01")); // the link dies with Bob leaving
        // The backend answers once the main screen has started: the error finds it on screen. (This host starts the
        // next screen only after the last one has stopped, and an error that came in between found no screen.)
        synchronized (ReflectionHelpers.getField(users.device.server(), "backend")) {
            users.device.click(R.id.ok_button);
            users.device.waitForActivity(MainActivity.class);
        }
        users.device.waitFor("the server's error", () -> users.device.alertDialog() != null);
        AlertDialog dialog = users.device.alertDialog();
        assertEquals("This invitation is not valid any more.", shadowOf(dialog).getMessage().toString());
        for (int turn = 0; turn < 2; turn++) { // Ann turns the phone, and back: the screen is created anew each time
            Activity before = users.device.current();
            before.recreate();
            users.device.waitFor("the turned screen", () -> users.device.current() != before && users.device.alertDialog() != null);
        }
        dialog = users.device.alertDialog();
        assertEquals("This invitation is not valid any more.", shadowOf(dialog).getMessage().toString());
        users.device.click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        users.device.click(R.id.settings_button);
        users.device.click(R.id.name);
        users.device.type(R.id.editTextName, "Anna");
        users.device.click(R.id.okButton);
        users.device.waitFor("the next command on the server", () -> "Anna".equals(users.userSeenByBob(users.ann).get("name")));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View bar = PollScreen.find(users.device.current().getWindow().getDecorView(), ConnectionBar.class);
        users.device.waitFor("the connection bar", () -> bar.getVisibility() == View.VISIBLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        users.device.waitFor("the connection bar to leave", () -> bar.getVisibility() == View.GONE);
    }
}
