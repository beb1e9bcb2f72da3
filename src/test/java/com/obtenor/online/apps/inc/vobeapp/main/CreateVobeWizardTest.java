/*
 * Walks Ann through the vobe creation wizard for Bob, starting from the contacts tab. She picks a
 * proposed title, taps a colour on the ring picker, sets a deadline of tomorrow at 20 o'clock and
 * taps the send button twice. Once PollActivity shows the new vobe and a pause lets the requests
 * land, Bob's next update is read. It must hold exactly one vobe, with that title, the first
 * colour name of ColorSchemaManager, the chosen day and hour, and participant rows for both Ann
 * and Bob.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

/** A vobe for a chosen contact through the wizard: title from the proposals, colour, deadline. */
@RunWith(RobolectricTestRunner.class)
public class CreateVobeWizardTest {

    @Test
    public void createAVobeForAContact() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        MainScreen.launchAsAnn(device);
        device.clickText("Contacts");
        device.waitFor("Bob", () -> device.shows("Bob"));
        // The tap goes on Bob's row image, and the next click is the selection's new-vobe button,
        // so the wizard opens with Bob already chosen.
        device.click(device.rowWithText("Bob").findViewById(R.id.userImage));
        device.click(R.id.new_vobe_for_selection_button);
        device.waitForActivity(CreateVobeActivity.class);
        device.waitFor("the title page", () -> device.shows("New vobe with Bob"));

        device.click(R.id.showTemplatesButton);
        device.clickText("When shall we meet?");

        // the colours sit on a ring; the first one to the right of its centre
        View colours = device.view(R.id.create_vobe_color_picker);
        // x lies 30 dp in from the right edge at mid height. On a 300 px wide view at one pixel
        // per dp, that is x = 270.
        float x = colours.getWidth() - ViewUtils.convertDpToPixels(30, colours.getContext()), y = colours.getHeight() / 2f;
        colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        colours.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the queued work from the touch run before the deadline dialog is opened.
        device.pump();

        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so tomorrow is a valid date on any day.
        // Only its day of month and hour are compared later.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        device.click(R.id.create_vobe_deadline_set_timer);
        Dialog picker = device.dialog();
        ((DatePicker) picker.findViewById(R.id.create_vobe_date_time_dialog_date_picker))
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.create_vobe_date_time_dialog_time_picker)).setHour(20);
        device.click(picker.findViewById(R.id.create_vobe_date_dialog_done_button));
        View vobeIt = device.view(R.id.vobe_it_button);
        // Two taps in a row: the assertion on Bob's update expects a single vobe all the same.
        vobeIt.performClick();
        vobeIt.performClick();
        device.waitForActivity(PollActivity.class);
        device.waitFor("the new vobe", () -> SwipeState.getInstance().getAccessiblePoll() != null);
        // The pause gives the create and participant commands time to reach the backend before
        // Bob's update is read.
        device.idle(1500);

        Map<String, Map<String, Object>> bobsPolls = MainScreen.polls(bob);
        assertEquals("one vobe, however often it is tapped", 1, bobsPolls.size());
        Map<String, Object> vobe = bobsPolls.get(SwipeState.getInstance().getAccessiblePoll());
        assertEquals("When shall we meet?", vobe.get("title"));
        assertEquals(ColorSchemaManager.getInstance().getColorNames().iterator().next(), vobe.get("color"));
        Calendar deadline = Calendar.getInstance();
        // The deadline comes back as some boxed number, so it is read through Number rather than
        // cast to Long.
        deadline.setTimeInMillis(((Number) vobe.get("deadline")).longValue());
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), deadline.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, deadline.get(Calendar.HOUR_OF_DAY));
        assertNotNull(MainScreen.participant(vobe, MainScreen.ann()));
        assertNotNull(MainScreen.participant(vobe, bob.uid));
    }
}
