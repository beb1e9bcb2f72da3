/*
 * Drives a PollScreen through adding a text bubble. A tap on a free spot opens NEW_BUBBLE mode,
 * text is typed, an emoji is chosen from the popup grid, and the Done action commits the title.
 * The test then checks the mode is back to DEFAULT and that the other phone sees one bubble with
 * that title and creator.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** In a vobe, a tap on free space opens the new bubble's title; typed text and an emoji make the bubble. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "qwerty") // a phone with a keyboard: the emoji keyboard opens at once
public class AddTextBubbleTest {

    @Test
    public void addTextBubble() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Lunch");
        screen.tap(screen.freeSpot());
        assertEquals(PollActivity.Mode.NEW_BUBBLE, screen.activity().getMode());

        screen.device.type(R.id.newBubbleEditText, "Pizza ");
        screen.device.click(R.id.emoticonToggle);
        // The emoji keyboard is a popup window, not part of the activity's views, so the grid is
        // found in the latest popup's content.
        GridView emoji = PollScreen.find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                GridView.class);
        // Clicks the grid's child at position 22. getChildAt needs at least 23 children laid out,
        // or it returns null.
        emoji.performItemClick(emoji.getChildAt(22), 22, 22);
        EditText title = screen.device.view(R.id.newBubbleEditText);
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // pump runs the work that the Done action posted, so the bubble and the mode change exist
        // before the asserts.
        screen.device.pump();

        // The expected title is the typed text followed by the chosen emoji, written as a UTF-16
        // escape pair.
        BubbleRecord bubble = screen.bubble("Pizza \uD83C\uDF55");
        assertNotNull(bubble);
        assertEquals(PollActivity.Mode.DEFAULT, screen.activity().getMode());
        screen.at(bubble);
        screen.seenBy(bob, "the bubble", poll -> {
            List<Map<String, Object>> bubbles = OtherPhone.list(poll, "bubbles");
            // Both the title and the creator aid are checked, so a bubble made by someone else
            // with the same title would not pass.
            return bubbles.size() == 1 && "Pizza \uD83C\uDF55".equals(bubbles.get(0).get("title"))
                    && "ann".equals(bubbles.get(0).get("creatoraid"));
        });
    }
}
