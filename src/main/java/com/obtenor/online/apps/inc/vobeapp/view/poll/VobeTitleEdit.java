/*
 * Wraps an emoji-capable text field, inflated from a layout resource, with a clear button that
 * empties it and a toggle button that opens an emoji popup. Every constructor ends in init, which
 * inflates the layout, wires the clear button and the editor-action handler, and attaches the
 * popup to this view. The handler reports completion to one optional Listener when the keyboard's
 * done action or an Enter key press arrives. Showing and hiding the soft keyboard go through the
 * system input method service, and hiding also closes the popup.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.EmojiconUtils;
import com.obtenor.online.apps.inc.vobeapp.view.EmojiconEditText;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

/**
 * Editor for the title of the poll.
 * Contains an editor with a clear button, and an emoticon button.
 */
public class VobeTitleEdit extends RelativeLayout {
    private Listener listener;
    private EmojiconEditText editText;
    private EmojiconsPopup emojiconsPopup;

    public VobeTitleEdit(Context context) {
        super(context);
        init(context);
    }

    public VobeTitleEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VobeTitleEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final View v = inflate(context, R.layout.poll_vobe_title_edit, this);

        editText = (EmojiconEditText) ViewUtils.findViewById(v, R.id.editText);
        final View clearButton = ViewUtils.findViewById(v, R.id.clearButton);

        editText.setOnEditorActionListener(new EditorActionListener());
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        initEmoticons(this, editText);
    }

    private void initEmoticons(final View v, final EmojiconEditText messageEditText) {
        ImageButton toggleEmoticonButton = (ImageButton) ViewUtils.findViewById(v, R.id.toggleEmoticonButton);
        // The view's context is cast to Activity, so this view must live in an Activity context or
        // the cast throws.
        emojiconsPopup = EmojiconUtils.initEmojiconEditText((Activity) v.getContext(), v, messageEditText, toggleEmoticonButton);
        emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the emoji popup, but only when it is showing.
                if (emojiconsPopup.isShowing()) {
                    emojiconsPopup.dismiss();
                }
            }
        });
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null turns notification
     * off.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * See {@link #initEmoticons(android.view.View, com.obtenor.online.apps.inc.vobeapp.view.EmojiconEditText)}
     */
    public void initEmoticons(PollOverlay parent){
        // The toggle button is looked up inside the given parent rather than this layout, and the
        // popup it returns replaces the stored one, which onKeyboardClose and hideSoftInput then
        // use.
        initEmoticons(parent,editText);
    }
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public String getText() {
        return String.valueOf(editText.getText());
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests on the layout are passed to the inner field, so focusing this view places
        // the cursor in the text.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    public void selectAll() {
        editText.selectAll();
    }

    public void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // The popup is dismissed whether or not it is showing, so both keyboard and emoji panel
        // close together.
        emojiconsPopup.dismiss();
    }


    public interface Listener {
        void onDone();
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true tells the text view the action was handled, so its default handling
            // is skipped.
            boolean consume = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    consume = true;
                    break;
                default:
                    // event may be null
                    if (event != null) {
                        // Only key-down is accepted, so a single Enter press, which also sends a
                        // key-up, calls onDone once.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            final int keyCode = event.getKeyCode();
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                consume = true;
                            }
                        }
                    }
            }
            if (consume) {
                // With no listener set, the action is still consumed but nothing is notified.
                if (listener != null) {
                    listener.onDone();
                }
            }
            return consume;
        }
    }

}
