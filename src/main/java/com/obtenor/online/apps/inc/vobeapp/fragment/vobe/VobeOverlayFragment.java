/*
 * Runs the overlay shown over a PollActivity's poll: header buttons with badge counters, the more
 * menu, new-bubble title entry, the poll title editor, participant dragging and the join-request
 * popup. Each flow reads the current poll through the activity's getAccessiblePoll and moves the
 * activity's Mode from DEFAULT to NEW_BUBBLE, DRAG_USER, EDIT_TITLE or MORE_MENU and back. Most
 * entry points check that mode first, so only one flow runs at a time. Changes go out as tasks
 * added to TaskQueueManager. Local broadcasts and onResume refresh badges and the more menu, and
 * image-bubble results come back through onActivityResult into finishNewBubble.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.vobe;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity.Mode;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.bubble.BubblePictureHelper;
import com.obtenor.online.apps.inc.vobeapp.promo.Promo;
import com.obtenor.online.apps.inc.vobeapp.promo.PromoHelper;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventBean;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFormatter;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateBubbleTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DeleteParticipantTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DeleteVoteTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SaveBubblePictureTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdatePollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.VoteTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.EmojiconUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.Objects;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.JoinPollRequestPopup;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.badge.BadgeView;
import com.obtenor.online.apps.inc.vobeapp.view.badge.RelativeLayoutWithBadges;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.more.MoreListItem;
import com.obtenor.online.apps.inc.vobeapp.view.more.MoreView;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleTitleEditListener;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantBallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollOverlay;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.VobeTitleEdit;
import com.obtenor.online.apps.inc.vobeapp.view.poll.VobeTitleEdit.Listener;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager.ClosePolicy;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager.Gravity;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager.OnTooltipClosingCallback;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.util.List;

/**
 * Owns its views for one view lifecycle: onCreateView looks them up, init wires popups and menus,
 * and onDestroyView drops the popup and contentView.
 */
public class VobeOverlayFragment extends BaseFragment {
	private static final Logger LOGGER = Logger.getLogger(VobeOverlayFragment.class);

	private PollOverlay contentView;

	private RelativeLayoutWithBadges pollHeader;
	private View pollTitleLayout;
	private ImageButton mainButton;
	private ImageButton chatButton;

	private ImageButton moreButton;
	private RelativeLayoutWithBadges moreBadgeWrapper;
	private ImageButton exitButton;

	private View bubbleTitleEditLayout;
	private EmojiconEditText bubbleTitleEdit;
	private ImageButton toggleEmoticonButton;
	private ImageButton bubbleWithImageButton;

	private EmojiconsPopup emojiconsPopup;
	private MoreView moreMenu;

	private VobeTitleEdit vobeTitleEdit;

	/**
	 * When true, the next call to finishNewBubble only resets this flag and returns, without
	 * tracking or queuing any task; newBubbleWithImage sets it.
	 */
	private boolean skipCallbackFinish;
	private JoinPollRequestPopup joinPollRequestPopup;
	/**
	 * Runnable that may be pending on contentView; onDestroyView and
	 * dismissJoinPollRequestNotifications remove it from the view's callbacks.
	 */
	private Runnable joinPollRequestPopupRunnable;

	/**
	 * Crossfade between the more and exit buttons during a drag; a running one is cancelled before
	 * a new one starts, so two crossfades never act on the buttons at once.
	 */
	AnimatorSet leavePollAnim;

	/**
	 * Enlarged drop zone around the more badge wrapper, built by dragUser during a drag; a drop
	 * inside it asks to leave the poll, a drop outside makes endDragUser clear it.
	 */
	Rect hitRect = null;

