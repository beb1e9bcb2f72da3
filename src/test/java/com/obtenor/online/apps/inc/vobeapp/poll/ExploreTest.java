package com.obtenor.online.apps.inc.vobeapp.poll;

import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.PollScreen;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "qwerty")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Lunch");
        System.out.println("TEXTS1 " + screen.device.texts() + " " + screen.activity().getMode());
        screen.tap(new Vec2(160, 240));
        System.out.println("TEXTS2 " + screen.device.texts() + " " + screen.activity().getMode());
        screen.device.type(R.id.newBubbleEditText, "Pizza ");
        screen.device.click(R.id.emoticonToggle);
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.GridView grid = PollScreen.find(popup.getContentView(), android.widget.GridView.class);
        System.out.println("GRID " + grid.getChildCount());
        grid.performItemClick(grid.getChildAt(22), 22, 22);
        android.widget.EditText edit = screen.device.view(R.id.newBubbleEditText);
        System.out.println("EDIT " + edit.getText());
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        screen.device.idle(3000);
        System.out.println("BUBBLE " + screen.bubble("Pizza \uD83C\uDF55") + " " + screen.activity().getMode());
        System.out.println("BOB " + bob.execute());
    }
}
