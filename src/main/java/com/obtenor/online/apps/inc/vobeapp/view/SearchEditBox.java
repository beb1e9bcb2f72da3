/*
 * A search bar made of a back button, a text field and a clear button, all inflated from a layout.
 * Back, and clear on an empty field, call onBackPressed on the hosting Activity, so the context
 * must be an Activity. Typing changes the clear button's opacity. Callers follow the text through
 * addTextChangedListener and open or close the keyboard with showSearch and closeSearch.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.ImeUtils;

public class SearchEditBox extends RelativeLayout {
    private EditText editText;

    public SearchEditBox(Context context) {
        super(context);
        init(context);
    }

    public SearchEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchEditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        final View view = inflate(context, R.layout.search_edit_box, this);
        init(view);
    }

    /**
     * Takes the inflated root so every lookup is scoped to it.
     */
    private void init(final View view) {
        ViewUtils.findViewById(view, R.id.search_edit_box_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });

        editText = ViewUtils.findViewById(view, R.id.search_edit_box_edit_text, EditText.class);
        final View searchClearButton = ViewUtils.findViewById(view, R.id.search_edit_box_search_clear_button);
        searchClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press empties the field; a press on an already empty field leaves
                // search the way the back button does.
                if (TextUtils.isEmpty(editText.getText())) {
                    ((Activity) getContext()).onBackPressed();
                } else {
                    editText.setText("");
                }
            }
        });
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String searchTerm = s.toString();
                // Dimmed to half opacity while the field is empty, since there is nothing to
                // clear.
                searchClearButton.setAlpha(searchTerm.isEmpty() ? 0.5f : 1.0f);
            }
        });
        editText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Search and unspecified actions hide the keyboard and are consumed. Any other
                // action returns false and gets the field's default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                        ViewUtils.hideSoftKeyboard((Activity) getContext());
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void setSearchTerm(String searchTerm) {
        editText.setText(searchTerm);
    }

    /**
     * Focuses the field and clears any previous term before forcing the soft keyboard open. The
     * setText also fires the text watchers, so the clear button dims and listeners see an empty
     * term.
     */
    public void showSearch() {
        editText.requestFocus();
        editText.setText("");

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        ImeUtils.setImeVisibility(editText, true);
    }

    /**
     * Also needs an Activity context.
     */
    public void closeSearch() {
        ViewUtils.hideSoftKeyboard((Activity) getContext());
    }

    public void setSearchHint(int hintId) {
        editText.setHint(hintId);
    }
}
