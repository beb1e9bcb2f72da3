/*
 * Renames a vobe from the poll screen. Pressing the title layout enters EDIT_TITLE mode, and the
 * editor's done action brings the screen back to DEFAULT. The test then waits for the cached poll
 * to carry the new title and for the user's other phone to see it from the backend.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The creator taps the vobe's title, types a new one and is done. */
@RunWith(RobolectricTestRunner.class)
public class RenameVobeTest {

    @Test
    public void renameVobe() throws Exception {
        PollScreen screen = new PollScreen();
        screen.myVobe("Trip");
        screen.press(R.id.pollTitleLayout);
        assertEquals(PollActivity.Mode.EDIT_TITLE, screen.activity().getMode());

        // The text field sits inside the vobeTitleEdit view and is found there by its own id.
        EditText title = screen.device.view(R.id.vobeTitleEdit).findViewById(R.id.editText);
        title.setText("Trip to the lake");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.device.pump();

        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        screen.device.waitFor("the new title", () -> "Trip to the lake".equals(screen.poll().getTitle()));
        // seenBy keeps asking the backend for up to 60 s before it fails.
        screen.seenBy(PollScreen.myOtherPhone(), "the new title", poll -> "Trip to the lake".equals(poll.get("title")));
    }
}
