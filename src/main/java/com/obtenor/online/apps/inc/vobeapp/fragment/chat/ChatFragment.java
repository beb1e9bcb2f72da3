/*
 * Shows one chat screen, either a one-to-one conversation or a group chat bound to a poll id, with
 * a message list, a composer with an emoji popup, a pinned-notes mode and a row of participant
 * avatars for switching conversations. The current conversation is held in chatPartner,
 * chatContext, chatPid and isGroupChat. Each switch (avatar click, avatar-stack collapse, notes
 * toggle) rewrites those fields, then calls updateViewStates and loadChatItems, which clears the
 * adapter and restarts one loader to refill it. onActivityCreated seeds the fields and view tags
 * from the intent, so it must run before onResume. onResume either asks for the poll to load and
 * waits for the poll_loaded broadcast to reach onPollLoaded, or loads a plain one-to-one chat at
 * once. Local broadcasts then feed new messages, acks, feed times, pins and poll events into the
 * adapter, while sent messages and pins are shown at once and queued as background tasks.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.service.FavoriteUsersManager;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventBean;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFormatter;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.PinNoteTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SendAckTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SendMessageTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateContactTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Emoji;
import com.obtenor.online.apps.inc.vobeapp.util.EmojiconUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.PollTitleView;
import com.obtenor.online.apps.inc.vobeapp.view.ProfileImageStackView;
import com.obtenor.online.apps.inc.vobeapp.view.ProfileImageView;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * getPid picks chatPid in group mode and chatContext otherwise, so that value keys poll lookups,
 * loading, participant lookups and the online-status pid.
 */