	private PollActivity getPollActivity() {
		return (PollActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.i("onCreateView");

		// The layout root must be a PollOverlay, or this cast fails; attachToRoot is false, so the
		// returned view is added by the fragment machinery rather than here.
		contentView = (PollOverlay) inflater.inflate(R.layout.fragment_vobeoverlay, container, false);

		contentView.addOnAttachStateChangeListener(new OnAttachStateChangeListener(){
			@Override
			public void onViewAttachedToWindow(View v) {
				LOGGER.i("onViewAttachedToWindow");
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				LOGGER.i("onViewDetachedFromWindow");
			}
		});

		pollHeader = (RelativeLayoutWithBadges) ViewUtils.findViewById(contentView, R.id.pollHeader);

		pollTitleLayout = ViewUtils.findViewById(contentView, R.id.pollTitleLayout);
		pollTitleLayout.setClickable(true);
		pollTitleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				beginEditTitle();
			}
		});

		mainButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.mainButton);
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the poll screen only in DEFAULT mode; while the more menu is open a tap
				// just closes it, and in any other mode the tap does nothing.
				if (getMode() == Mode.DEFAULT) {
					LOGGER.i("onMainButtonClick()");
					GoogleAnalytics.trackButtonPress("vobe_main");
					getPollActivity().finish();
					getPollActivity().
							overridePendingTransition(R.anim.homein, R.anim.slideout_slow);
				}
				else if (isMoreMenuShown()) {
					endMoreMenu();
				}
			}
		});
		// The badge keys registered here are the ones later used by updateBadge and
		// unregisterBadge, e.g. in updateTotalNewsCounter and prepareForTutorial.
		pollHeader.registerBadge("pollsWithNews", mainButton, 0);
		
		bubbleTitleEditLayout = ViewUtils.findViewById(contentView, R.id.bubbleTitleEditLayout);
		bubbleTitleEdit = (EmojiconEditText) ViewUtils.findViewById(contentView, R.id.newBubbleEditText);
		// The title entry stays hidden until beginNewBubble crossfades it in over the more badge
		// wrapper.
		bubbleTitleEditLayout.setVisibility(View.INVISIBLE);

		toggleEmoticonButton = (ImageButton) ViewUtils.findViewById(bubbleTitleEditLayout, R.id.emoticonToggle);
		
		bubbleWithImageButton = (ImageButton) ViewUtils.findViewById(bubbleTitleEditLayout, R.id.bubbleWithImageButton);
		bubbleWithImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalytics.trackButtonPress("new_bubble_with_image");
				newBubbleWithImage();
			}
		});

		chatButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.chatButton);
		pollHeader.registerBadge("newChatMessages", chatButton, 0);
		chatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getPollActivity().getMode() == Mode.DEFAULT) {
					GoogleAnalytics.trackButtonPress("vobe_chat");
					startChat();
				}
				else if (isMoreMenuShown()) {
					endMoreMenu();
				}
			}
		});
		
		moreButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.moreButton);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalytics.trackButtonPress("vobe_moremenu");
				
				// Opening the menu switches to MORE_MENU and dims the main and chat buttons to
				// half alpha; endMoreMenu reverts both.
				if (!isMoreMenuShown()) {
					moreMenu.show();
					getPollActivity().setMode(Mode.MORE_MENU);
					updateTopButtons(0.5f);
				}
			}
		});
		moreBadgeWrapper = (RelativeLayoutWithBadges) ViewUtils.findViewById(contentView, R.id.moreBadgeWrapper);
		// beginDragUser unregisters this badge while the exit button replaces the more button, and
		// endDragUser registers it again.
		moreBadgeWrapper.registerBadge("terminatedPoll", moreButton, 0);
		exitButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.exitButton);

		vobeTitleEdit = (VobeTitleEdit) ViewUtils.findViewById(contentView, R.id.vobeTitleEdit);
		vobeTitleEdit.setListener(new VobeTitleEdit.Listener() {
			@Override
			public void onDone() {
				endEditTitle();
			}
		});

		// init needs the views looked up above, so it must run after all of them.
		init(getPollActivity());

		return contentView;
	}

	private void init(Activity activity) {
		// Returns quietly when the view or activity is missing; in that case moreMenu and
		// joinPollRequestPopup stay null.
		if (contentView == null || activity == null) return;

		LOGGER.i("init");

		// One listener object serves both text changes and editor actions of the bubble title
		// field.
		BubbleTitleEditListener textChangeListener = new BubbleTitleEditListener((PollActivity) activity);
		bubbleTitleEdit.addTextChangedListener(textChangeListener);
		bubbleTitleEdit.setOnEditorActionListener(textChangeListener);
		emojiconsPopup = EmojiconUtils.initEmojiconEditText(activity, contentView, bubbleTitleEdit,
				toggleEmoticonButton);

		moreMenu = new MoreView(activity);
		moreMenu.setListener(new MoreView.Listener() {
			@Override
			public void onClose() {
				endMoreMenu();
			}

			@Override
			public void onItemClicked(MoreListItem moreListItem) {
				GoogleAnalytics.trackButtonPress("more_menu_item_"+moreListItem.getAction());
				getPollActivity().beginMoreItemAction(moreListItem);
			}

		});
		// The more menu is a child of the overlay itself, so it is shown and removed together with
		// contentView.
		contentView.addView(moreMenu);

		joinPollRequestPopup = new JoinPollRequestPopup(activity, contentView);
	}

	@Override
	public void onResume() {
		// Tutorial setup runs before super.onResume and before the counters below, so the header
		// buttons and their badges are already gone when counters update.
		if (getMode() == Mode.TUTORIAL || getActivity() instanceof PollTutorialActivity)
		{
			prepareForTutorial();
		}
		PollRecord poll = getAccessiblePoll(false);
		LOGGER.i("onResume: pid=" + (poll != null ? poll.getPid() : "<null>"));
		super.onResume();
		
		// Each resume recomputes badges, notifications, colours and the more menu from the cache,
		// so they reflect anything that changed while the fragment was paused.
		updateTerminatedPollCounter();
		cancelNotifications();
		updateChatMessagesCounter();

		updateCounterColor();
		updateMoreButtonIcon();
		moreMenu.update();
	}

	/**
	 * Alpha is set only on the main and chat buttons; the more button keeps its own alpha.
	 */
	public void updateTopButtons(float alpha)
	{
		mainButton.setAlpha(alpha);
		chatButton.setAlpha(alpha);
	}

	@Override
	public void onDestroyView() {
		LOGGER.i("onDestroyView");

		super.onDestroyView();

		// The pending runnable is removed before contentView is cleared, so it cannot run against
		// a view that is gone.
		if (joinPollRequestPopupRunnable != null) {
			contentView.removeCallbacks(joinPollRequestPopupRunnable);
			joinPollRequestPopupRunnable = null;
		}
		joinPollRequestPopup.dismiss();
		joinPollRequestPopup = null;
		contentView = null;
	}

	/**
	 * Opens the chat for the current poll: when the poll's latest cached message carries a
	 * context, the chat is keyed by that context and partner, otherwise by the poll id. Does
	 * nothing without an activity or an initialized accessible poll.
	 */
	public void startChat() {
		PollActivity pollActivity = getPollActivity();
		if (pollActivity != null) {
			PollRecord poll = getAccessiblePoll(true);
			if (poll != null) {
				MessageRecord lastMessage = MessageCache.getInstance().lastMessageOfVobe(poll.getPid());
				Intent intent = new Intent(pollActivity, ChatActivity.class);
				if (lastMessage != null && lastMessage.getContext() != null) {
					intent.putExtra("chatContext", lastMessage.getContext());
					intent.putExtra("chatPartner", lastMessage.getPartner());
				} else {
					intent.putExtra("chatPid", poll.getPid());
				}
				startActivity(intent);
				pollActivity.overridePendingTransition(R.anim.homein, R.anim.slideout_slow);
			}
		}
	}

	@Override
	protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
		// Actions not listed in the switch are ignored.
		switch (action) {
			case "poll_became_accessible": {
				cancelNotifications();
				updateTerminatedPollCounter();
				updateChatMessagesCounter();
				updateCounterColor();
				updateMoreButtonIcon();
				moreMenu.update();
				break;
			}
			case "poll_updated": {
				moreMenu.update();
				break;
			}
			case "poll_deleted": {
				cancelNotifications();
				break;
			}
			case "join_poll_requests_added": {
				// The new join requests arrive as a long array of ids and are passed on to the
				// popup.
				long[] ids = intent.getLongArrayExtra("ids");
				joinPollRequestPopup.show(ids);
				break;
			}
			case "chat_message_received": {
				MessageRecord messageRecord = (MessageRecord) intent.getSerializableExtra("record");
				PollActivity pollActivity = getPollActivity();
				PollRecord accessiblePoll = getAccessiblePoll(false);
				
				// A message is group chat when it has a poll id and no context; otherwise its
				// context stands in for the poll id, so a one-on-one message without a context
				// ends up with pid null.
				boolean isGroupChat = messageRecord.getPid() != null && messageRecord.getContext() == null;
				
				String pid = isGroupChat ? messageRecord.getPid() : messageRecord.getContext();
			
				boolean isOneonOneWithoutVobe = false;
				// Even without a poll id, the message still belongs to this screen when its
				// partner is a participant of the accessible poll.
				if (pid == null && accessiblePoll != null) {
					isOneonOneWithoutVobe = accessiblePoll.getState().getParticipantUids().contains(messageRecord.getPartner());
				}
				
				// The tooltip appears only for messages tied to the poll on screen, e.g. a message
				// with pid "p1" while poll "p1" is accessible, or a context-free one-on-one
				// message from a participant.
				if (isOneonOneWithoutVobe
						|| accessiblePoll != null && Objects.equals(accessiblePoll.getPid(), pid))
				{
					EventFactory eventFactory = new EventFactory();
					EventBean eventBean;
					if (isGroupChat) {
						eventBean = eventFactory.createEvent_GroupMsg(
							messageRecord.getFed(),
							messageRecord.getPartner(),
							messageRecord.getMsg());
					} else {
						eventBean = eventFactory.createEvent_OneOnOneMsg(
							messageRecord.getFed(),
							messageRecord.getPartner(),
							null,
							messageRecord.getMsg());
					}
					// Tooltip id 1 keeps this apart from the id 0 tooltips used for lock messages,
					// which endDragUser hides; a closing caused by the user touching inside it
					// opens the chat.
					TooltipManager.getInstance(pollActivity).create(1)
					.anchor(chatButton, 4, Gravity.BOTTOM)
					.closePolicy(ClosePolicy.TouchOutside, 3000)
					.text(new EventFormatter(pollActivity).toLocalString(eventBean, false))
					.withCallback(new OnTooltipClosingCallback() {
						@Override
						public void onClosing(int id, boolean fromUser, boolean containsTouch, MotionEvent event) {
							if (fromUser && containsTouch) {
								GoogleAnalytics.trackButtonPress("vobe_"+(isGroupChat ? "group" : "oneOnOne")+"_chat_tooltip");
								startChat();
							}
						}
					})
					.show();
				}
				break;
			}
		}
	}

	private void cancelNotifications() {
		// The poll id comes from SwipeState, not from the activity, and nothing is cancelled when
		// no poll is accessible.
		String currentPid = SwipeState.getInstance().getAccessiblePoll();
		if (currentPid != null) {
			NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// A poll's notifications are posted with the ids event.hashCode() + pid.hashCode().
			for (NotificationEventType eventType : NotificationEventType.values()) {
				nMgr.cancel(eventType.getType().hashCode() + currentPid.hashCode()); // cancel all notifications of this poll
			}
		}
	}

	/**
	 * False before init has created the menu.
	 */
	public boolean isMoreMenuShown() {
		return moreMenu != null && moreMenu.isShown();
	}

	public Rectangle getOverlayRect() {
		// Starts at the origin because it is expressed in the overlay's own coordinates.
		return new Rectangle(0, 0, contentView.getWidth(), contentView.getHeight());
	}

	public Rectangle getHeaderRect() {
		return new Rectangle(
				pollHeader.getLeft(),
				pollHeader.getTop(),
				pollHeader.getWidth(),
				pollHeader.getHeight());
	}

	public Rectangle getTitleRect() {
		// The title's left and top are shifted by the header's, placing the title rectangle in the
		// same coordinate space as getHeaderRect.
		return new Rectangle(
				pollTitleLayout.getLeft() + pollHeader.getLeft(),
				pollTitleLayout.getTop() + pollHeader.getTop(),
				pollTitleLayout.getWidth(),
				pollTitleLayout.getHeight());
	}

	public void updateChatMessagesCounter() {
		String pid = SwipeState.getInstance().getAccessiblePoll();
		if (pid != null) {
			int count = 0;
			// Sums every counter of the poll except NON_CHAT ones: chat counters of 3 and 1 plus a
			// non-chat counter of 2 give a badge of 4. Without an accessible poll the badge is
			// left as it was.
			List<CounterRecord> counters = Cache.getInstance().getCountersOfPoll(pid);
			for (CounterRecord counter : counters) {
				if (counter.getType() != CounterType.NON_CHAT.getDbValue()) {
					count += counter.getCount();
				}
			}
			pollHeader.updateBadge("newChatMessages", count);
		}
	}

	public void updateTerminatedPollCounter() {
		PollRecord poll = getAccessiblePoll(false);
		if (poll != null) {
			// The flag is recomputed only for the creator of a terminated poll; for anyone else
			// the badge shows whatever flag the record already holds.
			if (PollUtils.isCurrentUserPollCreator(poll)
					&& poll.isTerminated()) {
				if (PollUtils.isDecideAble(poll)
						&& poll.getLastvisit() != null
						&& poll.getDeadline() != null) {
					// For a decidable poll with both dates, the creator is still awaited when the
					// last visit lies before the deadline, which gives a badge of 1; a missing
					// date or a poll that is not decidable gives false and 0.
					poll.setFlagTerminatedAndWaitingForCreator(
							poll.getLastvisit().before(poll.getDeadline()));
				} else {
					poll.setFlagTerminatedAndWaitingForCreator(false);
				}
			}
			moreBadgeWrapper.updateBadge(
					"terminatedPoll",
					poll.isTerminatedAndWaitingForCreator() ? 1 : 0);
		}
	}

	private PollRecord getAccessiblePoll(boolean stateMustBeInitialized) {
		// Null whenever the fragment is not attached to its activity.
		return getPollActivity() != null
				? getPollActivity().getAccessiblePoll(stateMustBeInitialized)
				: null;
	}

	private Mode getMode() {
		// Without an activity the mode reads as DEFAULT, and setMode below does nothing.
		return getPollActivity() != null ?
				getPollActivity().getMode() : Mode.DEFAULT;
	}

	private void setMode(Mode mode) {
		if (getPollActivity() != null) {
			getPollActivity().setMode(mode);
		}
	}

	/**
	 * Shows the global count of polls with news, not a count for this poll.
	 */
	public void updateTotalNewsCounter()
	{
		pollHeader.updateBadge(
				"pollsWithNews",
				GlobalState.getInstance().getCountOfPollsWithNews());
	}

	public void updateCounterColor() {
		PollRecord poll = getAccessiblePoll(false);
		if (poll != null) {
			// The header colours follow the schema chosen for this particular poll.
			ColorSchema schema = ColorSchemaManager.getInstance().getSchema(poll);
			pollHeader.setColorSchema(schema, BadgeView.UIContext.POLL);
		}
	}

	public void updateMoreButtonIcon() {
		// The more button fades out in DECIDE and TUTORIAL mode or inside the tutorial activity,
		// and fades back in otherwise.
		if (getMode() == Mode.DECIDE
				|| getMode() == Mode.TUTORIAL
				|| (getActivity() instanceof PollTutorialActivity))
		{
			AnimatorUtils.fadeOut(moreButton);
		} else {
			AnimatorUtils.fadeIn(moreButton);
		}
	}

	private void newBubbleWithImage() {
		// Swaps a text bubble in progress for an image bubble: it keeps the new bubble's position
		// and typed title, ends text entry, and, if the image bubble may begin, rebuilds the new
		// bubble at that position with the title restored. The poll state must already hold a new
		// bubble, since getNewBubble().getPos() is read directly.
		PollRecord poll = getAccessiblePoll(false);
		if (poll != null) {
			// Set before anything else so that the next finishNewBubble call is swallowed.
			skipCallbackFinish = true;
			Vec2 currentPos = poll.getState().getNewBubble().getPos();
			String currentNewTitle = poll.getState().getNewBubbleTitle();
			endNewBubble();
			if (beginNewBubbleWithImage()) {
				poll.getState().getStateInitializer().prepareNewBubble(currentPos, true);
				poll.getState().setNewBubbleTitle(currentNewTitle);
			}
		}
	}

	public boolean beginNewBubbleWithImage()
	{
		return beginNewBubble(true);
	}

	public boolean beginNewBubble() {
		return beginNewBubble(false);
	}

	private boolean beginNewBubble(boolean withImage) {
		String withImageS = withImage ? "_with_image" : "";
		// Tracking happens before any check, so refused and locked attempts are counted too.
		GoogleAnalytics.trackPollAction("new_bubble"+withImageS, "vobe_begin_bubble"+withImageS);

		PollActivity pollActivity = getPollActivity();
		PollRecord poll = getAccessiblePoll(false);
		if (poll != null) {

			// Refused when the poll locks bubble creation and the current user is not its creator;
			// the tooltip names the creator if cached, and false is returned.
			if (poll.isCreateBubbleLocked()
					&& !poll.getCreatoruid().equals(Settings.getInstance().getUid())) {
				UserRecord creator = Cache.getInstance().getUser(poll.getCreatoruid());
				String text;
				if (creator != null) {
					text = getResources().getString(R.string.popup_createbubblelocked, creator.getName());
				} else {
					text = getResources().getString(R.string.popup_createbubblelocked_nocreator);
				}
				TooltipManager.getInstance(pollActivity).create(0)
				.anchor(contentView, Gravity.CENTER)
				.title(R.string.location_locked)
				.text(text) 
				.closePolicy(ClosePolicy.TouchOutside, 5000)
				.show();
			} else {
				// Outside DEFAULT mode nothing starts, but true is still returned, so
				// newBubbleWithImage goes on to rebuild the bubble.
				if (getMode() == Mode.DEFAULT) {
					// A text bubble clears the title field, shows it and opens the keyboard; an
					// image bubble instead opens the picture option dialog.
					if (!withImage)
					{
						bubbleTitleEdit.setText("");
						AnimatorUtils.crossfade(moreBadgeWrapper, bubbleTitleEditLayout);
						pollActivity.setContinuousRenderMode(false);
						InputMethodManager imm = (InputMethodManager) pollActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(bubbleTitleEdit, 0);
					}
					else
					{
						BubblePictureHelper.showPictureOptionDialog(this);
					}
					
					pollActivity.setMode(Mode.NEW_BUBBLE);
				}
				
				return true;
			}
		}
		return false;
	}

	public void cancelNewBubble() {
		GoogleAnalytics.trackPollAction("new_bubble", "vobe_cancel_bubble");
		// Only a bubble in progress is cancelled; in any other mode only the analytics event is
		// sent.
		if (getMode() == Mode.NEW_BUBBLE) {
			PollRecord poll = getAccessiblePoll(true);
			if (poll != null) {
				poll.getState().setNewBubble(null);
			}
			endNewBubble();
		}
	}

	public void finishNewBubble(boolean allowEmptyTitle, String bubbleTitle, Uri imageUri, Integer rotate, RectF cropRectRelative)
	{
		// A set flag consumes exactly one call: it is reset and nothing else happens.
		if (skipCallbackFinish)
		{
			skipCallbackFinish = false;
		}
		else
		{
			String withImageS = imageUri != null ? "_with_image" : "";
			GoogleAnalytics.trackPollAction("new_bubble"+withImageS, "vobe_finish_bubble"+withImageS);
			
			if (getMode() == Mode.NEW_BUBBLE) {
				PollActivity pollActivity = getPollActivity();
				PollRecord poll = getAccessiblePoll(true);
				if (poll != null) {

					BubbleState newBubbleState = poll.getState().getNewBubble();
					
					// A null title falls back to the one kept in the poll state; when
					// allowEmptyTitle is false an empty title cancels the bubble.
					String newBubbleTitle = bubbleTitle == null ? poll.getState().getNewBubbleTitle() : bubbleTitle;
					if (!allowEmptyTitle && "".equals(newBubbleTitle)) {
						cancelNewBubble();
					} else {
						Task task = null;
						// No image gives a CreateBubbleTask; an image with a rotation gives a
						// rotating SaveBubblePictureTask; an image with a crop rectangle gives the
						// cropping one; an image with neither queues nothing, though the bubble is
						// still ended.
						if (imageUri == null)
						{
							task = new CreateBubbleTask(pollActivity, poll.getPid(), newBubbleTitle, 
									null, newBubbleState);
						}
						else if (rotate != null)
						{
							task = new SaveBubblePictureTask(getActivity(), poll.getPid(), 
									null, imageUri, rotate, 0, 512, newBubbleState, newBubbleTitle);
							
						}
						else if (cropRectRelative != null)
						{
							task = new SaveBubblePictureTask(getActivity(), poll.getPid(), 
									null, imageUri, 512, cropRectRelative, newBubbleState, newBubbleTitle);
						}
						
						if (task != null)
							TaskQueueManager.getInstance().addToQueue(task);
					}
					endNewBubble();

				}
			}
		}
	}

	/**
	 * Ends new-bubble entry from any state: clears the state's new bubble, swaps the title field
	 * back for the more badge wrapper, hides keyboard and emoji popup, and forces DEFAULT mode.
	 * Must run while attached to a PollActivity.
	 */
	public void endNewBubble() {
		PollRecord poll = getAccessiblePoll(true);
		if (poll != null) {
			poll.getState().setNewBubble(null);
		}

		PollActivity pollActivity = getPollActivity();
		pollActivity.setContinuousRenderMode(false);

		AnimatorUtils.crossfade(bubbleTitleEditLayout, moreBadgeWrapper);

		InputMethodManager imm = (InputMethodManager) pollActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(bubbleTitleEdit.getWindowToken(), 0);
		if (emojiconsPopup != null && emojiconsPopup.isShowing()) {
			emojiconsPopup.dismiss();
		}

		pollActivity.setMode(Mode.DEFAULT);
	}

	/**
	 * Returns false and shows a tooltip over the more button when bubble deletion is locked and
	 * the user is not the creator; returns true otherwise, including when there is no accessible
	 * poll.
	 */
	public boolean deleteBubble() {
		PollRecord poll = getAccessiblePoll(false);
		boolean isLocked = poll != null
				&& poll.isDeleteBubbleLocked()
				&& !poll.getCreatoruid().equals(Settings.getInstance().getUid());
		if (isLocked) {
			UserRecord creator = Cache.getInstance().getUser(poll.getCreatoruid());
			String text;
			if (creator != null) {
				text = getResources().getString(R.string.popup_deletebubblelocked, creator.getName());
			} else {
				text = getResources().getString(R.string.popup_deletebubblelocked_nocreator);
			}
			TooltipManager.getInstance(getActivity()).create(0)
			.anchor(moreButton, Gravity.TOP)
			.title(R.string.location_locked)
			.text(text)
			.closePolicy(ClosePolicy.TouchOutside, 5000)
			.show();
		}
		return !isLocked;
	}

	public void beginDragUser(ParticipantBallRef participant) {
		GoogleAnalytics.trackPollAction("drag_user", "vobe_begin_drag_user");
		PollRecord poll = getAccessiblePoll(true);
		// Only a participant of the accessible poll can be dragged; it is marked detached, set to
		// the dragged radius, and the mode becomes DRAG_USER.
		if (poll != null && participant.getRecord().getPid().equals(poll.getPid())) {
			PollState pollState = poll.getState();
			pollState.getBenchState().initInviteFade();
			pollState.setDetachedParticipant(participant);
			participant.getState().setDetached(true);

			participant.getState().setTargetRadius(StateInitializer.getParticipantRadius(true));
			setMode(Mode.DRAG_USER);

			// While the more or exit button is visible, the exit button replaces the more button
			// as a drop target and the terminated-poll badge is dropped until endDragUser.
			if(moreButton.getVisibility() == View.VISIBLE 
					|| exitButton.getVisibility() == View.VISIBLE) {
				if (leavePollAnim != null && leavePollAnim.isStarted())
					leavePollAnim.cancel();
				leavePollAnim = AnimatorUtils.crossfade(moreButton, exitButton, false);
				moreBadgeWrapper.unregisterBadge("terminatedPoll");
			}
		} else {
			LOGGER.e("pid does not match");
		}
	}

	public void dragUser()
	{
		// Built once per drag from the badge wrapper's hit rectangle; inset with negative amounts
		// grows each side, so a 100 by 80 area gives 125 by 100, insets of -25 and -20, and a 150
		// by 120 zone.
		if(hitRect == null 
				&& (moreButton.getVisibility() == View.VISIBLE
				|| exitButton.getVisibility() == View.VISIBLE)) {
			hitRect = new Rect();
			moreBadgeWrapper.getHitRect(hitRect);
			int newWidth = (int)(hitRect.width() * 1.25f);
			int newHeight = (int)(hitRect.height() * 1.25f);
			hitRect.inset(hitRect.width()-newWidth, hitRect.height()-newHeight);
		}
	}

	public void finishDragUser(ParticipantBallRef participant, BubbleRecord bubble, Vec2 pos)
	{
		GoogleAnalytics.trackPollAction("drag_user", "vobe_finish_drag_user");
		if (getMode() == Mode.DRAG_USER) {
			PollRecord poll = getAccessiblePoll(true);
			// A locked vote explains why and cancels the drag; the text defaults to an unknown
			// reason, then narrows to a terminated poll, the user's own poll, or another creator
			// found in the cache.
			boolean voteLocked = poll != null && poll.isVoteLocked();
			if (voteLocked) {
				String text = getResources().getString(R.string.popup_hasnorights_vote_unknown);
				if (poll.isTerminated()) {
					text = getResources().getString(R.string.info_vote_not_needed_poll_terminated);
				} else if (poll.getCreatoruid().equals(Settings.getInstance().getUid())) {
					text = getResources().getString(R.string.info_vote_not_needed_own_poll);
				} else {
					UserRecord creator = Cache.getInstance().getUser(poll.getCreatoruid());
					if (creator != null) {
						text = getResources().getString(
								R.string.info_vote_not_needed_not_own_poll, creator.getName());
					}
				}
				TooltipManager.getInstance(getActivity()).create(0)
				.anchor(moreButton, Gravity.TOP)
				.title(R.string.location_locked)
				.text(text)
				.closePolicy(ClosePolicy.TouchOutside, 5000)
				.show();
				cancelDragUser(pos);
			}
			else
			{
				// The vote is the target bubble's id; dropping on no bubble gives null.
				String vote = null;
				if (bubble != null) {
					vote = bubble.getBid();
				}

				// Votes are sent unless the drop hits the exit zone. The condition reads as (more
				// and exit both hidden) or no hitRect or the rounded point lies outside it.
				if (moreButton.getVisibility() != View.VISIBLE
						&& exitButton.getVisibility() != View.VISIBLE
						|| hitRect == null
						|| !hitRect.contains (Math.round(pos.x), Math.round(pos.y))) 
				{
					// In multi-select polls, a drop on a bubble the participant already holds an
					// undeleted vote for ends the drag with no tasks; otherwise any old vote is
					// deleted and a new one added.
					if (poll != null && poll.isMultiSelect()) {
						// old voted on the same
						if (vote != null) {
							VoteRecord voteRecord = VoteRecord.findByAidAndBid(
									Cache.getInstance().getVotesOfPoll(poll.getPid()),
									participant.getRecord().getAid(),
									vote);
							if (voteRecord != null && voteRecord.getDeletetime() == null) {
								endDragUser(pos);
								return;
							}
						}

						// has old vote
						if (participant.getState().getVote() != null) {
							DeleteVoteTask task = new DeleteVoteTask(getActivity(),
									participant.getRecord().getPid(),
									participant.getRecord().getAid(),
									participant.getState().getVote());
							TaskQueueManager.getInstance().addToQueue(task);
						}

						// has new vote
						if (vote != null) {
							VoteTask task = new VoteTask(getActivity(), participant.getRecord().getPid(),
									participant.getRecord().getAid(), vote);
							TaskQueueManager.getInstance().addToQueue(task);
						} 
					} else {
						// old or new vote (may be null)
						VoteTask task = new VoteTask(getActivity(), participant.getRecord().getPid(),
								participant.getRecord().getAid(), vote);
						TaskQueueManager.getInstance().addToQueue(task);
					}
				}
				endDragUser(pos);
			}
		}
	}

	public void cancelDragUser(Vec2 pos)
	{
		GoogleAnalytics.trackPollAction("drag_user", "vobe_cancel_drag_user");
		if (getMode() == Mode.DRAG_USER) {
			endDragUser(pos);
		}
	}

	/**
	 * Ends a drag whatever its outcome. It takes the participant from the poll state rather than
	 * an argument, restores its attachment and radius, returns to DEFAULT mode and swaps the exit
	 * button back to the more button.
	 */
	public void endDragUser(Vec2 pos)
	{
		PollRecord poll = getAccessiblePoll(true);
		if (poll != null) {
			PollState pollState = poll.getState();
			ParticipantBallRef participant = pollState.getDetachedParticipant();
			if (participant != null && participant.getRecord().getPid().equals(poll.getPid())) {
				pollState.setDetachedParticipant(null);
				participant.getState().setDetached(false);
				participant.getState().setTargetRadius(0.0708f * PollGeometry.getInstance().getWidth());
				setMode(Mode.DEFAULT);
				pollState.getBenchState().initInviteFade();

				if(moreButton.getVisibility() == View.VISIBLE 
						|| exitButton.getVisibility() == View.VISIBLE) {

					if (leavePollAnim != null && leavePollAnim.isStarted())
						leavePollAnim.cancel();
					leavePollAnim = AnimatorUtils.crossfade(exitButton, moreButton, false);
					moreBadgeWrapper.registerBadge("terminatedPoll", moreButton, 0);
					updateTerminatedPollCounter();

					// A drop inside the exit zone hides the id 0 tooltip and asks for
					// confirmation; confirming queues removal of the current user from the poll
					// and opens MainActivity, clearing activities above an existing instance.
					if(hitRect != null && hitRect.contains (Math.round(pos.x), Math.round(pos.y))) {
						TooltipManager.getInstance(getActivity())
						.hide(0);
						GoogleAnalytics.trackPollAction("drag_user", "vobe_leave_poll");
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.leave_poll_title);
						builder.setMessage(R.string.leave_poll_message);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Task task = new DeleteParticipantTask(getActivity(), poll.getPid(), null,
										Settings.getInstance().getUid());
								TaskQueueManager.getInstance().addToQueue(task);

								Intent intent = new Intent(getActivity(), MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.herein, R.anim.slideout);
							}
						});
						builder.create().show();
					} else {
						// Drops outside the zone clear it, so the next drag rebuilds it in
						// dragUser.
						hitRect = null;
					}
				}
			} else {
				LOGGER.e("detachedParticipant is null or pid does not match");
			}
		}
	}

	public void dismissJoinPollRequestNotifications() {
		// Both steps check for null, so this may run before init or after onDestroyView.
		if (contentView != null && joinPollRequestPopupRunnable != null) {
			contentView.removeCallbacks(joinPollRequestPopupRunnable);
		}
		if (joinPollRequestPopup != null) {
			joinPollRequestPopup.dismiss();
		}
	}

	public ImageButton getMoreButton() {
		return moreButton;
	}

	public void endMoreMenu() {
		// Mode and button alpha are restored only if the menu is actually showing.
		if (isMoreMenuShown()) {
			moreMenu.hide();
			setMode(Mode.DEFAULT);
			updateTopButtons(1f);
		}
	}

	public PollOverlay getContentView() {
		return contentView;
	}

	public void beginEditTitle() {
		// Title editing starts only from DEFAULT mode with an initialized poll. Promo polls
		// matched by title and background image get a toast, the creator gets the editor, and
		// anyone else gets a tooltip naming the creator when cached.
		if (getMode() == Mode.DEFAULT) {
			PollRecord poll = getAccessiblePoll(true);
			if (poll != null) {
				Promo promo = PromoHelper.getMatchedPromoByTitleAndBgimage(poll);

				if (promo != null) {
					// show toast due to special promopoll
					getPollActivity().showToast(getResources().getString(R.string.info_promo_cantedittitle), true,
							pollTitleLayout);
				} else

					if (PollUtils.isCurrentUserPollCreator(poll)) {

						vobeTitleEdit.setText(poll.getTitle());
						// The header buttons and all badge views fade out while the editor fades
						// in; endEditTitle fades the same set back.
						AnimatorUtils.crossfade(getViewsToFadeForTitleEdit(),
								new View[] { vobeTitleEdit }, true);
						vobeTitleEdit.initEmoticons(contentView);
						vobeTitleEdit.requestFocus();
						vobeTitleEdit.selectAll();
						vobeTitleEdit.showSoftInput();

						getPollActivity().setContinuousRenderMode(false);

						setMode(Mode.EDIT_TITLE);
					} else {
						String uid = poll.getCreatoruid();
						UserRecord creator = Cache.getInstance().getUser(uid);
						String msg;
						if (creator != null) {
							msg = getResources().getString(R.string.popup_notcreator,
									creator.getName());
						} else {
							msg = getResources().getString(R.string.popup_notcreator_nocreator);
						}
						TooltipManager.getInstance(getPollActivity()).create(
								0).anchor(pollTitleLayout, Gravity.BOTTOM)
								.text(msg) 
								.closePolicy(ClosePolicy.TouchOutside, 5000)
								.show();
					}
			}
		}
	}

	private View[] getViewsToFadeForTitleEdit()
	{
		List<BadgeView> badgeViews = pollHeader.getBadgeViews();
		// Three fixed views come before the badges, so two badges give an array of five.
		View[] viewsToFadeOut = new View[badgeViews.size() + 3];
		viewsToFadeOut[0] = mainButton;
		viewsToFadeOut[1] = chatButton;
		viewsToFadeOut[2] = moreBadgeWrapper;
		for (int i = 0; i < badgeViews.size(); i++)
		{
			viewsToFadeOut[i + 3] = badgeViews.get(i);
		}
		return viewsToFadeOut;
	}

	public void endEditTitle() {
		// Runs only in EDIT_TITLE mode; the header is restored before the title is saved.
		if (getMode() == Mode.EDIT_TITLE) {

			getPollActivity().setContinuousRenderMode(false);
			vobeTitleEdit.hideSoftInput();
			AnimatorUtils.crossfade(
					new View[] { vobeTitleEdit },
					getViewsToFadeForTitleEdit(), false);

			PollRecord poll = getAccessiblePoll(true);
			String title = vobeTitleEdit.getText();
			// An update is queued only for a non-null title that differs from the stored one; the
			// current deadline is passed along and the other fields as null.
			if (title != null && poll != null
					&& !TextUtils.equals(title, poll.getTitle())) {
				UpdatePollTask updatePollTask = new UpdatePollTask(getPollActivity(), poll.getPid(),
						title, null, null, null, poll.getDeadline());
				TaskQueueManager.getInstance().addToQueue(updatePollTask);
			}
			setMode(Mode.DEFAULT);
		}
	}

	public View getPollTitleLayout() {
		return pollTitleLayout;
	}

	public void prepareForTutorial()
	{
		// Hides the header buttons and removes the click handlers of the main button and title, so
		// neither leaving the screen nor title editing can start from them.
		pollHeader.unregisterBadge("pollsWithNews");
		pollHeader.unregisterBadge("newChatMessages");
		mainButton.setVisibility(View.INVISIBLE);
		mainButton.setOnClickListener(null);
		pollTitleLayout.setOnClickListener(null);
		chatButton.setVisibility(View.INVISIBLE);
		moreButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// bubble with image cancelled
		if (data == null)
		{
			// This runs for any request code: with no result data, text typed so far still
			// finishes a plain bubble, otherwise the new bubble is cancelled.
			if (bubbleTitleEdit.getText() != null && !bubbleTitleEdit.getText().toString().isEmpty()) 
			{
				finishNewBubble(false, bubbleTitleEdit.getText().toString(), null, null, null);
			}
			else
			{
				cancelNewBubble();
			}
		}

		switch (requestCode) {
			case 1:
				if (data != null) {
					Uri selectedImage = data.getData();
					// Request 1 hands the returned Uri on to be cropped.
					BubblePictureHelper.cropSelectedGalleryImage(this, selectedImage);
				}
				break;
			case 2:
				if (data != null) {
					String picturePath = data.getStringExtra("imagepath");
					int cameraId = data.getIntExtra("cameraid", 0);
					// Request 2 reads an image path and camera id; camera id 0, which is also the
					// default when absent, gives rotation 180, any other id gives 0.
					int rotation = cameraId == 0 ? 180 : 0;
					Uri imageUri = Uri.fromFile(new File(picturePath));
					finishNewBubble(true, bubbleTitleEdit.getText().toString(), imageUri, rotation, null);
				}
				break;
			case 3:
				if (data != null) {
					Uri imageUri = data.getParcelableExtra("imageUri");
					RectF cropRectRelative = data.getParcelableExtra("cropRectRelative");
					// Request 3 passes the image Uri and relative crop rectangle with rotate null,
					// so finishNewBubble queues the cropping task; empty titles are allowed for
					// image bubbles.
					finishNewBubble(true, bubbleTitleEdit.getText().toString(), imageUri, null, cropRectRelative);
				}
				break;
		}
	}
	
}
