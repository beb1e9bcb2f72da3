/*
 * Wires an emoji popup to a message field and its toggle button. The popup is built over the given
 * content view; picked emoji are appended to the field, and the popup's backspace sends a delete
 * key to the field. The button icon switches to a keyboard while the popup is open and back to the
 * gray emotions icon on dismiss. The caller gets the popup back, and the listeners set here keep
 * references to it.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.obtenor.online.apps.inc.vobeapp.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconUtils {

    public static EmojiconsPopup initEmojiconEditText(final Activity activity, final View contentView, final EmojiconEditText messageEditText, final ImageButton toggleEmoticonButton) {
        final EmojiconsPopup emojiconsPopup = new EmojiconsPopup(contentView, activity);
        // The popup is sized against the soft keyboard only when no hardware keyboard is attached.
        if(!ImeUtils.isHardwareKeyboardAvailable(activity)) {
            emojiconsPopup.setSizeForSoftKeyboard(messageEditText);
        }
        emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                messageEditText.append(emojicon.getEmoji());
            }
        });
        emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key press is dispatched so the edit text's own key handling
                // deletes the character, rather than the text being cut here.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                messageEditText.dispatchKeyEvent(event);
            }
        });
        emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleEmoticonButton.setImageResource(R.drawable.ic_action_emotions_gray);
            }
        });
        toggleEmoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!emojiconsPopup.isShowing()) {
                    // With no keyboard up and no hardware keyboard, the field is focused and the
                    // popup is shown with showAtBottomPending before the IME is asked to appear.
                    // In every other case the popup is shown at once with showAtBottom.
                    if(!emojiconsPopup.isKeyBoardOpen() && !ImeUtils.isHardwareKeyboardAvailable(activity)) {
                        messageEditText.setFocusableInTouchMode(true);
                        messageEditText.requestFocus();
                        emojiconsPopup.showAtBottomPending();
                        ImeUtils.setImeVisibility(messageEditText, true);
                        toggleEmoticonButton.setImageResource(R.drawable.ic_action_keyboard);
                    } else {
                        emojiconsPopup.showAtBottom();
                        toggleEmoticonButton.setImageResource(R.drawable.ic_action_keyboard);
                    }
                } else {
                    // Dismissing fires the dismiss listener above, which restores the gray
                    // emotions icon.
                    emojiconsPopup.dismiss();
                }
            }
        });
        return emojiconsPopup;
    }
}
