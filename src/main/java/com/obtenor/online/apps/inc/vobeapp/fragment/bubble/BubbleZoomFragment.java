/*
 * Shows one poll bubble enlarged, with its title, a line naming its creator and age, and two tabs
 * that switch between a list of voters and the bubble's image. onCreate reads the "bid" argument
 * and, through the hosting PollActivity, loads the poll's colors, the bubble and its creator from
 * Cache, starting a participant loader when the bubble has votes. onCreateView wires views and
 * listeners, and onViewCreated then calls updateUI to fill them from the bubble record. Owners can
 * edit the title, which queues an UpdateBubbleTitleTask, and picture results from other activities
 * queue a SaveBubblePictureTask. A "bubble_image_saved" broadcast for this bid re-reads the bubble
 * and refreshes the views.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListItemLoader;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListUserItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SaveBubblePictureTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateBubbleTitleTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.EmojiconUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BubbleZoomFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(BubbleZoomFragment.class);
    /**
     * Value of the "bid" argument; with pid it looks the bubble up in Cache and is matched against
     * the bid carried by image-saved broadcasts.
     */
    private String bid;
	/**
	 * Set from the accessible poll in onCreate; stays null when the host is not a PollActivity or
	 * it returns no poll.
	 */
	private String pid;
    private ParticipantRecord participantRecord;
    /**
     * Compared with the creator participant's uid to decide isBubbleOwner.
     */
    private String ownUid;

    private Boolean forceList; // null between onPause and onResume
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private Locale locale;
	
	private PollActivity pollActivity;
	/**
	 * Both colors come from the poll's ColorSchema and keep their default of 0 when onCreate finds
	 * no poll.
	 */
	private int bubblesColor;
	private int bubblesColorWithAlpha;
	private Listener listener;
	
	private RelativeLayout tabPager;
	private ViewGroup bubbleLayout;
	private ViewGroup tabBar;
	private View contentView;
	private TextView createdTextView;
	private TextView titleTextView;
	private View bubbleTitleLayout;
	private View bubbleTitleEditLayout;
	private EmojiconEditText titleEditText;
	private ImageButton toggleEmoticonButton;
	/**
	 * True from startTitleEdit until endTitleEdit; it decides what the touch handlers and the text
	 * watcher do.
	 */
	private boolean titleEditMode;
	private EmojiconsPopup emojiconsPopup;
    private com.obtenor.online.apps.inc.vobeapp.view.TextView votesTab;
    private com.obtenor.online.apps.inc.vobeapp.view.TextView imageTab;
    private BubbleParticipantListView votesTabView;
    private BubbleImageView imageTabView;
    private BubbleRecord bubble;
    /**
     * True only when the creator participant is cached and its uid equals ownUid; it allows title
     * editing, image changes and a clickable image tab.
     */
    private boolean isBubbleOwner;
    private ParticipantListItemAdapter participantListItemAdapter;
    private LoaderManager.LoaderCallbacks<ParticipantListItemLoader.Result> loaderCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The fragment needs an arguments bundle, and bid is later dereferenced in onCreateView
		// and in broadcast handling, so it should carry "bid".
		bid = getArguments().getString("bid", null);
        ownUid = Settings.getInstance().getUid();
		forceList = false;
		locale = getResources().getConfiguration().locale;
        // Both formats are used only by the default branch of setBubbleCreated, which prints a
        // full date and time.
        timeFormat = new SimpleDateFormat(getResources().getString(R.string.bubble_zoom_time_format), locale);
        dateFormat = new SimpleDateFormat(getResources().getString(R.string.bubble_zoom_date_format), locale);

        if (getActivity() instanceof PollActivity) {
            pollActivity = (PollActivity) getActivity();
            PollRecord poll = pollActivity.getAccessiblePoll(false);
            if (poll != null) {
                pid = poll.getPid();
                ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);
                bubblesColor = colorSchema.getBubblesColor();
                bubblesColorWithAlpha = colorSchema.getBubblesColorWithAlpha();

                bubble = Cache.getInstance().getBubble(poll.getPid(), bid);
                LOGGER.i("onCreate " + getBubbleTitle());
                participantRecord = Cache.getInstance().getParticipant(bubble.getPid(), bubble.getCreatoraid());
                // The creator is found by the bubble's pid and creator aid; a missing participant
                // makes the user a non-owner.
                isBubbleOwner = participantRecord != null && ownUid.equals(participantRecord.getUid());
            }
        }

        // The listener field is read at click time, so setListener can be called after onCreate
        // and still receive row clicks.
        ParticipantListUserItem.Listener userItemListener = new ParticipantListUserItem.Listener() {
            @Override
            public void onClick(final ParticipantRecord participantRecord) {
                if (listener != null) {
                    listener.onParticipantClicked(participantRecord);
                }
            }
        };
        participantListItemAdapter = new ParticipantListItemAdapter();
        participantListItemAdapter.setBubble(bubble);
        participantListItemAdapter.setMode(ParticipantListItemLoader.Mode.BUBBLE, false);
        // The loader is built for pid, and each finished result replaces the adapter's items;
        // onLoaderReset does nothing, so the adapter keeps its last items.
        loaderCallbacks = new LoaderManager.LoaderCallbacks<ParticipantListItemLoader.Result>() {
            @Override
            public Loader<ParticipantListItemLoader.Result> onCreateLoader(final int id, final Bundle args) {
                return new ParticipantListItemLoader(getActivity(), pid, userItemListener);
            }

            @Override
            public void onLoadFinished(
                    final Loader<ParticipantListItemLoader.Result> loader, final ParticipantListItemLoader.Result data) {
                participantListItemAdapter.setParticipantListItems(data);
            }

            @Override
            public void onLoaderReset(final Loader<ParticipantListItemLoader.Result> loader) {
            }
        };

        // Voters are loaded only for a bubble with votes; restartLoader with id 0 drops any
        // earlier load under that id and starts a fresh one.
        if (bubble != null && bubble.getState().getVotes() > 0) {
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.i("onCreateView " + getBubbleTitle());
		contentView = inflater.inflate(R.layout.fragment_bubble_zoom, container, false);
        // forceList is true only when the view is rebuilt after onPause but before onResume
        // (forceList null) and this is the pager's start bubble. On first creation onCreate has
        // set it to false, so false == null yields false.
        forceList = forceList == null
                && bid.equals(((BubbleZoomPagerFragment) getParentFragment()).getStartBid());

        // get the view and set a fading background
        tabPager = (RelativeLayout) ViewUtils.findViewById(contentView, R.id.tab_pager);
		bubbleLayout = (ViewGroup) ViewUtils.findViewById(contentView, R.id.bubble_layout);
		// While the title is being edited, a touch on the bubble background cancels the edit and
		// consumes the event; otherwise false lets the touch continue as usual.
		bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                boolean consumed;
                if (titleEditMode) {
                    consumed = true;
                    endTitleEdit(true);
                } else {
                    consumed = false;
                }
                return consumed;
			}
		});

		// click handler for title, starts editing
        bubbleTitleLayout = ViewUtils.findViewById(contentView, R.id.bubble_title_text_layout);
        // Being clickable makes the view's own touch handling claim ACTION_DOWN (the listener
        // returns false for it), which lets the later ACTION_UP reach this listener.
        bubbleTitleLayout.setClickable(true);
        bubbleTitleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                // Editing starts only on the finger lift, and only if not already editing;
                // startTitleEdit further requires ownership.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!titleEditMode) {
                        startTitleEdit();
                    }
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });

		bubbleTitleEditLayout = ViewUtils.findViewById(contentView, R.id.bubble_title_edit_layout);
		titleEditText = (EmojiconEditText) ViewUtils.findViewById(contentView, R.id.bubble_title_edit);
		// Kept invisible until startTitleEdit crossfades it in place of the tabs.
		bubbleTitleEditLayout.setVisibility(View.INVISIBLE);
		toggleEmoticonButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.toggle_emoticon_button);
		titleTextView = (TextView) ViewUtils.findViewById(contentView, R.id.bubble_title);

		// finish title edit if ready key is pressed
		titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				// IME_ACTION_DONE always finishes the edit. Any other action finishes it only for
				// a hardware Enter key-down event, so IME_ACTION_NEXT with a null event returns
				// false and is left to the default handling.
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						break;
					default:
                        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                                || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            handled = false;
                        }
						break;
				}
				if (handled) {
					finishTitleEdit();
				}

				return handled;
			}
		});

		// set title temporarily to entered text
		titleEditText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Shows a live preview of the typed title. Because startTitleEdit fills the field
				// before it sets titleEditMode, that setText("") and append do not blank the shown
				// title.
				if (titleEditMode) {
					titleTextView.setText(s);
				}
			}
		});

        // init emoticons popup
        emojiconsPopup = EmojiconUtils.initEmojiconEditText(pollActivity, contentView, titleEditText, toggleEmoticonButton);

        // created info text view
		createdTextView = (TextView) ViewUtils.findViewById(contentView, R.id.created);

        // draw the bubble background once the layout size is known
        bubbleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the background is built once, from the
                // first measured size.
                bubbleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The shape is centered horizontally at the layout's bottom edge with a width
                // equal to the layout height; a 1080x600 layout gives center (540, 600) and width
                // 600.
                int bubbleCenterX = bubbleLayout.getWidth() / 2;
                int bubbleCenterY = bubbleLayout.getHeight();
                int bubbleWidth = bubbleLayout.getHeight();
                BubbleZoomDrawable bubbleZoomShape = new BubbleZoomDrawable(bubblesColorWithAlpha, bubbleCenterX, bubbleCenterY, bubbleWidth);
                bubbleLayout.setBackground(bubbleZoomShape);
            }
        });

        tabBar = (ViewGroup) ViewUtils.findViewById(contentView, R.id.tab_bar);
        votesTab = (com.obtenor.online.apps.inc.vobeapp.view.TextView) ViewUtils.findViewById(contentView, R.id.votes_tab);
        imageTab = (com.obtenor.online.apps.inc.vobeapp.view.TextView) ViewUtils.findViewById(contentView, R.id.image_tab);

		votesTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Selecting the votes tab deselects the image tab, and updateTabBarState recolors
                // the tabs and crossfades the views.
                if (!votesTab.isSelected()) {
                    votesTab.setSelected(true);
                    imageTab.setSelected(false);
                    updateTabBarState();
                }
			}
		});

        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image tab acts only while clickable, which updateUI sets when the bubble has
                // an image or the user owns it.
                if (imageTab.isClickable()) {
                    if (!imageTab.isSelected()) {
                        votesTab.setSelected(false);
                        imageTab.setSelected(true);
                        updateTabBarState();
                    }
                }
            }
        });

        // Both tab views start GONE; updateTabBarState later crossfades in the one whose tab is
        // selected.
        votesTabView = new BubbleParticipantListView(getActivity(), this);
        votesTabView.setVisibility(View.GONE);
        tabPager.addView(votesTabView);

        imageTabView = new BubbleImageView(getActivity(), this);
        imageTabView.setVisibility(View.GONE);
        tabPager.addView(imageTabView);

        return contentView;
	}

    @Override
    public void onPause() {
        LOGGER.i("onPause " + getBubbleTitle());
        super.onPause();
        // Marks the pause so a view rebuilt before the next onResume can set forceList in
        // onCreateView.
        forceList = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }

    @Override
	public void onResume() {
        LOGGER.i("onResume " + getBubbleTitle());
        super.onResume();

        // Turns a pending null back into false; a true set by onCreateView stays until the next
        // onPause.
        forceList = forceList == null ? false : forceList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGGER.i("onViewCreated " + getBubbleTitle());
        updateUI();
    }

    public void updateUI() {
        LOGGER.i("updateUI " + getBubbleTitle());

        // Darkens only the RGB part of the alpha color and keeps its original alpha byte; & binds
        // tighter than |, so the two masked parts are OR-ed together.
        tabBar.setBackgroundColor(ColorUtils.darken(bubblesColorWithAlpha, 0.8f) & 0xffffff | bubblesColorWithAlpha & 0xff000000);
        // Exactly one tab is selected: votes when there is no image or forceList is set, the image
        // otherwise. An image with forceList false selects the image tab.
        votesTab.setSelected(!bubble.hasImage() || forceList);
        imageTab.setSelected(bubble.hasImage() && !forceList);
        // Owners can open the image tab even without an image, so they can add one.
        imageTab.setClickable(bubble.hasImage() || isBubbleOwner);

        votesTabView.setBubble(bubble);
        votesTabView.setListAdapter(participantListItemAdapter);

        imageTabView.setBubble(bubble);
        imageTabView.setChangeAble(isBubbleOwner);

        updateTabBarState();

        // bubble title
        setBubbleTitle(null);

        // update created text
        setBubbleCreated(bubble.getCreated());
    }

    /**
     * A null argument shows the stored title, and a null or empty title shows the no-title
     * placeholder string.
     */
    private void setBubbleTitle(String newTitle) {
        // update title
        String title = newTitle != null ? newTitle : bubble.getTitle();
        title = TextUtils.isEmpty(title) ? getResources().getString(R.string.bubbles_no_title) : title;
        titleTextView.setText(title);
    }

    public String getBubbleTitle() {
        // Used in log lines, so it returns a fixed text when no bubble was found.
        String result = bubble != null ? bubble.getTitle() : "no bubble data";
        return result;
    }

    private void updateTabBarState() {
        // tint the tabs; a non-clickable image tab is greyed out
        int tabSelectedTextColor = -1;
        // -1 is opaque white as an ARGB int and colors the selected tab's text; unselected tabs
        // use the darkened bubble color.
        int tabTextColor = ColorUtils.darken(bubblesColor, 0.4f);
        votesTab.getBackground().setColorFilter(tabTextColor, PorterDuff.Mode.MULTIPLY);
        // A non-clickable image tab is tinted and lettered with the fixed grey 0x66666666 whatever
        // its selection.
        imageTab.getBackground().setColorFilter(imageTab.isClickable() ? tabTextColor : 0x66666666, PorterDuff.Mode.MULTIPLY);
        votesTab.setTextColor(votesTab.isSelected() ? tabSelectedTextColor : tabTextColor);
        imageTab.setTextColor(imageTab.isClickable() ? imageTab.isSelected() ? tabSelectedTextColor : tabTextColor : 0x66666666);

        // isShown is false while the view or an ancestor is not visible, so the crossfade runs
        // only when the selected view is hidden. At first both views are GONE, and the first call
        // fades in the selected one.
        if (votesTab.isSelected() && !votesTabView.isShown()) {
            AnimatorUtils.crossfade(imageTabView, votesTabView);
        }

        if (imageTab.isSelected() && !imageTabView.isShown()) {
            AnimatorUtils.crossfade(votesTabView, imageTabView);
        }
    }

    private void setBubbleCreated(final Date created) {
        // Since isBubbleOwner requires a cached participant, this effectively checks
        // participantRecord; without it the created text is left unchanged.
        if (isBubbleOwner || participantRecord != null) {
            Resources resources = getResources();
            String who;
            if (isBubbleOwner) {
                who = resources.getString(R.string.pollzoom_bubble_created_you);
            } else {
                who = resources.getString(R.string.pollzoom_bubble_created_by, participantRecord.getName());
            }

            // when
            String when;
            Date now = new Date();
            DateTimeUtils dateTimeUtils = new DateTimeUtils(created, now);
            int daysBetween = dateTimeUtils.calcDaysBetweenWithZeroTime();
            // Day 0 gets second, minute or hour detail, day 1 says yesterday, days 2 and 3 give a
            // day count, and any other value, including a negative one, prints the full date and
            // time.
            switch (daysBetween) {
                case 0:
                    int minutesBetween = dateTimeUtils.minutesBetween();
                    if (minutesBetween < 60) {
                        // Up to 60 seconds the elapsed seconds are shown, as an absolute value so
                        // a slightly future time still reads positive: 45 s gives 45, while 90 s
                        // switches to the minute count.
                        long secondsBetween = (now.getTime() - created.getTime()) / 1000;
                        if (secondsBetween <= 60) {
                            when = resources.getString(R.string.pollzoom_bubble_created_header_minutes_ago, Math.abs(secondsBetween));
                        } else {
                            when = resources.getString(R.string.pollzoom_bubble_created_header_minutes, minutesBetween);
                        }
                    } else if (minutesBetween < 6 * 60) {
                        // - like 3:45 hours ago
                        when = resources.getString(R.string.pollzoom_bubble_created_header_hours, minutesBetween / 60, minutesBetween % 60);
                    } else {
                        when = resources.getString(R.string.pollzoom_bubble_created_header_today);
                    }
                    break;
                case 1:
                    when = resources.getString(R.string.pollzoom_bubble_created_header_yesterday);
                    break;
                case 2: case 3:
                    // - like 2 days ago
                    when = resources.getString(R.string.pollzoom_bubble_created_header_n_days, daysBetween);
                    break;
                default:
                    // - like 12/24/12 4:30 pm
                    when = resources.getString(R.string.pollzoom_bubble_created_header_text, dateFormat.format(created), timeFormat.format(created));
                    break;
            }

            // Joins the creator part and the time part with one space.
            createdTextView.setText(who + " " + when);
        }
    }

    /**
     * enables text edit of bubble title
     */
	private void startTitleEdit() {
        // Only the owner can edit, and a second call while editing does nothing. The tabs fade
        // out, the field is refilled with the stored title, then the flag is set and the soft
        // keyboard is requested.
        if (!titleEditMode && isBubbleOwner) {
            AnimatorUtils.crossfade(new View[]{tabPager, tabBar}, new View[]{bubbleTitleEditLayout});
            titleEditText.setText("");
            if (bubble.getTitle() != null) {
                titleEditText.append(bubble.getTitle());
            }
            titleEditMode = true;
            pollActivity.setContinuousRenderMode(false);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleEditText, 0);
        }
	}

    /**
     * Ends edit mode, set title
     */
	private void finishTitleEdit() {
		// only if in edit mode
		if (titleEditMode) {
            // The trimmed text is saved only when it is non-empty and differs from the stored
            // title. In every case the edit ends without restoring the old title.
            String newTitle = titleEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(newTitle) && !newTitle.equals(bubble.getTitle())) {
                setBubbleTitle(newTitle);

                UpdateBubbleTitleTask updateBubbleTitleTask = new UpdateBubbleTitleTask(getActivity(), bubble.getPid(), bubble.getBid(), newTitle);
                TaskQueueManager.getInstance().addToQueue(updateBubbleTitleTask);

                // reload bubble from cache
                bubble = Cache.getInstance().getBubble(pid, bid);
            }
            endTitleEdit(false);
		}
	}

    /**
     * Ends edit mode; restores the stored title if canceled.
     */
	public void endTitleEdit(final boolean canceled) {
		// A canceled edit restores the stored title over the preview, while a finished one keeps
		// what is shown. The flag is cleared last, after the fade, the keyboard hide and the popup
		// dismissal.
		if (titleEditMode) {
            if (canceled) {
                setBubbleTitle(null);
            }
			titleEditText.clearFocus();
            pollActivity.setContinuousRenderMode(false);
			AnimatorUtils.crossfade(new View[]{bubbleTitleEditLayout}, new View[]{tabPager, tabBar});

			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);

			// hide emoticons, too
			if (emojiconsPopup != null && emojiconsPopup.isShowing()) {
				emojiconsPopup.dismiss();
			}

			titleEditMode = false;
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by request code alone; resultCode is not checked, and a null data
        // intent is skipped in every case.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // Code 1 carries a picked gallery image, which is passed on to be cropped.
                    BubblePictureHelper.cropSelectedGalleryImage(this, selectedImage);
                }
                break;
            case 2:
                if (data != null) {
                    String picturePath = data.getStringExtra("imagepath");
                    int cameraId = data.getIntExtra("cameraid", 0);
                    // Pictures from the back camera get an extra 180 degrees of rotation, and any
                    // other camera id gets 0.
                    int additionalRotation = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 180 : 0;
                    Uri imageUri = Uri.fromFile(new File(picturePath));
                    SaveBubblePictureTask task = new SaveBubblePictureTask(
                            getActivity(),
                            bubble.getPid(),
                            bubble.getBid(),
                            imageUri,
                            additionalRotation,
                            0,
                            512,
                            null,
                            null);
                    TaskQueueManager.getInstance().addToQueue(task);
                }
                break;
            case 3:
                if (data != null) {
                    // Code 3 carries an image uri and a crop rectangle relative to the image, both
                    // passed to the save task.
                    Uri imageUri = data.getParcelableExtra("imageUri");
                    RectF cropRectRelative = data.getParcelableExtra("cropRectRelative");
                    SaveBubblePictureTask task = new SaveBubblePictureTask(
                            getActivity(),
                            bubble.getPid(),
                            bubble.getBid(),
                            imageUri,
                            512,
                            cropRectRelative, null, null);
                    TaskQueueManager.getInstance().addToQueue(task);
                }
                break;
        }
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String intentAction, Intent intent) {
        // Broadcasts are ignored when no bubble was loaded, and image-saved ones count only when
        // their bid matches this fragment's.
        if (bubble != null) {
            if (intentAction.equals("bubble_image_saved")) {
                String saveBubbleBid = intent.getStringExtra("savebubblebid");
                if (bid.equals(saveBubbleBid)) {
                    bubble = Cache.getInstance().getBubble(pid, bid);
                    // The image view is reloaded from the refreshed record before updateUI
                    // recomputes the tabs, since having an image changes tab selection and
                    // clickability.
                    ImageUtils.loadBubbleImageByIidInto(bubble, imageTabView.getBubbleImageView());
                    updateUI();
                }
            }
        }
    }

    /**
     * Receives participant row clicks from the voter list; may be null, in which case clicks are
     * dropped.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by whoever hosts the fragment to react to a tap on a voter in the list.
     */
    public interface Listener {

        void onParticipantClicked(final ParticipantRecord participantRecord);
    }
}