public class ChatFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(ChatFragment.class);

    private PinDragLayout pinDragLayout;
    /**
     * True exactly when chatPid is non-empty where it is set from the intent or from an avatar's
     * tags; onUserImageClicked forces it to false when it clears chatPid.
     */
    private boolean isGroupChat;
    /**
     * Copy of the Boolean in pinNoteButton's tag after togglePinnedNotes; PinDragLayout reads it
     * through isShowingPinnedNotes.
     */
    private boolean showingPinnedNotes;
    /**
     * Uid of the other user in one-to-one mode; it may be null in a group chat opened without a
     * partner.
     */
    private String chatPartner;
    /**
     * Poll id that a one-to-one chat is scoped to; getPid returns it whenever isGroupChat is
     * false.
     */
    private String chatContext;
    /**
     * Poll id of the group chat, or null in one-to-one mode; a non-empty value also routes
     * outgoing messages as group messages.
     */
    private String chatPid;
    /**
     * Its tag holds a Long running total of pinned notes, which updateNumberOfPinnedNotes adds to
     * and loadChatItems resets to 0.
     */
    private TextView numberPinnedNotesTextView;
    private View placeholder;
    private View pinNote;
    /**
     * Its tag holds a Boolean telling whether notes mode is on; isShowNotes and togglePinnedNotes
     * cast it, so the tag set in onActivityCreated must exist before either runs.
     */
    private View pinNoteButton;
    private ProfileImageStackView profileImageStackView;
    private PollTitleView chatHeaderTextView;
    private View progressBar;
    private EmojiconEditText messageEditText;
    private EmojiconsPopup emojiconsPopup;
    private ImageButton toggleEmoticonButton;
    private View sendButton;
    private RecyclerView messagesView;
    private View chatPartnerLeftPoll;
    private TextView chatPartnerLeftPollTextView;
    private View messageComposingView;
    private ColorSchema colorSchema;
    private ChatItemAdapter adapter;
    /**
     * Background task that builds the avatar row; onDestroy cancels it and onPostExecute checks
     * for cancellation.
     */
    private AsyncTask<String, Void, List<ParticipantRecord>> loadParticipants;
    private EventFormatter eventFormatter;
    /**
     * Set once onPollLoaded has run; it decides what onResume does and whether broadcasts other
     * than poll_loaded are handled at all.
     */
    private boolean pollWasLoaded;
    private ViewGroup contentView;
    private View newMessageNotification;
    /**
     * Current user's uid, read in onPollLoaded; it becomes the partner of outgoing group messages
     * and is dropped from the avatar list.
     */
    private String uid;

    /**
     * Refreshes the title; while in group mode updateChatTitle reposts it every second, and
     * onPause removes it.
     */
    private Runnable updateTitleRunnable;
    /**
     * Hides the new-message banner; showNewMessageNotification posts it with a 3000 ms delay and
     * onPause removes it.
     */
    private Runnable newMessageNotificationRunnable;
    /**
     * onChatItemsLoaded shows the keyboard on a first display only while this is false, then sets
     * it to true so that happens at most once.
     */
    private boolean keyboardShownOnFirstDisplay = true;

    public String getChatPartner() {
        return chatPartner;
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; it is kept as a field because later code posts delayed
        // runnables on it.
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_content, container, false);
        newMessageNotification = ViewUtils.findViewById(contentView, R.id.new_message_notification);
        newMessageNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable can fire after the fragment is detached, and getResources needs an
                // attached fragment, so it does nothing then.
                if (getActivity() != null) {
                    AnimatorUtils.fadeOut(newMessageNotification, View.GONE, getResources().getInteger(android.R.integer.config_shortAnimTime));
                }
            }
        };

        pinNote = ViewUtils.findViewById(contentView, R.id.pin_note);
        pinNoteButton = ViewUtils.findViewById(contentView, R.id.pin_note_button);
        messagesView = (RecyclerView) ViewUtils.findViewById(contentView, R.id.messages_view);
        messagesView.setHasFixedSize(true);
        // In group chats the pin controls fade out while the list is dragged and fade back in for
        // any other scroll state.
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Both sets are built once and reused; each branch cancels the opposite set first so
            // the two never animate alpha at once.
            AnimatorSet fadeOut = AnimatorUtils.createFadeInOutSet(false, null, null, pinNote, pinNoteButton);
            AnimatorSet fadeIn = AnimatorUtils.createFadeInOutSet(true, null, null, pinNote, pinNoteButton);

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (isGroupChat && getActivity() != null) {
                    int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            if (fadeIn.isRunning()) {
                                fadeIn.cancel();
                            }
                            if (!fadeOut.isRunning() && pinNote.getAlpha() > 0.0f) {
                                // Duration is scaled by the alpha left to remove, keeping the fade
                                // speed constant: with a 200 ms short time and alpha 0.5 the
                                // fade-out lasts 100 ms.
                                fadeOut.setDuration((long) (duration * pinNote.getAlpha()));
                                fadeOut.start();
                            }
                            break;
                        // Idle and settling both count as not dragging, so the controls return as
                        // soon as the finger lifts.
                        default:
                            if (fadeOut.isRunning()) {
                                fadeOut.cancel();
                            }
                            if (!fadeIn.isRunning() && pinNote.getAlpha() < 1.0f) {
                                // Scaled by the alpha still missing: from alpha 0.25 the fade-in
                                // takes 0.75 of the short animation time.
                                fadeIn.setDuration((long) (duration * (1.0f - pinNote.getAlpha())));
                                fadeIn.start();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means the list moved toward earlier messages, which hides the
                // keyboard.
                if (dy < 0) {
                    ViewUtils.hideSoftKeyboard(getActivity());
                }
            }
        });
        // Treats a press followed by a release with no move or scroll in between as a tap and
        // hides the keyboard; returning false leaves scrolling and clicks to the RecyclerView.
        messagesView.setOnTouchListener(new View.OnTouchListener() {
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            ViewUtils.hideSoftKeyboard(getActivity());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_SCROLL:
                        moved = true;
                        break;
                }
                return false;
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        messagesView.setLayoutManager(mLayoutManager);

        adapter = new ChatItemAdapter();
        // Clicking a sender's image switches from the group to a one-to-one chat with that user,
        // keeping the group's poll id as the chat context.
        adapter.setListener(new ChatItemAdapter.Listener() {
            @Override
            public void onUserImageClicked(UserRecord userRecord) {
                GoogleAnalytics.trackButtonPress("chat_user_image");
                String chatPartner = userRecord.getUid();
                // Clicking the current partner does nothing, which avoids a needless reload.
                if (!chatPartner.equals(ChatFragment.this.chatPartner)) {
                    ChatFragment.this.chatPartner = chatPartner;
                    // chatContext must take chatPid before chatPid is cleared, so getPid still
                    // returns the same poll after the switch.
                    chatContext = chatPid;
                    chatPid = null;
                    isGroupChat = false;
                    profileImageStackView.bringToFront(ChatFragment.this.chatPartner, chatContext);
                    updateViewStates();
                    loadChatItems(null, false);
                }
            }
        });
        messagesView.setAdapter(adapter);
        // Sets spacing by item view type; position 0 gets no offsets at all.
        messagesView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int childAdapterPosition = parent.getChildAdapterPosition(view);
                if (childAdapterPosition >= 1) {
                    ChatItemAdapter adapter = (ChatItemAdapter) parent.getAdapter();
                    // The last item gets 8dp below it; a type-2 last item has this replaced by 4dp
                    // in the switch below.
                    if (childAdapterPosition == adapter.getItemCount() - 1) {
                        outRect.bottom = (int) Math.ceil(ViewUtils.convertDpToPixels(8f, view.getContext()));
                    }

                    // Type 2 gets 16dp above and 4dp below; types 3 and 4 are both cast to
                    // MessageRecordItem and spaced by who sent them.
                    switch (adapter.getItemViewType(childAdapterPosition)) {
                        case 2:
                            outRect.top = (int) Math.ceil(ViewUtils.convertDpToPixels(16f, view.getContext()));
                            outRect.bottom = (int) Math.ceil(ViewUtils.convertDpToPixels(4f, view.getContext()));
                            break;
                        case 3:
                        case 4:
                            if (childAdapterPosition > 0) {
                                switch (adapter.getItemViewType(childAdapterPosition - 1)) {
                                    case 3:
                                    case 4:
                                        MessageRecordItem thisItem = (MessageRecordItem) adapter.getItemAt(childAdapterPosition);
                                        MessageRecordItem prevItem = (MessageRecordItem) adapter.getItemAt(childAdapterPosition - 1);
                                        // A change of sender opens an 8dp gap, while consecutive
                                        // items from one uid overlap by 4dp; at density 2.625,
                                        // -4dp is -10.5 px, which Math.ceil turns into -10.
                                        if (!VobeTextUtils.equals(thisItem.getUid(), prevItem.getUid())) {
                                            outRect.top = (int) Math.ceil(ViewUtils.convertDpToPixels(8f, view.getContext()));
                                        } else {
                                            outRect.top = (int) Math.ceil(ViewUtils.convertDpToPixels(-4f, view.getContext()));
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                }
            }
        });

        chatHeaderTextView = (PollTitleView) ViewUtils.findViewById(contentView, R.id.chat_header_text_view);

        profileImageStackView = (ProfileImageStackView) ViewUtils.findViewById(contentView, R.id.profile_image_stack_view);
        // Expanding the stack fades the title out, and collapsing on an avatar fades it back and
        // switches to the conversation stored in that avatar's tags.
        profileImageStackView.setListener(new ProfileImageStackView.Listener() {
            @Override
            public boolean onExpand(View view) {
                // With one child the title is left visible and false is returned to the stack
                // view.
                if (profileImageStackView.getChildCount() != 1) {
                    int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    ObjectAnimator.ofFloat(chatHeaderTextView, "alpha", 0f).setDuration(duration).start();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onCollapse(View view) {
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator.ofFloat(chatHeaderTextView, "alpha", 1f).setDuration(duration).start();

                // The group avatar carries only tag_chat_pid, set in onPollLoaded, so collapsing
                // on it yields a null partner and context with a non-null pid.
                String chatPartner = (String) view.getTag(R.id.tag_chat_partner);
                String chatContext = (String) view.getTag(R.id.tag_chat_context);
                String chatPid = (String) view.getTag(R.id.tag_chat_pid);
                // Reloads only when at least one of the three ids differs from the current ones;
                // TextUtils.equals treats two nulls as equal.
                if (!TextUtils.equals(chatPartner, ChatFragment.this.chatPartner) ||
                        !TextUtils.equals(chatContext, ChatFragment.this.chatContext) ||
                        !TextUtils.equals(chatPid, ChatFragment.this.chatPid)) {
                    ChatFragment.this.chatPartner = chatPartner;
                    ChatFragment.this.chatContext = chatContext;
                    ChatFragment.this.chatPid = chatPid;
                    // Group mode is derived from the pid again, so choosing the group avatar turns
                    // group mode back on.
                    isGroupChat = !TextUtils.isEmpty(ChatFragment.this.chatPid);
                    updateViewStates();
                    loadChatItems(null, false);
                }
                return true;
            }
        });
        progressBar = ViewUtils.findViewById(contentView, R.id.progress_bar);
        messageComposingView = ViewUtils.findViewById(contentView, R.id.message_composing);
        chatPartnerLeftPoll = ViewUtils.findViewById(contentView, R.id.chat_partner_left_poll);
        chatPartnerLeftPollTextView = (TextView) ViewUtils.findViewById(contentView, R.id.chat_partner_left_poll_text_view);
        messageEditText = (EmojiconEditText) ViewUtils.findViewById(contentView, R.id.message_edit_text);
        // Emoji glyphs are sized to the field's line height so they line up with the text.
        messageEditText.setEmojiconSize(messageEditText.getLineHeight());
        sendButton = ViewUtils.findViewById(contentView, R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("chat_send_message");
                appendNewMessage(messageEditText);
            }
        });

        // Grows the input one line at a time as text wraps, up to the configured line limit.
        messageEditText.addTextChangedListener(new TextWatcherAdapter() {
            int lineCount = 0;

            @Override
            public void afterTextChanged(final Editable s) {
                final int lineCount = messageEditText.getLineCount();
                // With a limit of 5, text that wraps to 3 lines sets 3 lines; at 5 or more nothing
                // changes, so the field stays at its last height of at most 4 lines.
                if (lineCount != this.lineCount &&
                        lineCount < getResources().getInteger(R.integer.max_lines_message_inputfield)) {

                    messageEditText.setLines(lineCount);
                    // The taller input shrinks the list, so the last message is scrolled back into
                    // view.
                    ensureLastMessageIsVisible();
                    // The local lineCount shadows the field; this updates the remembered count so
                    // the same count is not applied again.
                    this.lineCount = lineCount;
                }
            }
        });

        View closeButton = ViewUtils.findViewById(contentView, R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("chat_close");
                ViewUtils.hideSoftKeyboard(getActivity());
                getActivity().finish();
                // The slide transition is set right after finish so the screen leaves toward the
                // right.
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });
        placeholder = ViewUtils.findViewById(contentView, R.id.placeholder);

        // Both calls need contentView assigned; initEmoticons also sets toggleEmoticonButton,
        // which togglePinnedNotes animates.
        initPinning();
        initEmoticons(contentView, messageEditText);

        eventFormatter = new EventFormatter(getActivity());

        // Wrapping the call in one runnable object lets it be posted repeatedly and removed by
        // identity in onPause.
        updateTitleRunnable = new Runnable() {
            @Override
            public void run() {
                updateChatTitle();
            }
        };
        return contentView;
    }

    /**
     * Wires drag-to-pin: PinDragLayout reports drag positions, and this fragment maps them to list
     * rows, highlights them and pins on drop.
     */
    private void initPinning() {
        numberPinnedNotesTextView = (TextView) ViewUtils.findViewById(contentView, R.id.number_of_pinned_notes);
        numberPinnedNotesTextView.setText("");

        pinDragLayout = (PinDragLayout) ViewUtils.findViewById(contentView, R.id.pin_drag_layout);
        pinDragLayout.initPinDragging(contentView, this, new PinDragLayout.PinDragListener() {
            @Override
            public void togglePinnedNotes() {
                ChatFragment.this.togglePinnedNotes();
            }

            @Override
            public boolean isShowingPinnedNotes() {
                return showingPinnedNotes;
            }

            // While a pin is dragged the pin note fades out; dropPin fades it back whatever the
            // outcome.
            @Override
            public void beginDragPin() {
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator.ofFloat(pinNote, "alpha", 0f).setDuration(duration).start();
            }

            @Override
            public void dragPinLocation(float x, float y) {
                // getPosition returns null off any outgoing message text, which clears the
                // highlight.
                Integer position = getPosition(x, y);
                if (position != null) {
                    adapter.highlightPosition(position);
                } else {
                    adapter.highlightPosition(null);
                }
            }

            // Only an outgoing message that is not yet pinned can be pinned; the highlight is
            // cleared and the pin note restored in every case, and the return value tells whether
            // a pin happened.
            @Override
            public boolean dropPin(float x, float y) {
                boolean pinned = false;
                Integer position = getPosition(x, y);
                if (position != null) {
                    MessageRecord messageRecord = adapter.getMessageRecordForPosition(position);
                    if (messageRecord != null && !messageRecord.isIncoming() && !messageRecord.isPinned()) {
                        pinNote(messageRecord);
                        pinned = true;

                        // After a successful pin the button is reset to transparent and faded back
                        // in.
                        pinNoteButton.setAlpha(0f);
                        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                        ObjectAnimator.ofFloat(pinNoteButton, "alpha", 1f).setDuration(duration).start();
                    }
                }
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator.ofFloat(pinNote, "alpha", 1f).setDuration(duration).start();
                adapter.highlightPosition(null);
                return pinned;
            }
        });
    }

    /**
     * Converts x and y into messagesView's coordinates by subtracting its offset, then returns the
     * adapter position only when the point lies inside an outgoing message's text view.
     */
    private Integer getPosition(float x, float y) {
        x -= messagesView.getX();
        y -= messagesView.getY();
        View view = messagesView.findChildViewUnder(x, y);
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = messagesView.getChildViewHolder(view);
            if (viewHolder != null && viewHolder instanceof OutgoingMessageRecordItem.ViewHolder) {
                TextView messageText = ((OutgoingMessageRecordItem.ViewHolder) viewHolder).messageText;
                messageText.getLocationOnScreen(new int[]{0, 0});
                float left = messageText.getLeft();
                // The text view's top and bottom are shifted by the row's top and translationY to
                // reach list coordinates; left and right are used as they are.
                float top = messageText.getTop() + view.getTranslationY() + view.getTop();
                float right = messageText.getRight();
                float bottom = messageText.getBottom() + view.getTranslationY() + view.getTop();

                if (x >= left && y >= top && x <= right && y <= bottom) {
                    int position = messagesView.getChildAdapterPosition(view);
                    // A row that is being removed reports a negative position, which is treated as
                    // no hit.
                    if (position >= 0) {
                        return position;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flips between the pinned-notes list and the normal chat, animating the pin button and the
     * composer controls.
     */
    public void togglePinnedNotes() {
        GoogleAnalytics.trackButtonPress("chat_pin_message");
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The tag holds the mode before the flip; true means notes are showing now and are being
        // closed.
        boolean isShowNotes = (Boolean) pinNoteButton.getTag();
        if (isShowNotes) {
            ObjectAnimator.ofFloat(pinNoteButton, "rotation", -90f, 0f).setDuration(duration).start();
            ObjectAnimator.ofFloat(numberPinnedNotesTextView, "alpha", 0f, 1f).setDuration(duration).start();
            ObjectAnimator.ofFloat(toggleEmoticonButton, "alpha", 0f, 1f).setDuration(duration).start();
            ObjectAnimator.ofFloat(sendButton, "alpha", 0f, 1f).setDuration(duration).start();
            ObjectAnimator.ofFloat(messageEditText, "alpha", 0f, 1f).setDuration(duration).start();
        } else {
            // Entering notes mode hides the keyboard before the composer fades out.
            ImeUtils.setImeVisibility(messageEditText, false);
            ObjectAnimator.ofFloat(pinNoteButton, "rotation", 0f, -90f).setDuration(duration).start();
            ObjectAnimator.ofFloat(numberPinnedNotesTextView, "alpha", 1f, 0f).setDuration(duration).start();
            ObjectAnimator.ofFloat(toggleEmoticonButton, "alpha", 1f, 0f).setDuration(duration).start();
            ObjectAnimator.ofFloat(sendButton, "alpha", 1f, 0f).setDuration(duration).start();
            ObjectAnimator.ofFloat(messageEditText, "alpha", 1f, 0f).setDuration(duration).start();
        }
        // The tag must be updated before loadChatItems, because loadChatItems calls
        // updateChatTitle, which reads it through isShowNotes to choose the notes title.
        showingPinnedNotes = !isShowNotes;
        pinNoteButton.setTag(showingPinnedNotes);
        loadChatItems(null, showingPinnedNotes);
    }

    private void initEmoticons(View contentView, EmojiconEditText messageEditText) {
        toggleEmoticonButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.emoticon_button);
        // EmojiconUtils wires the popup to the edit text and the toggle button; the listener below
        // keeps the list and the popup in step with the keyboard.
        emojiconsPopup = EmojiconUtils.initEmojiconEditText(getActivity(), contentView, messageEditText, toggleEmoticonButton);
        emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // When the keyboard opens the list jumps to its last item, if there is one, so the
                // newest message stays visible.
                if (adapter.getItemCount() > 0) {
                    messagesView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onKeyboardClose() {
                // When the keyboard closes, an open emoji popup is dismissed along with it.
                if (emojiconsPopup.isShowing()) {
                    emojiconsPopup.dismiss();
                }
            }
        });
    }

    private void ensureLastMessageIsVisible() {
        // The guard keeps an empty list from being asked to scroll to position -1.
        if (adapter.getItemCount() > 0) {
            messagesView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Sends the edit text's trimmed content; in one-to-one mode with a blacklisted partner it
     * first asks, and on OK queues an UpdateContactTask to FRIEND before sending.
     */
    private void appendNewMessage(EditText messageEditText) {
        Editable message = messageEditText.getText();
        if (message != null) {
            // Whitespace-only input trims to an empty string and sends nothing, leaving the field
            // as it is.
            final String text = message.toString().trim();
            if (!TextUtils.isEmpty(text)) {
                if (!isGroupChat) {
                    final UserRecord user = Cache.getInstance().getUserUncached(chatPartner);
                    if (user != null && UserType.valueOfType(user.getType()) == UserType.BLACKLIST) {
                        Dialogs dialogs = new Dialogs(getActivity());
                        dialogs.showOkCancelDialog(getString(R.string.alert_message_blocked, user.getName()),
                                new Dialogs.OkCancelListener() {
                                    @Override
                                    public void onOk() {
                                        TaskQueueManager.getInstance().addToQueue(new UpdateContactTask(getActivity(), user.getUid(),
                                                UserType.FRIEND));
                                        appendNewMessage(messageEditText, text);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        // The text stays in the field while the dialog is open; cancelling sends
                        // nothing.
                        return;
                    }
                }
                appendNewMessage(messageEditText, text);
            }
        }
    }

    /**
     * Builds the outgoing record, shows it at once, clears the input and queues a SendMessageTask
     * for delivery.
     */
    private void appendNewMessage(EditText messageEditText, String text) {
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.setMid(IdUtils.generateLocalID());
        messageRecord.setIncoming(false);
        Date now = new Date();
        messageRecord.setSent(now);
        // Sent and fed are both set to the same moment of creation.
        messageRecord.setFed(now);
        // One-to-one messages go to chatPartner, while group messages carry the user's own uid,
        // read in onPollLoaded, as partner.
        messageRecord.setPartner(TextUtils.isEmpty(chatPid) ? chatPartner : uid);
        messageRecord.setContext(chatContext);
        messageRecord.setPid(chatPid);
        messageRecord.setMsg(Emoji.replaceInText(text));
        // Only group messages get an empty ack list.
        if (!TextUtils.isEmpty(chatPid)) {
            messageRecord.setAcks(new ArrayList<>(0));
        }

        // addMessageRecord returns the row the record was inserted at, which is then scrolled to.
        int position = adapter.addMessageRecord(messageRecord);
        messagesView.smoothScrollToPosition(position);
        messageEditText.setText("");
        // Shrinks the emptied input back to a single line.
        messageEditText.setLines(1);

        SendMessageTask task = new SendMessageTask(getActivity(), messageRecord);
        TaskQueueManager.getInstance().addToQueue(task);

        // Group chats opened without a partner have a null chatPartner and skip the favorite
        // update.
        if (chatPartner != null) {
            FavoriteUsersManager.getInstance().addFavoriteUser(chatPartner);
        }

        // The list is no longer empty, so the placeholder fades out.
        updatePlaceholder();
    }

    /**
     * Pins a copy, so the adapter receives a new record with pinned set, the counter grows by one
     * and a PinNoteTask is queued; an already pinned record changes nothing.
     */
    private void pinNote(MessageRecord messageRecord) {
        LOGGER.i("pinNote: mid=" + messageRecord.getMid());
        if (!messageRecord.isPinned()) {
            MessageRecord pinnedRecord = messageRecord.clone();
            pinnedRecord.setPinned(true);
            adapter.updateMessageRecord(pinnedRecord);

            updateNumberOfPinnedNotes(1);

            PinNoteTask task = new PinNoteTask(getActivity(), pinnedRecord);
            TaskQueueManager.getInstance().addToQueue(task);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        chatPid = intent.getStringExtra("chatPid");
        // Group mode is implied by a non-empty chatPid extra.
        isGroupChat = !TextUtils.isEmpty(chatPid);
        chatPartner = intent.getStringExtra("chatPartner");
        chatContext = intent.getStringExtra("chatContext");

        // The 0L seed lets updateNumberOfPinnedNotes cast the tag to long, and false lets
        // isShowNotes cast its tag to Boolean.
        numberPinnedNotesTextView.setTag(0l);
        numberPinnedNotesTextView.setText("");
        pinNoteButton.setTag(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a poll id, items load only after the poll_loaded broadcast calls onPollLoaded.
        // Without one, a one-to-one chat hides the pin controls, loads directly and clears its
        // unread flag and notification.
        if (getPid() != null) {
            // Only the first resume asks GlobalState to load the poll and send the poll_loaded
            // broadcast; later resumes just register the poll as current again.
            if (!pollWasLoaded) {
                GlobalState.getInstance().triggerPollLoading(getActivity(), getPid(), GlobalState.SEND_POLL_LOADED_BROADCAST);
            } else {
                OnlineStatusManager.getInstance().setCurrentPid(getPid());
            }
        } else if (getChatPartner() != null) {
            updateViewStates();
            loadChatItems(null, false);

            releaseNewOneOneChatMessageWithoutVobe();
        }

        // Checks online-status expiry once a second by reposting itself; it is not removed in
        // onPause and stops once isRunning returns false.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning()) {
                    OnlineStatusManager.getInstance().handleOnlineStatusExpiration(getActivity());
                    contentView.postDelayed(this, 1000l);
                }
            }
        }, 1000l);

        // First title refresh after one second; in group mode updateChatTitle keeps reposting it.
        contentView.postDelayed(updateTitleRunnable, 1000l);
    }

    @Override
    public void onPause() {
        super.onPause();

        contentView.removeCallbacks(newMessageNotificationRunnable);
        contentView.removeCallbacks(updateTitleRunnable);
        OnlineStatusManager.getInstance().setCurrentPid(null);
    }

    /**
     * In one-to-one mode this is chatContext, which is null for a chat opened with no poll.
     */
    public String getPid() {
        return isGroupChat ? chatPid : chatContext;
    }

    /**
     * Clears FLAG_NEW_OOO_MSG on the partner inside a database transaction, broadcasts
     * user_updated with the uid so other screens refresh, then cancels the partner's chat
     * notification.
     */
    private void releaseNewOneOneChatMessageWithoutVobe() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                UserRecord userRecord = Cache.getInstance().getUserForUpdate(getChatPartner());
                // A user without the flag is left unsaved and no broadcast is sent.
                if (userRecord != null && userRecord.isFlags(UserRecord.FLAG_NEW_OOO_MSG)) {
                    userRecord.setFlags(UserRecord.FLAG_NEW_OOO_MSG, false);
                    Cache.getInstance().saveUser(userRecord);

                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BubblesApp.getContext());
                    manager.sendBroadcast(Task.createLocalBroadcast("user_updated").putExtra("uid", userRecord.getUid()));
                }
            }
        });
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hash of the CHAT type value joined with the partner uid, so
        // it must be built the same way wherever that notification is posted.
        notificationManager.cancel((NotificationEventType.CHAT.getType() + chatPartner).hashCode());
    }

    /**
     * A null date starts a fresh load that clears the list, resets the pinned count and refreshes
     * the title; a non-null date fetches an older page before that date and keeps existing items.
     */
    private void loadChatItems(final Date theDate, final boolean pinned) {
        if (theDate == null) {
            adapter.clearItems();
            adapter.setIsGroupChat(isGroupChat);
            numberPinnedNotesTextView.setTag(0l);
            updateChatTitle();
        }
        // A fresh load uses the current time as its date.
        final Date date = theDate == null ? new Date() : theDate;
        // Restarting loader 2 replaces any load still running, so only the latest request
        // delivers; the callbacks capture theDate and pinned.
        getLoaderManager().restartLoader(2, null, new LoaderManager.LoaderCallbacks<LoadChatItems.Result>() {
            @Override
            public Loader<LoadChatItems.Result> onCreateLoader(int id, Bundle args) {
                progressBar.setBackgroundResource(R.drawable.chat_loading_progress);
                Drawable background = progressBar.getBackground();
                if (background instanceof Animatable) {
                    ((Animatable) background).start();
                }

                // Bit 2 asks for pinned notes only and bit 1 marks a fresh load; toggling notes on
                // gives a null date with pinned true, so flags is 3.
                int flags = 0;
                if (pinned) {
                    flags |= 2;
                }
                if (theDate == null) {
                    flags |= 1;
                }
                return new ChatItemsLoader(getActivity(), isGroupChat, getPid(), chatPartner, date, flags, colorSchema);
            }

            @Override
            public void onLoadFinished(Loader<LoadChatItems.Result> loader, LoadChatItems.Result result) {
                // A null theDate tells onChatItemsLoaded this is a first display.
                onChatItemsLoaded(result.chatItems, result.midMessageMap, result.numberOfPinnedNotes, theDate == null);
                // Once loaded, the animated loading background is replaced by the schema's bubbles
                // color, or white before a schema exists.
                progressBar.setBackgroundColor(colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE);
            }

            @Override
            public void onLoaderReset(Loader<LoadChatItems.Result> loader) {
                // On reset the bar falls back to the platform's indeterminate drawable, started if
                // it is animatable.
                progressBar.setBackgroundResource(android.R.drawable.progress_indeterminate_horizontal);
                Drawable background = progressBar.getBackground();
                if (background instanceof Animatable) {
                    ((Animatable) background).start();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadParticipants != null) {
            // Cancelling with interrupt lets doInBackground stop at its next isCancelled check,
            // and onPostExecute skips results after cancellation.
            loadParticipants.cancel(true);
            loadParticipants = null;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, final Intent intent) {
        if ("poll_loaded".equals(action)) {
            String pid = intent.getStringExtra("pid");
            String myPid = getPid();
            if (pid.equals(myPid)) {
                onPollLoaded();
            }
        }

        if (getPid() == null || pollWasLoaded) {
            switch (action) {
                case "chat_message_received":
                    final MessageRecord messageRecord = (MessageRecord) intent.getSerializableExtra("record");
                    LOGGER.i("onLocalBroadcastReceived: MESSAGE_CHAT_MESSAGE_RECEIVED partner=" + messageRecord.getPartner() +
                            ", context=" + messageRecord.getContext());
                    // A message belongs on this screen when it is a one-to-one message from
                    // chatPartner with no pid, or a group message whose pid equals chatPid.
                    if ((TextUtils.equals(chatPartner, messageRecord.getPartner()) && TextUtils.isEmpty(messageRecord.getPid())) ||
                            (!TextUtils.isEmpty(chatPid) && TextUtils.equals(chatPid, messageRecord.getPid()))) {
                        boolean isShowNotes = isShowNotes();
                        // In notes mode matching messages are not added to the list, and no ack is
                        // sent.
                        if (!isShowNotes) {
                            int position = adapter.addMessageRecord(messageRecord);
                            // If the list cannot scroll further down, the user is at the bottom
                            // and is scrolled to the new message; otherwise a tappable banner
                            // appears.
                            if (!messagesView.canScrollVertically(1)) {
                                messagesView.smoothScrollToPosition(position);
                            } else {
                                showNewMessageNotification(position);
                            }
                            updatePlaceholder();
                            Date date = new Date();
                            // Acks up to now; group chats pass the message's fed time as the first
                            // date, one-to-one chats pass null.
                            SendAckTask task = new SendAckTask(getActivity(), TextUtils.isEmpty(chatPid) ? null : messageRecord.getFed(), date,
                                    chatPartner, chatPid, true);
                            TaskQueueManager.getInstance().addToQueue(task);
                        }
                    } else {
                        // Messages for other conversations update the badge count on their avatar
                        // and expand the stack to show it.
                        if (TextUtils.isEmpty(messageRecord.getPid())) {
                            int messageCount = getOneOnOneChatCounters(messageRecord);
                            // updateBadge returns false when no avatar carries this partner, so a
                            // new profile is added and given the badge.
                            if (!profileImageStackView.updateBadge(R.id.tag_chat_partner, messageRecord.getPartner(), "message-count", messageCount, true, 1)) {
                                profileImageStackView.addProfile(messageRecord.getPartner(), messageRecord.getContext(), 1).
                                        updateBadge("message-count", messageCount, true);
                            }
                            profileImageStackView.expand(R.id.tag_chat_partner, messageRecord.getPartner());
                        } else {
                            int messageCount = getGroupChatCounters();
                            profileImageStackView.updateBadge(R.id.tag_chat_pid, messageRecord.getPid(), "message-count", messageCount, true, 1);
                            profileImageStackView.expand(R.id.tag_chat_pid, messageRecord.getPid());
                        }
                    }
                    break;
                case "chat_message_fed":
                    String mid = intent.getStringExtra("mid");
                    Date fed = (Date) intent.getSerializableExtra("fed");
                    // The adapter merges the fed time into the message with this mid.
                    adapter.integrateFed(mid, fed);
                    break;
                case "chat_message_ack":
                    String from = intent.getStringExtra("from");
                    String pid = intent.getStringExtra("pid");
                    // An ack from chatPartner marks one-to-one messages up to last; otherwise an
                    // ack whose pid is chatPid marks a range from first to last for that sender.
                    if (TextUtils.equals(chatPartner, from)) {
                        Date last = (Date) intent.getSerializableExtra("last");
                        adapter.integrateAck(last);
                    } else if (TextUtils.equals(chatPid, pid)) {
                        Date first = (Date) intent.getSerializableExtra("first");
                        Date last = (Date) intent.getSerializableExtra("last");
                        adapter.integrateAck(from, first, last);
                    }
                    break;
                case "chat_message_pinned":
                    mid = intent.getStringExtra("mid");
                    // The pinned count grows only when onMessagePinned returns true.
                    if (adapter.onMessagePinned(mid)) {
                        updateNumberOfPinnedNotes(1);
                    }
                    break;
                case "online_status_updated":
                    profileImageStackView.updateOnlineStatus();
                    break;
                case "poll_updated":
                    String updatedPid = intent.getStringExtra("pid");
                    // Needs the color schema from onPollLoaded and the current poll's id; anything
                    // else is ignored.
                    if (pollWasLoaded && colorSchema != null && TextUtils.equals(updatedPid, getPid())) {
                        PollRecord pollRecord = Cache.getInstance().getPoll(getPid());
                        EventBean eventBean = EventFactory.parseEvent(pollRecord);
                        // Events named you_pinned and you_group_msg are skipped.
                        if (eventBean != null && !"you_pinned".equals(eventBean.getName()) &&
                                !"you_group_msg".equals(eventBean.getName())) {
                            String event = eventFormatter.toLocalString(eventBean, false);
                            PollEventItem item = new PollEventItem(event, eventBean.getTime(), colorSchema);
                            // The event is added only when binarySearch returns a negative value,
                            // so a repeated poll update does not add the same event twice.
                            if (adapter.binarySearch(item) < 0) {
                                adapter.addItem(item);
                                ensureLastMessageIsVisible();
                                updatePlaceholder();
                            }
                        }
                    }
                    break;
                case "participant_updated":
                    // A change to the partner may mean they left, so the composer and left-poll
                    // views are re-evaluated.
                    if (chatPartner != null && chatPartner.equals(intent.getStringExtra("uid"))) {
                        updateViewStates();
                    }
                    break;
            }
        }
    }

    /**
     * Shows a banner that, when tapped, scrolls to the new message and hides itself; untapped, it
     * fades out after 3000 ms.
     */
    private void showNewMessageNotification(final int position) {
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        newMessageNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("chat_new_message_notification");
                newMessageNotification.setOnClickListener(null);
                contentView.removeCallbacks(newMessageNotificationRunnable);
                AnimatorUtils.fadeOut(newMessageNotification, View.GONE, duration);
                messagesView.smoothScrollToPosition(position);
            }
        });
        newMessageNotification.setVisibility(View.VISIBLE);
        AnimatorUtils.fadeIn(newMessageNotification, duration);

        // Removing before posting restarts the 3000 ms timer for each new message instead of
        // letting an earlier post hide the banner too soon.
        contentView.removeCallbacks(newMessageNotificationRunnable);
        contentView.postDelayed(newMessageNotificationRunnable, 3000);
    }

    private boolean isShowNotes() {
        return (Boolean) pinNoteButton.getTag();
    }

    /**
     * Sums all ONE_ON_ONE_CHAT counters of the partner; counters of 2 and 3 give a badge of 5.
     */
    private int getOneOnOneChatCounters(MessageRecord messageRecord) {
        int messageCount = 0;
        List<CounterRecord> counters = Cache.getInstance().getCountersOfUser(messageRecord.getPartner());
        for (CounterRecord counter : counters) {
            if (counter.getType() == CounterType.ONE_ON_ONE_CHAT.getDbValue()) {
                messageCount += counter.getCount();
            }
        }
        return messageCount;
    }

    /**
     * Sums the GROUP_CHAT counters of the current poll.
     */
    private int getGroupChatCounters() {
        int messageCount = 0;
        List<CounterRecord> counters = Cache.getInstance().getCountersOfPoll(getPid());
        for (CounterRecord counter : counters) {
            if (counter.getType() == CounterType.GROUP_CHAT.getDbValue()) {
                messageCount += counter.getCount();
            }
        }
        return messageCount;
    }

    /**
     * Runs once per fragment: reads the uid and color schema, sizes the avatar row, builds it in
     * the background, then configures the adapter and loads the first page.
     */
    private void onPollLoaded() {
        if (!pollWasLoaded) {
            uid = Settings.getInstance().getUid();
            PollRecord pollRecord = Cache.getInstance().getPoll(getPid());
            colorSchema = ColorSchemaManager.getInstance().getSchema(pollRecord);

            Rect windowFrame = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
            float imageSize = ViewUtils.convertDpToPixels(56, getActivity());
            // One avatar's width is reserved: a 1080 px wide window with 56dp avatars at 168 px
            // gives (1080 - 168) / 168 = 5.43, so 5 profiles.
            final int numProfiles = (int) ((windowFrame.width() - imageSize) / imageSize);
            profileImageStackView.setMaxProfiles(numProfiles);

            loadParticipants = new AsyncTask<String, Void, List<ParticipantRecord>>() {
                @Override
                protected List<ParticipantRecord> doInBackground(String... params) {
                    // Maps each participant uid to the time of their last one-on-one message, used
                    // only for sorting.
                    final Map<String, Date> lastOneOnOneMessageUidDateMap = new HashMap<>();
                    List<ParticipantRecord> participantsOfPoll = Cache.getInstance().getParticipantsOfPoll(getPid());
                    Iterator<ParticipantRecord> it = participantsOfPoll.iterator();
                    ParticipantRecord chatPartnerRecord = null;
                    // Cancellation is checked between steps so a destroyed fragment stops the work
                    // early and returns null.
                    while (!isCancelled() && it.hasNext()) {
                        if (isCancelled()) {
                            return null;
                        }
                        ParticipantRecord participantRecord = it.next();
                        // Removes the current user from the fetched list.
                        if (uid.equals(participantRecord.getUid())) {
                            it.remove();
                        } else {
                            if (chatPartner != null && chatPartner.equals(participantRecord.getUid())) {
                                // Remembered so the partner can be forced into the list if
                                // truncation drops them.
                                chatPartnerRecord = participantRecord;
                            }
                            lastOneOnOneMessageUidDateMap.put(participantRecord.getUid(),
                                    MessageCache.getInstance().lastOneOnOneMessage(participantRecord.getUid()));
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    Collections.sort(participantsOfPoll, new Comparator<ParticipantRecord>() {
                        @Override
                        public int compare(ParticipantRecord lhs, ParticipantRecord rhs) {
                            Date leftDate = lastOneOnOneMessageUidDateMap.get(lhs.getUid());
                            Date rightDate = lastOneOnOneMessageUidDateMap.get(rhs.getUid());
                            // Newest last message first, and users with no message go last; if A's
                            // date is later than B's and C has none, the order is A, B, C.
                            return leftDate == null ? rightDate == null ? 0 : 1 : rightDate == null ? -1 : rightDate.compareTo(leftDate);
                        }
                    });
                    if (isCancelled()) {
                        return null;
                    }
                    // Keeps numProfiles - 1 participants, leaving a slot for the group avatar
                    // added afterward; with 5 profiles, 4 participants remain.
                    if (participantsOfPoll.size() > numProfiles - 1) {
                        participantsOfPoll = participantsOfPoll.subList(0, numProfiles - 1);
                    }
                    // Reversed so the most recent chat partner is last in the list and is added
                    // last.
                    Collections.reverse(participantsOfPoll);
                    if (isCancelled()) {
                        return null;
                    }
                    if (chatPartnerRecord != null) {
                        boolean chatPartnerRecordIncluded = false;
                        for (ParticipantRecord participantRecord : participantsOfPoll) {
                            if (participantRecord.getUid().equals(chatPartnerRecord.getUid())) {
                                chatPartnerRecordIncluded = true;
                            }
                        }
                        // If the partner was cut off, the last element (the most recent after
                        // reversal) is replaced by the partner, so the count stays the same.
                        if (!chatPartnerRecordIncluded) {
                            participantsOfPoll.remove(participantsOfPoll.size() - 1);
                            participantsOfPoll.add(chatPartnerRecord);
                        }
                    }
                    return participantsOfPoll;
                }

                @Override
                protected void onPostExecute(List<ParticipantRecord> participantRecords) {
                    // A null result from a cancelled run adds nothing.
                    if (isCancelled() || participantRecords == null) {
                        return;
                    }
                    for (ParticipantRecord participantRecord : participantRecords) {
                        // One avatar per participant, tagged with the current poll id as context.
                        profileImageStackView.addProfile(participantRecord.getUid(), getPid());
                    }
                    // The group avatar is tinted with the bubbles color, badged with the group
                    // counter and tagged with the pid, so collapsing on it switches back to the
                    // group chat.
                    Drawable background = getResources().getDrawable(R.drawable.chat_participant_background);
                    background.setColorFilter(colorSchema.getBubblesColor(), PorterDuff.Mode.SRC_ATOP);
                    ProfileImageView imageView = profileImageStackView.addImageView(background, R.drawable.ic_group, null);
                    int messageCount = getGroupChatCounters();
                    imageView.registerBadge("message-count", messageCount, 10f);
                    imageView.setTag(R.id.tag_chat_pid, getPid());

                    // In a one-to-one chat opened from a poll, the partner's avatar is moved to
                    // the front.
                    if (!isGroupChat) {
                        profileImageStackView.bringToFront(chatPartner, chatContext);
                    }

                    OnlineStatusManager onlineStatusManager = OnlineStatusManager.getInstance();
                    onlineStatusManager.setCurrentPid(getPid());
                    profileImageStackView.updateOnlineStatus();
                }
            };
            loadParticipants.execute();

            // Runs on the main thread right after starting the task, so the adapter has its
            // participants before the first page loads.
            adapter.setParticipants(chatPid, colorSchema);
            updateViewStates();

            loadChatItems(null, false);
            // Set last; broadcasts after this point are no longer ignored.
            pollWasLoaded = true;
        }
    }

    /**
     * One-to-one mode hides the composer and shows a notice when the partner has left the poll,
     * and hides the pin controls; group mode shows the composer and pin controls. Both end with a
     * title refresh.
     */
    private void updateViewStates() {
        if (!isGroupChat) {
            // The participant is looked up in getPid's poll, which is chatContext here.
            ParticipantRecord participant = PollUtils.getParticipantByUid(getPid(), chatPartner);
            UserRecord user = Cache.getInstance().getUserUncached(chatPartner);
            if (participant != null && participant.hasLeft()) {
                messageComposingView.setVisibility(View.GONE);
                chatPartnerLeftPoll.setVisibility(View.VISIBLE);
                chatPartnerLeftPollTextView.setText(getString(R.string.chat_partner_left_poll_text_view, user.getName()));
                ImeUtils.setImeVisibility(messageEditText, false);
            } else {
                messageComposingView.setVisibility(View.VISIBLE);
                chatPartnerLeftPoll.setVisibility(View.GONE);
            }
            pinNote.setVisibility(View.INVISIBLE);
            pinNoteButton.setVisibility(View.INVISIBLE);
        } else {
            messageComposingView.setVisibility(View.VISIBLE);
            chatPartnerLeftPoll.setVisibility(View.GONE);
            pinNote.setVisibility(View.VISIBLE);
            pinNoteButton.setVisibility(View.VISIBLE);
        }

        updateChatTitle();
    }

    /**
     * Fades the view out, swaps title and subline when that half ends, then fades back in; each
     * half gets half the duration, so 200 ms gives 100 ms each, and a null duration keeps the
     * animator default.
     */
    private AnimatorSet fadeBetweenTitles(final PollTitleView textView, final CharSequence text, final CharSequence subline, final int pollColor, Integer duration) {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(textView, "alpha", 0f);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textView.setTitle(text);
                textView.setSubline(subline, pollColor);
            }
        });
        if (duration != null) {
            anim1.setDuration(duration / 2);
        }
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(textView, "alpha", 1f);
        if (duration != null) {
            anim2.setDuration(duration / 2);
        }

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(anim1, anim2);
        return set;
    }

    private void updateChatTitle(CharSequence chatTitle, CharSequence subline, int pollColor) {
        // Animates only when a title is already shown and differs; a first title or an unchanged
        // one is set directly.
        if (!TextUtils.isEmpty(chatHeaderTextView.getTitle()) && !TextUtils.equals(chatHeaderTextView.getTitle(), chatTitle)) {
            int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            fadeBetweenTitles(chatHeaderTextView, chatTitle, subline, pollColor, duration).start();
        } else {
            chatHeaderTextView.setTitle(chatTitle);
            chatHeaderTextView.setSubline(subline, pollColor);
        }
    }

    /**
     * The isAdded guard covers delayed runnable calls after detaching; notes mode has priority
     * over group and one-to-one titles.
     */
    private void updateChatTitle() {
        if (isAdded()) {
            if (isShowNotes()) {
                updateChatTitle(getResources().getString(R.string.chat_pinned_notes), null, 0);
            } else if (isGroupChat) {
                PollUtils pollUtils = new PollUtils(Cache.getInstance().getPoll(getPid()), getResources());
                updateChatTitle(pollUtils.getTitle(), pollUtils.getSubline(), pollUtils.getBubblesColor());
                // Each group-mode call posts the runnable again, which keeps the title refreshing
                // once a second while in group mode.
                contentView.postDelayed(updateTitleRunnable, 1000l);
            } else {
                UserRecord user = Cache.getInstance().getUserUncached(chatPartner);
                // With no cached user the title stays as it was.
                if (user != null) {
                    updateChatTitle(user.getName(), null, 0);
                }
            }
        }
    }

    /**
     * Adds a loaded page, wires its load-older item, acks the loaded range, clears the current
     * badge and hides the placeholder; an empty page only updates the placeholder.
     */
    private void onChatItemsLoaded(List<ChatItem> chatItems, Map<String, MessageRecordItem> midMessageMap, long numberOfPinnedNotes, boolean firstDisplay) {
        if (!chatItems.isEmpty()) {
            adapter.addItems(chatItems, midMessageMap);
            updateNumberOfPinnedNotes(numberOfPinnedNotes);
            final ChatItem firstChatItem = chatItems.get(0);
            // A leading LoadOlderMessagesItem loads the page before its own sort date; the
            // non-null date keeps the current items, and pinned is always false there.
            if (firstChatItem instanceof LoadOlderMessagesItem) {
                LoadOlderMessagesItem messagesItem = (LoadOlderMessagesItem) firstChatItem;
                messagesItem.setOnClickListener(new LoadOlderMessagesItem.OnClickListener() {
                    @Override
                    public void onClick(LoadOlderMessagesItem item) {
                        GoogleAnalytics.trackButtonPress("chat_load_older_messages");
                        loadChatItems(firstChatItem.getSortDate(), false);
                    }
                });
            }

            // Only a first display jumps to the bottom, so loading older pages does not move the
            // view.
            if (firstDisplay) {
                ensureLastMessageIsVisible();
            }

            Date first = firstChatItem.getSortDate();
            // Acks the range from the first to the last loaded item; one-to-one chats pass null as
            // the first date.
            SendAckTask task = new SendAckTask(getActivity(), TextUtils.isEmpty(chatPid) ? null : first,
                    chatItems.get(chatItems.size() - 1).getSortDate(), chatPartner, chatPid, true);
            TaskQueueManager.getInstance().addToQueue(task);

            // The badge of the conversation being shown is reset to 0.
            if (!TextUtils.isEmpty(chatPid)) {
                profileImageStackView.updateBadge(R.id.tag_chat_pid, chatPid, "message-count", 0, true, null);
            } else {
                profileImageStackView.updateBadge(R.id.tag_chat_partner, chatPartner, "message-count", 0, true, null);
            }
            // The placeholder is hidden and made transparent at once rather than faded.
            placeholder.setVisibility(View.GONE);
            placeholder.setAlpha(0f);
        } else {
            updatePlaceholder();
        }

        if (firstDisplay) {
            updateChatTitle();

            // The keyboard is shown 250 ms after the first display, and only while the flag is
            // false.
            if (!keyboardShownOnFirstDisplay) {
                keyboardShownOnFirstDisplay = true;
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImeUtils.setImeVisibility(messageEditText, true);
                    }
                }, 250l);
            }
        }
    }

    /**
     * Adds the given count to the total kept in the tag; with a tag of 3 and an argument of 1 the
     * text becomes "4". A total of 0 or less clears the text and leaves the tag unchanged.
     */
    private void updateNumberOfPinnedNotes(long numberOfPinnedNotes) {
        long total = numberOfPinnedNotes + (long) numberPinnedNotesTextView.getTag();
        if (total > 0) {
            numberPinnedNotesTextView.setText(Long.toString(total));
            numberPinnedNotesTextView.setTag(total);
        } else {
            numberPinnedNotesTextView.setText("");
        }
    }

    private void updatePlaceholder() {
        final Resources resources = getResources();
        // An empty list gets a message for notes mode, for group chats, or naming the one-to-one
        // partner; any item fades the placeholder out.
        if (adapter.getItemCount() == 0) {
            if (isShowNotes()) {
                TextView textView = (TextView) placeholder;
                textView.setText(resources.getString(R.string.chat_no_pinned_notes));
            } else if (isGroupChat) {
                TextView textView = (TextView) placeholder;
                textView.setText(resources.getString(R.string.chat_no_group_messages));
            } else {
                UserRecord user = Cache.getInstance().getUserUncached(chatPartner);
                TextView textView = (TextView) placeholder;
                textView.setText(resources.getString(R.string.chat_no_messages, user.getName()));
            }
            placeholder.setVisibility(View.VISIBLE);
            AnimatorUtils.fadeIn(placeholder, resources.getInteger(android.R.integer.config_shortAnimTime));
        } else {
            AnimatorUtils.fadeOut(placeholder, View.GONE, resources.getInteger(android.R.integer.config_shortAnimTime));
        }
    }
}
