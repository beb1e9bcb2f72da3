/*
 * Lets the user name a user group and shows its members in a contact list. Tapping the title swaps
 * the header for an inline editor. Leaving the editor by done, enter or escape, focus loss or
 * touching the overlay copies the text back to the title and saves a changed name for an existing
 * group. On resume it reads "gid" and "member_uids" from the hosting activity's intent: with a
 * gid, the cached name and members are loaded, and without one the editor opens by itself. The
 * list shows only user items whose uid is in the collected member list.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItem;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImeUtils;
import com.obtenor.online.apps.inc.vobeapp.view.EditText;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UserGroupFragment extends ContactListFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_user_group;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutResId, so every lookup below searches
        // that view.
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        header = ViewUtils.findViewById(contentView, R.id.header);

        backButton = ViewUtils.findViewById(contentView, R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        titleEdit = (EditText) ViewUtils.findViewById(contentView, R.id.titleEdit);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus ends editing, so moving focus elsewhere commits the name just as
                // the done key does.
                if (!hasFocus) {
                    endTitleEdit();
                }
            }
        });

        titleEdit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                boolean handled;

                // Soft keyboards report IME_ACTION_DONE; hardware keys arrive with other action
                // ids and a KeyEvent, and only the key-down of enter or escape ends editing, so
                // the matching key-up doesn't run it a second time.
                switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    endTitleEdit();
                    handled = true;
                    break;
                default:
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) {
                        endTitleEdit();
                        handled = true;
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });
        titleEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is dimmed to half opacity while the field is empty.
                titleEditClearButton.setAlpha(TextUtils.isEmpty(s) ? 0.5f : 1f);
            }
        });

        titleEditOverlay = ViewUtils.findViewById(contentView, R.id.titleEditOverlay);
        titleEditOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != titleEdit) {
                    endTitleEdit();
                }
            }
        });
        titleEditOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != titleEdit) {
                    endTitleEdit();
                }
                // Returning false leaves the touch unconsumed, so the overlay's click listener
                // still receives it.
                return false;
            }
        });

        title = (TextView) ViewUtils.findViewById(contentView, R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTitleEdit();
            }
        });

        titleEditClearButton = ViewUtils.findViewById(contentView, R.id.titleEditClearButton);
        titleEditClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEdit.setText("");
            }
        });

        memberFilter  = new ContactListItemAdapter.Filter() {
            @Override
            public boolean apply(ContactListItem item) {
                // memberUids is read each time the filter runs, so the uids loaded in onResume
                // apply. For example, a UserRecordItem with uid "u2" passes only if "u2" is in the
                // list, and every other item type is dropped.
                return item instanceof UserRecordItem && memberUids.contains(((UserRecordItem)item).getUid());
            }
        };

        return contentView;
    }

    public void beginTitleEdit() {
        // The editor starts from the current title with all of it selected, so typing replaces it.
        titleEdit.setText(title.getText());

        AnimatorUtils.crossfade(new View[] { header }, new View[] { titleEditOverlay });

        titleEdit.requestFocus();
        titleEdit.selectAll();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard right after the editor takes focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void endTitleEdit() {
        ViewUtils.hideSoftKeyboard(getActivity());
        ImeUtils.setImeVisibility(titleEdit, false);

        title.setText(titleEdit.getText());
        titleEdit.clearFocus();
        title.clearFocus();
        title.setSelected(false);

        // Reverses the crossfade done in beginTitleEdit.
        AnimatorUtils.crossfade(new View[] { titleEditOverlay }, new View[] { header });

        // Persist the new name only for an existing group whose name actually changed
        if (gid != null) {
            UserGroupRecord group = UserGroupCache.getInstance().getUserGroup(gid);
            String newName = title.getText().toString();
            if (group != null && !TextUtils.equals(group.getName(), newName)) {
                // The rename is applied to a clone of the cached record, and the clone is then
                // saved.
                UserGroupRecord updated = group.clone();
                updated.setName(newName);
                updated.save();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The view reference is dropped with the view, so a view that no longer exists isn't held.
        contentView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Intent intent = getActivity().getIntent();

        List< String > extraUids = intent.getStringArrayListExtra("member_uids");
        // The intent's list is copied, so appending the group's members below leaves the extra
        // unchanged; a missing extra becomes an empty list.
        memberUids = extraUids != null ? new ArrayList<String>(extraUids) : null;
        if (memberUids == null) {
            memberUids = new ArrayList<>(0);
        }

        gid = intent.getStringExtra("gid");
        if (gid != null) {
            // For an existing group, both the title and the editor start from the cached name, and
            // the group's stored member uids are appended to any uids passed in the intent.
            titleEdit.setText(UserGroupCache.getInstance().getUserGroup(gid).getName());
            title.setText(UserGroupCache.getInstance().getUserGroup(gid).getName());
            memberUids.addAll(UserGroupCache.getInstance().getAllMemberUidsOfGroup(gid));
        } else {
            // A new group opens the name editor after 250 ms, posted on the content view, so focus
            // and the keyboard are requested a quarter second after resume.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginTitleEdit();
                }
            }, 250);
        }

        // The base class resumes only after memberUids and gid are set for this run.
        super.onResume();
    }

    @Override
    public ContactListItemAdapter.Filter getFilter() {
        return memberFilter;
    }

    public String getGroupName() {
        // Read from the editor field, which holds the latest text even while editing is still
        // open.
        return titleEdit.getText().toString();
    }

    public List< String > getMemberUids() {
        return memberUids;
    }

    @Override
    protected void setContactListItems(List< ContactListItem > contactListItems) {
        // Section headers are turned off before the base class gets the items.
        super.getItemAdapter().setShowSectionHeaders(false);
        super.setContactListItems(contactListItems);
    }

    private EditText titleEdit;
    private TextView title;
    private View header;
    private View titleEditOverlay;
    private View titleEditClearButton;
    private View backButton;
    private View contentView;
    private ContactListItemAdapter.Filter memberFilter;

    private List< String > memberUids;
    private String gid;
}
