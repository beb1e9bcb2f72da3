/*
 * Runs the poll screen: a GL surface view draws the polls, and the one container
 * R.id.swipe_back_layout shows one overlay fragment at a time, picked by the current Mode. The
 * begin methods usually check that the mode is DEFAULT, fetch the poll under the user through
 * getAccessiblePoll, show a fragment through displayFragment, fade in the back button and set a
 * new mode. The end and cancel methods go back to VobeOverlayFragment and DEFAULT.
 * onAttachFragment wires listeners into fragments as they attach, local broadcasts refresh
 * counters and bench state, and a one-second background loop handles online-status expiry and the
 * invite coachmark. onResume loads or resumes a poll and onPause makes savepoints and releases
 * textures.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.bubble.BubbleImageView;
import com.obtenor.online.apps.inc.vobeapp.fragment.bubble.BubbleZoomFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.bubble.BubbleZoomPagerFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeBackgroundFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeColorFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeDeadlineFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.InvitationListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.QrCodeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.UserProfileFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.terminate.TerminateAndDecideFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.vobe.DecideVobeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.vobe.PublishVobeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.vobe.VobeOverlayFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.vobe.VobeSettingsFragment;
import com.obtenor.online.apps.inc.vobeapp.logic.TutorialLogic;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.promo.Promo;
import com.obtenor.online.apps.inc.vobeapp.promo.PromoHelper;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.SavepointManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.ResetCounterTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.ResumePollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdatePollTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.SensorHelper;
import com.obtenor.online.apps.inc.vobeapp.util.SoftKeyboardStateListener;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.more.MoreListItem;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BenchState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantBallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGLSurfaceView;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollRenderer;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;
import com.obtenor.online.apps.inc.vobeapp.view.swipebacklayout.SwipeBackLayout;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PollActivity extends BaseActivity {

    /**
     * Pairs each interaction state with the fragment class that shows it. Several states, such as
     * NEW_BUBBLE, DRAG_USER, SWIPE and TUTORIAL, share VobeOverlayFragment because they are states
     * of the overlay itself rather than separate screens. Changing the mode never swaps fragments
     * by itself: each caller displays the matching fragment and then calls setMode.
     */
    public enum Mode {
        DEFAULT(VobeOverlayFragment.class),
        NEW_BUBBLE(VobeOverlayFragment.class),
        DRAG_USER(VobeOverlayFragment.class),
        SWIPE(VobeOverlayFragment.class),
        UNCOLLAPSE_BENCH(VobeOverlayFragment.class),
        TUTORIAL(VobeOverlayFragment.class),
        DECIDE(DecideVobeFragment.class),
        PARTICIPANT_LIST(ParticipantListFragment.class),
        USER_PROFILE(UserProfileFragment.class),
        TERMINATE_AND_DECIDE(TerminateAndDecideFragment.class),
        MORE_MENU(VobeOverlayFragment.class),
        EDIT_TITLE(VobeOverlayFragment.class),
        CHANGE_DEADLINE(CreateVobeDeadlineFragment.class),
        SHOW_QR_CODE(QrCodeFragment.class),
        SETTINGS(VobeSettingsFragment.class),
        CHANGE_COLOR(CreateVobeColorFragment.class),
        CHANGE_BACKGROUND(CreateVobeBackgroundFragment.class),
        INVITE_USERS(ContactListFragment.class),
        PUBLISH(PublishVobeFragment.class),
        BUBBLE_ZOOM(BubbleZoomPagerFragment.class);

        private final Class <? extends Fragment> fragmentClass;

        Mode(Class <? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

    }

    private static final Logger LOGGER = Logger.getLogger(PollActivity.class);

    private ViewGroup pollContainer;
    protected PollGLSurfaceView surfaceView;
    private View backButton;
    private SensorHelper sensorHelper;
    private PollRenderer pollRenderer;
    private SwipeBackLayout swipeBackLayout;
    /**
     * Holds one instance per fragment class, so repeated displayFragment calls reuse the same
     * fragment and its state. removeFragment drops an entry so that the next display builds a
     * fresh instance.
     */
    private Map <Class <? extends Fragment>, Fragment> fragmentInstanceMap = new HashMap <>();
    /**
     * Mirrors the render mode last passed to setContinuousRenderMode. The delayed restore runnable
     * reads it so that it only switches back when the view is still in WHEN_DIRTY mode.
     */
    private boolean continuousRenderingMode = true;
    /**
     * The current interaction state. It is read with get and replaced with getAndSet in setMode,
     * which gives setMode the previous value for its change log.
     */
    private AtomicReference <Mode> mode = new AtomicReference <>(Mode.DEFAULT);
    /**
     * Wall-clock milliseconds of the last "poll_became_accessible" broadcast. It stays 0 until the
     * first one arrives, and showInviteFriendsCoachmark does nothing while it is 0.
     */
    private long lastPollBecameAccessibleBroadcast;
    /**
     * Set in onAttachFragment when the overlay attaches. Most delegate methods below call it
     * without a null check, so they need the overlay to be attached first.
     */
    protected VobeOverlayFragment overlayFragment;

    /**
     * Becomes true once the overlay rectangles have been handed to PollGeometry, so the geometry
     * is submitted only on the first global layout pass.
     */
    private boolean layoutSubmitted;
    /**
     * Non-null while a bubble image is shown full screen. onBackPressed checks it first, so back
     * only leaves that view. Callers clear it by passing null to setBubbleImageZoom.
     */
    private BubbleImageView currentBubbleImageZoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);

        // The geometry listener is registered before the overlay exists. Its first layout callback
        // reads overlayFragment, so the overlay must be attached by the time layout runs.
        findViewById(R.id.base_container)
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new PollGeometryListener());

        // displayFragment commits its transaction, which the framework runs later. overlayFragment
        // is therefore set later, in onAttachFragment, and not by this line. At this point
        // swipeBackLayout is still null, which is why updateSwipeBackEnabled checks for null.
        displayFragment(VobeOverlayFragment.class);

        PaintUtils.ensureFontsAreCached(getAssets());

        pollContainer = (ViewGroup) findViewById(R.id.poll_container);

        // The GL view is built in code and added to poll_container, and onResume and onPause
        // forward the lifecycle to it.
        surfaceView = new PollGLSurfaceView(this);
        pollContainer.addView(surfaceView);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        swipeBackLayout = (SwipeBackLayout) findViewById(R.id.swipe_back_layout);
        // Swipe-back dragging starts off because the overlay is the first fragment.
        // updateSwipeBackEnabled turns it on and off as fragments change.
        swipeBackLayout.setDraggingEnabled(false);

        sensorHelper = new SensorHelper(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        LOGGER.i("onAttachFragment: class=" + fragment.getClass().getSimpleName());
        // The overlay reference is kept for the many delegate methods below, and attaching the
        // overlay always resets the mode to DEFAULT.
        if(fragment instanceof VobeOverlayFragment) {
            overlayFragment = (VobeOverlayFragment) fragment;
            setMode(Mode.DEFAULT);

        } else if(fragment instanceof ParticipantListFragment) {
            ParticipantListFragment participantListFragment = (ParticipantListFragment) fragment;
            participantListFragment.setListener(new ParticipantListFragment.Listener() {
                @Override
                public void onParticipantClicked(ParticipantRecord participantRecord) {
                    beginUserProfile(participantRecord);
                }
            });

        } else if(fragment instanceof BubbleZoomPagerFragment) {
            BubbleZoomPagerFragment bubbleZoomPagerFragment = (BubbleZoomPagerFragment) fragment;
            bubbleZoomPagerFragment.setListener(new BubbleZoomFragment.Listener() {
                @Override
                public void onParticipantClicked(ParticipantRecord participantRecord) {
                    beginUserProfile(participantRecord);
                }
            });

        } else if(fragment instanceof TerminateAndDecideFragment) {
            TerminateAndDecideFragment terminateAndDecideFragment = (TerminateAndDecideFragment) fragment;
            terminateAndDecideFragment.setListener(new TerminateAndDecideFragment.Listener() {

                @Override
                public void onClose() {
                    endTerminateAndDecide();
                }

                @Override
                public void onDecide() {
                    beginDecideVobe();
                }
            });
        } else if(fragment instanceof CreateVobeFragment) {
            // Matches every CreateVobeFragment subclass, which covers the deadline, color and
            // background editors that beginChangeVobe opens.
            final CreateVobeFragment createVobeFragment = (CreateVobeFragment) fragment;
            createVobeFragment.setListener(new CreateVobeFragment.Listener() {

                @Override
                public void onContinue() {
                    updatePoll();
                }

                @Override
                public void onFinish() {
                    updatePoll();
                }

                // Both continue and finish queue one UpdatePollTask that carries only the poll's
                // color, background image and deadline, with null for the other two values. After
                // that the method returns to the overlay in DEFAULT mode, even when the fragment
                // holds no poll and nothing was queued.
                private void updatePoll() {
                    PollRecord poll = createVobeFragment.getPollRecord();
                    if(poll != null) {
                        UpdatePollTask task = new UpdatePollTask(PollActivity.this, poll.getPid(), null, poll.getColor(), poll.getBgimage(), null, poll.getDeadline());
                        TaskQueueManager.getInstance().addToQueue(task);
                    }

                    AnimatorUtils.fadeOut(backButton);
                    displayFragment(VobeOverlayFragment.class);
                    setMode(Mode.DEFAULT);
                }
            });
        } else if(fragment instanceof QrCodeFragment) {
            QrCodeFragment qrCodeFragment = (QrCodeFragment) fragment;
            qrCodeFragment.setListener(new QrCodeFragment.Listener() {
                @Override
                public void onClose() {
                    endShowQrCode();
                }
            });
        }
    }

    /**
     * Gets the cached instance, or creates one through its public no-argument constructor and
     * caches it. It returns null when reflection fails. It then swaps the fragment into
     * swipe_back_layout and pushes the transaction on the back stack, so super.onBackPressed can
     * pop back to the previous fragment. The fragment must extend BaseFragment, or the analytics
     * cast throws ClassCastException.
     */
    public <T extends Fragment> T displayFragment(Class <T> fragmentClass) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fragmentInstanceMap.get(fragmentClass);
        if(fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch(InstantiationException e) {
                LOGGER.e("unable to instantiate fragment", e);
                return null;
            } catch(IllegalAccessException e) {
                LOGGER.e("unable to instantiate fragment", e);
                return null;
            }

            fragmentInstanceMap.put(fragmentClass, fragment);
        }

        GoogleAnalytics.trackScreenName(this, (BaseFragment)fragment);
        transaction.replace(R.id.swipe_back_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // The swipe-back setting is updated here, right after commit, because commit runs later
        // and the new fragment may not have attached yet.
        updateSwipeBackEnabled(fragment);
        return fragmentClass.cast(fragment);
    }

    /**
     * Only forgets the cached instance and returns it, or null if none was cached. The
     * FragmentManager and back stack are left as they are.
     */
    public <T extends Fragment> T removeFragment(Class <T> clazz) {
        return clazz.cast(fragmentInstanceMap.remove(clazz));
    }

    /**
     * Dragging is off for the overlay, terminate-and-decide and decide fragments, and on for every
     * other fragment. For example, ParticipantListFragment enables it and VobeOverlayFragment
     * disables it.
     */
    private void updateSwipeBackEnabled(Fragment fragment) {
        if(swipeBackLayout != null) {
            swipeBackLayout.setDraggingEnabled(!(fragment instanceof VobeOverlayFragment) && !(fragment instanceof TerminateAndDecideFragment) && !(fragment instanceof DecideVobeFragment));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public PollRenderer getPollRenderer() {
        return pollRenderer;
    }

    public void setPollRenderer(PollRenderer pollRenderer) {
        this.pollRenderer = pollRenderer;
    }

    public SensorHelper getSensorHelper() {
        return sensorHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the swipe order first, so the poll lookups below see the current list of polls.
        SwipeState.getInstance().initPollSwipeOrder();

        loadTextures();

        surfaceView.onResume();
        sensorHelper.onResume();

        // A "pid" extra means the activity was opened for a specific poll. The extra is removed
        // after loading starts, so a later onResume with the same intent falls through to the
        // accessible-poll branch and does not reload.
        String pidFromIntent = getIntent().getStringExtra("pid");
        if(pidFromIntent != null) {
            LOGGER.i("received pid " + pidFromIntent + " from intent");
            GlobalState.getInstance().triggerPollLoading(this, pidFromIntent, GlobalState.SHOW_POLL);
            getIntent().removeExtra("pid");

            OnlineStatusManager.getInstance().setCurrentPid(pidFromIntent);

        } else if(SwipeState.getInstance().getAccessiblePoll() != null) {
            updateChatMessagesCounter();
            resetNonChatCounter();

            OnlineStatusManager.getInstance().setCurrentPid(SwipeState.getInstance().getAccessiblePoll());
            updateTerminatedPollCounter();

        } else {
            // there is no accessible poll
            // hence navigate back to MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity in the task and does not stack a new
            // one on top of this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Starts the one-second loop on every resume. The loop stops by itself once isRunning
        // turns false.
        startBackgroundRunnable();
    }

    private void loadTextures() {

    }

    @Override
    protected void onPause() {

        // Clearing the current pid first means nothing treats this poll as open while the activity
        // is hidden.
        OnlineStatusManager.getInstance().setCurrentPid(null);
        sensorHelper.onPause();

        // savepoint currently visible polls
        String[] polls = new String[2];
        // The buffer is sized for two poll ids. getVisiblePolls fills it and returns how many
        // entries it wrote, and only that many are savepointed. For example, a return of 1
        // savepoints only polls[0].
        int nVisiblePolls = SwipeState.getInstance().getVisiblePolls(polls);
        for(int i = 0; i < nVisiblePolls; ++i) {
            SavepointManager.getInstance().makeSavepoint(this, polls[i]);
        }

        // An uncollapsed bench is collapsed before pausing, so the screen does not come back with
        // it open and in UNCOLLAPSE_BENCH mode.
        if(mode.get() == Mode.UNCOLLAPSE_BENCH) {
            endUncollapseBench();
        }

        // activity visible -> invisible
        surfaceView.onPause();

        // release all textures while the activity is not visible
        TextureManager.getInstance().releaseAllTextures();

        // super.onPause runs last, after the GL view has paused and its textures are released.
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back is handled in priority order: the full-screen image first, then the open more menu,
        // and only then the mode-specific navigation.
        if(currentBubbleImageZoom != null) {
            // fullscreen image view is active
            // pressing back will leave the fullscreen image view mode only
            currentBubbleImageZoom.hideFullScreen();

        } else if(overlayFragment != null && overlayFragment.isMoreMenuShown()) {
            overlayFragment.endMoreMenu();

        } else {

            Mode mode = getMode();
            // In DEFAULT the overlay is the root of the screen, so back closes the activity and
            // does not pop the overlay transaction.
            if(mode == Mode.DEFAULT) {
                finish();
            } else if(mode == Mode.DECIDE) {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);
                if(fragment instanceof DecideVobeFragment) {
                    cancelDecideVobe((DecideVobeFragment) fragment);
                }

            } else if(mode == Mode.BUBBLE_ZOOM) {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);
                if(fragment instanceof BubbleZoomPagerFragment) {
                    cancelBubbleZoom((BubbleZoomPagerFragment) fragment);
                }

            } else {
                // the fragment may veto the default back navigation
                boolean proceed = true;
                Fragment fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);
                if(fragment instanceof InvitationListFragment) {
                    // These two fragments return false to keep the back press for themselves, for
                    // example to close an inner view.
                    proceed = ((InvitationListFragment) fragment).onBackPressed();
                } else if(fragment instanceof UserProfileFragment) {
                    proceed = ((UserProfileFragment) fragment).onBackPressed();
                }

                if(proceed) {
                    // Pops one back-stack entry, then looks again at what is now on top of the
                    // container to decide which mode to restore.
                    super.onBackPressed();
                    fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);

                    // revert to BUBBLE_ZOOM mode
                    if(fragment instanceof BubbleZoomPagerFragment) {
                        // Coming back to the zoom pager, for example from a user profile opened
                        // inside it, shows the cached pager again with null. Its start bubble
                        // therefore stays unchanged and the mode becomes BUBBLE_ZOOM again.
                        beginBubbleZoom(null);
                    }

                    GoogleAnalytics.trackScreenName(this, (BaseFragment)fragment);

                    // revert to DEFAULT mode when back at the overlay
                    if(fragment instanceof VobeOverlayFragment) {
                        AnimatorUtils.fadeOut(backButton);
                        setMode(Mode.DEFAULT);
                    }

                    // The swipe-back setting has to follow the fragment now on top, because the
                    // pop did not go through displayFragment.
                    updateSwipeBackEnabled(fragment);
                }
            }
        }
    }

    /**
     * Switch render mode of GLSurfaceView from WHEN_DIRTY to RENDERMODE_CONTINUOUSLY
     * and vice versa. If the IME window disappears from the screen, the view may
     * resize itself without updating and invalidating its contents.
     *
     * @param continuous true for RENDERMODE_CONTINUOUSLY
     */
    public void setContinuousRenderMode(boolean continuous) {
        // continuous = whether to set RENDERMODE_CONTINUOUSLY or RENDERMODE_WHEN_DIRTY
        surfaceView.setRenderMode(continuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Recorded so the delayed runnable can tell whether a later call has already switched back
        // to continuous rendering.
        continuousRenderingMode = continuous;

        // Each call with false schedules one restore 350 ms later. If a second false call comes
        // 100 ms after the first, the first runnable restores continuous mode and the second one
        // finds the flag already true and does nothing.
        if(!continuous) {
            // schedule a runnable to return to RENDERMODE_CONTINUOUSLY
            // as we prefer to be in RENDERMODE_CONTINUOUSLY
            // whenever possible
            pollContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!continuousRenderingMode) {
                        setContinuousRenderMode(true);
                    }
                }
            }, 350L);
        }
    }

    /**
     * Returns the cached record of the poll under the user, or null in three cases: a swipe is in
     * progress, no poll is accessible, or stateMustBeInitialized is true and the record has no
     * PollState yet. Callers that go on to read getState pass true.
     */
    public PollRecord getAccessiblePoll(boolean stateMustBeInitialized) {
        PollRecord pollRecord;
        if(mode.get() == Mode.SWIPE) {
            pollRecord = null; // ignore polls during swipe moving
        } else {
            String pid = SwipeState.getInstance().getAccessiblePoll();
            if(pid != null) {
                pollRecord = Cache.getInstance().getPoll(pid);
                if(stateMustBeInitialized && pollRecord.getState() == null) {
                    pollRecord = null;
                }
            } else {
                pollRecord = null;
            }
        }

        return pollRecord;
    }

    public Mode getMode() {
        return mode.get();
    }

    /**
     * Only swaps the stored mode and logs real changes. It does not swap fragments or fade the
     * back button, so callers pair it with displayFragment and AnimatorUtils themselves.
     */
    public void setMode(Mode newMode) {
        Mode oldMode = mode.getAndSet(newMode);
        if(oldMode != newMode) {
            LOGGER.i("oldMode=" + oldMode + ", newMode=" + newMode);
        }
    }

    @Override
    protected void onLocalBroadcastReceived(final Context context, final String action, final Intent data) {
        switch(action) {
        case "poll_became_accessible":
            // The counters of the newly accessible poll are reset, and the time is stored for the
            // five-second invite-coachmark delay.
            resetNonChatCounter(); // reset counters of poll becoming accessible
            lastPollBecameAccessibleBroadcast = System.currentTimeMillis();

            // The tutorial check uses the poll whether or not its state is ready. The showcase
            // itself runs 250 ms later with a poll whose state must be initialized, and the check
            // leaves out PollTutorialActivity instances.
            if(!(this instanceof PollTutorialActivity) && TutorialLogic.showFirstVobeShowcase(getAccessiblePoll(false))) {
                surfaceView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TutorialLogic.startFirstVobeShowcase(getAccessiblePoll(true), overlayFragment.getPollTitleLayout(), PollActivity.this);
                    }
                }, 250L);
            }

            break;
        case "poll_updated":
            String pid = data.getStringExtra("pid");
            String accessiblePid = SwipeState.getInstance().getAccessiblePoll();
            // TextUtils.equals returns true when both ids are null and false when only one is. The
            // color and more-button icon are refreshed only when the updated poll is the one on
            // screen.
            if(TextUtils.equals(pid, accessiblePid)) {
                updateCounterColor();
                updateMoreButtonIcon();
            }

            break;
        case "news_counters_updated":
            // The total news counter is refreshed on every update. The chat counter is refreshed
            // only when the broadcast's "pids" list contains the accessible poll id.
            updateTotalNewsCounter();
            String currentPid = SwipeState.getInstance().getAccessiblePoll();
            if(currentPid != null) {

                boolean affected = false;
                String[] pids = data.getStringArrayExtra("pids");
                for(String updatedPid: pids) {
                    if(currentPid.equals(updatedPid)) {
                        affected = true;
                        break;
                    }
                }

                if(affected) {
                    updateChatMessagesCounter();
                }
            }

            break;
        case "poll_deleted":
            // move to MainActivity if the accessible poll was deleted
            // or no poll is visible anymore
            String deletedPid = data.getStringExtra("pid");
            // The screen goes to MainActivity, passing the deleted id, when the deleted poll was
            // the one on screen or no poll is visible anymore. Passing null to getVisiblePolls
            // only counts the visible polls.
            if(deletedPid.equals(SwipeState.getInstance().getAccessiblePoll()) || SwipeState.getInstance().getVisiblePolls(null) == 0) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("vobe_has_been_deleted", deletedPid);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            }

            break;
        case "chat_message_received":
            MessageRecord messageRecord = (MessageRecord) data.getSerializableExtra("record");
            // A message with an empty pid belongs to a one-to-one chat and not to a poll chat, so
            // its sender's ball is brought out of the collapsed bench.
            boolean isSingleChat = TextUtils.isEmpty(messageRecord.getPid());
            if(isSingleChat) {
                // incoming single chat message
                String chatPartner = messageRecord.getPartner();
                makeCollapsedParticipantOnBenchVisible(chatPartner);
            }

            break;
        case "online_status_updated":
            // online status updated for user
            String[] wentOnline = data.getStringArrayExtra("wentOnline");
            // Every user in "wentOnline" is made visible on the bench. A broadcast without that
            // array is ignored.
            if(wentOnline != null) {
                // user went online
                for(String uid: wentOnline) {
                    makeCollapsedParticipantOnBenchVisible(uid);
                }
            }

            break;
        default:
            break;
        }
    }

    public void updateChatMessagesCounter() {
        overlayFragment.updateChatMessagesCounter();
    }

    public void updateTerminatedPollCounter() {
        overlayFragment.updateTerminatedPollCounter();
    }

    public void updateTotalNewsCounter() {
        overlayFragment.updateTotalNewsCounter();
    }

    /**
     * Queues a ResetCounterTask for the accessible poll. It does nothing when no poll is
     * accessible.
     */
    private void resetNonChatCounter() {
        String pid = SwipeState.getInstance().getAccessiblePoll();
        if(pid != null) {
            ResetCounterTask task = new ResetCounterTask(this, pid);
            TaskQueueManager.getInstance().addToQueue(task);
        }
    }

    private void updateCounterColor() {
        overlayFragment.updateCounterColor();
    }

    /**
     * Works only when the accessible poll's state is initialized, because the bench lives in that
     * PollState. Otherwise the call is ignored.
     */
    private void makeCollapsedParticipantOnBenchVisible(String uid) {
        PollRecord pollRecord = getAccessiblePoll(true);
        if(pollRecord != null) {

            BenchState benchState = pollRecord.getState()
                    .getBenchState();

            benchState.makeCollapsedParticipantVisible(uid);
        }
    }

    public void updateMoreButtonIcon() {
        overlayFragment.updateMoreButtonIcon();
    }

    public boolean beginNewBubble() {
        return overlayFragment.beginNewBubble();
    }

    public boolean beginNewBubbleWithImage() {
        return overlayFragment.beginNewBubbleWithImage();
    }

    public void finishNewBubble(boolean allowEmptyTitle) {
        finishNewBubble(allowEmptyTitle, null);
    }

    public void finishNewBubble(boolean allowEmptyTitle, String bubbleTitle) {
        overlayFragment.finishNewBubble(allowEmptyTitle, bubbleTitle, null, null, null);
    }

    public boolean deleteBubble() {
        return overlayFragment.deleteBubble();
    }

    /**
     * Dragging a participant can start only from DEFAULT. The later drag steps below forward
     * without checking the mode and rely on the overlay's own state.
     */
    public void beginDragUser(ParticipantBallRef participant) {
        if(mode.get() == Mode.DEFAULT) {
            overlayFragment.beginDragUser(participant);
        }
    }

    public void dragUser() {
        overlayFragment.dragUser();
    }

    public void finishDragUser(ParticipantBallRef participant, BubbleRecord bubble, Vec2 position) {
        overlayFragment.finishDragUser(participant, bubble, position);
    }

    public void cancelDragUser(Vec2 position) {
        overlayFragment.cancelDragUser(position);
    }

    protected void endDragUser(Vec2 position) {
        overlayFragment.endDragUser(position);
    }

    /**
     * The analytics event is sent for every attempt. The swipe itself starts only from DEFAULT
     * with at least one visible poll, and the first distance is passed on at once so the start of
     * the gesture moves the poll too.
     */
    public void beginSwipe(float distanceX, long eventTime) {

        // track swipe
        GoogleAnalytics.trackPollAction("swipe", "vobe_begin_swipe");

        if(mode.get() == Mode.DEFAULT && SwipeState.getInstance().isAnyPollVisible()) {
            setMode(Mode.SWIPE);
            SwipeState.getInstance().beginSwipe(eventTime);
            onSwipe(distanceX, eventTime);

            if(overlayFragment != null) {
                overlayFragment.dismissJoinPollRequestNotifications();
            }
        }
    }

    public void onSwipe(float distanceX, long eventTime) {
        if(mode.get() == Mode.SWIPE) {
            // The distance is passed on with its sign flipped, so a distanceX of 12 becomes -12 in
            // SwipeState. Calls outside SWIPE mode are dropped.
            SwipeState.getInstance().onSwipe(this, -distanceX, eventTime);
        }
    }

    public void finishSwipe() {
        GoogleAnalytics.trackPollAction("swipe", "vobe_finish_swipe");
        // SwipeState is finished before the mode goes back to DEFAULT, so getAccessiblePoll keeps
        // returning null until the swipe has settled.
        if(mode.get() == Mode.SWIPE) {
            SwipeState.getInstance().finishSwipe();
            setMode(Mode.DEFAULT);
        }
    }

    public void beginPollOptions() {
        GoogleAnalytics.trackPollAction("poll_options", "vobe_begin_options");
        if(mode.get() == Mode.DEFAULT) {

            PollRecord pollRecord = getAccessiblePoll(true);
            if(pollRecord != null) {
                View pollTitleLayout = overlayFragment.getPollTitleLayout();

                // Three outcomes. A promo poll shows a "protected" toast. The poll creator gets
                // the settings fragment. Any other user gets a tooltip naming the creator, or a
                // generic text when the creator is not cached.
                Promo promo = PromoHelper.getMatchedPromoByTitleAndBgimage(pollRecord);
                if(promo != null) {
                    showToast(getResources().getString(R.string.promo_vobe_protected_from_editing), true, pollTitleLayout);

                } else if(PollUtils.isCurrentUserPollCreator(pollRecord)) {
                    VobeSettingsFragment vobeSettingsFragment = displayFragment(VobeSettingsFragment.class);
                    vobeSettingsFragment.setPollRecord(pollRecord);

                    AnimatorUtils.fadeIn(backButton);
                    setMode(Mode.SETTINGS);

                } else {
                    String tooltipText;
                    String uid = pollRecord.getCreatoruid();
                    UserRecord user = Cache.getInstance().getUser(uid);
                    if(user != null) {
                        tooltipText = getResources().getString(R.string.vobe_settings_not_admin_allowed, user.getName());
                    } else {
                        tooltipText = getResources().getString(R.string.vobe_settings_not_admin_allowed_unknown);
                    }

                    // The tooltip closes on an outside touch or after 5000 ms.
                    TooltipManager.getInstance(this)
                            .create(0)
                            .anchor(pollTitleLayout, TooltipManager.Gravity.BOTTOM)
                            .text(tooltipText)
                            .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                            .show();
                }
            }
        }
    }

    public void endUncollapseBench() {
        GoogleAnalytics.trackPollAction("uncollapse_bench", "vobe_end_uncollapse_bench");
        if(mode.get() == Mode.UNCOLLAPSE_BENCH) {
            PollRecord pollRecord = getAccessiblePoll(true);
            // If no initialized poll is accessible, the mode stays UNCOLLAPSE_BENCH and the bench
            // is left as it is.
            if(pollRecord != null) {
                BenchState benchState = pollRecord.getState().getBenchState();
                benchState.setUncollapsed(false);
                setMode(Mode.DEFAULT);
            }
        }
    }

    /**
     * Always true in this class.
     */
    public boolean showSwipeDots() {
        return true;
    }

    /**
     * The first tick runs one second after the call, and each tick schedules the next one on the
     * same view.
     */
    protected void startBackgroundRunnable() {
        pollContainer.postDelayed(new BackgroundRunnable(), 1000L);
    }

    private class BackgroundRunnable implements Runnable {
        @Override
        public void run() {
            // Once isRunning is false the runnable stops scheduling itself, which ends the loop
            // until the next onResume starts a new one.
            if(isRunning()) {
                OnlineStatusManager.getInstance().handleOnlineStatusExpiration(null);
                if(!Settings.getInstance().getInviteHintDisabled()) {
                    showInviteFriendsCoachmark();
                }
                pollContainer.postDelayed(this, 1000L);
            }
        }
    }

    private void showInviteFriendsCoachmark() {
        PollRecord pollRecord = getAccessiblePoll(false);
        if(pollRecord != null) {
            // Once the poll has more than one participant, the hint is turned off for good through
            // Settings, and the background loop stops calling this method.
            if(Cache.getInstance().getParticipantsOfPoll(pollRecord.getPid()).size() > 1) {
                Settings.getInstance().setInviteHintDisabled(true);

            } else {
                if(lastPollBecameAccessibleBroadcast > 0 && !GlobalState.getInstance().inviteFriendsCoachmarkShown()) {
                    long now = System.currentTimeMillis();

                    // only show the tooltip 5 seconds after the poll became accessible
                    if(now > (lastPollBecameAccessibleBroadcast + 5000) && mode.get() == Mode.DEFAULT && !PollUtils.isInviteLocked(pollRecord)) {
                        TooltipManager.getInstance(this)
                                .create(0)
                                .text(getString(R.string.coachmark_invite_friends))
                                .anchor(overlayFragment.getMoreButton(), TooltipManager.Gravity.TOP)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                                .show();

                        GlobalState.getInstance().setInviteFriendsCoachmarkShown(true);
                    }
                }
            }
        }
    }

    /**
     * There is no mode check here. This method is reached from the terminate-and-decide listener,
     * and it passes the poll whether or not its state is initialized.
     */
    public void beginDecideVobe() {
        DecideVobeFragment decideVobeFragment = displayFragment(DecideVobeFragment.class);
        decideVobeFragment.setPoll(getAccessiblePoll(false));

        AnimatorUtils.fadeIn(backButton);
        setMode(Mode.DECIDE);
    }

    /**
     * Works only while in DECIDE, so that a stray call from another mode does not pull the overlay
     * back.
     */
    public void cancelDecideVobe(DecideVobeFragment fragment) {
        if(mode.get() == Mode.DECIDE) {
            fragment.cancelDecideVobe();

            displayFragment(VobeOverlayFragment.class);
            AnimatorUtils.fadeOut(backButton);
            setMode(Mode.DEFAULT);
        }
    }

    /**
     * Forwards to the decide fragment only when it is the one currently in the container.
     * Otherwise the call is dropped.
     */
    public void finishDecideVobe(PollState pollState, BubbleRecord bubble) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);
        if(fragment instanceof DecideVobeFragment) {
            ((DecideVobeFragment) fragment).finishDecideVobe(pollState, bubble);
        }
    }

    /**
     * Unlike cancelDecideVobe, this does not check the mode. It always returns to the overlay in
     * DEFAULT.
     */
    public void endDecideVobe() {
        displayFragment(VobeOverlayFragment.class);

        AnimatorUtils.fadeOut(backButton);
        setMode(Mode.DEFAULT);
    }

    /**
     * Nothing happens without an accessible poll. A null startBid leaves the pager's previously
     * set start bubble unchanged, which is how onBackPressed comes back to the pager.
     */
    public void beginBubbleZoom(String startBid) {
        PollRecord pollRecord = getAccessiblePoll(false);
        if(pollRecord != null) {
            BubbleZoomPagerFragment bubbleZoomPagerFragment = displayFragment(BubbleZoomPagerFragment.class);
            if(startBid != null) {
                bubbleZoomPagerFragment.setStartBid(startBid);
            }

            AnimatorUtils.fadeIn(backButton);
            setMode(Mode.BUBBLE_ZOOM);
        }
    }

    public void cancelBubbleZoom(BubbleZoomPagerFragment canceledFragment) {
        if(mode.get() == Mode.BUBBLE_ZOOM) {
            // Removing the cached pager means the next zoom builds a new pager. Title editing is
            // then ended on the instance that was being cancelled.
            removeFragment(BubbleZoomPagerFragment.class);
            canceledFragment.endTitleEdit();

            displayFragment(VobeOverlayFragment.class);
            AnimatorUtils.fadeOut(backButton);
            setMode(Mode.DEFAULT);
        }
    }

    public void showParticipantList() {
        GoogleAnalytics.trackPollAction("poll_options", "vobe_show_participant_list");
        // Guards against pushing the list onto the back stack a second time while it is already
        // shown.
        if(mode.get() != Mode.PARTICIPANT_LIST) {
            displayFragment(ParticipantListFragment.class);

            AnimatorUtils.fadeIn(backButton);
            setMode(Mode.PARTICIPANT_LIST);
        }
    }

    public void beginUserProfile(ParticipantRecord participantRecord) {
        GoogleAnalytics.trackPollAction("poll_options", "vobe_begin_user_profile");

        UserProfileFragment userProfileFragment = displayFragment(UserProfileFragment.class);
        // The profile takes the colors of the accessible poll, looked up whether or not its state
        // is initialized.
        userProfileFragment.setColorSchema(ColorSchemaManager.getInstance().getSchema(getAccessiblePoll(false)));
        userProfileFragment.setParticipant(participantRecord);

        AnimatorUtils.fadeIn(backButton);
        setMode(Mode.USER_PROFILE);
    }

    public void beginMoreItemAction(MoreListItem moreListItem) {

        // The menu is closed first, so the action below starts from the overlay without the menu
        // on top.
        endMoreMenu();

        MoreListItem.ItemAction action = moreListItem.getAction();
        Intent intent;
        PollRecord pollRecord;

        switch(action) {
        case OPEN_PARTICIPANT_LIST:
            showParticipantList();
            break;
        case CHANGE:
            beginPollOptions();
            break;
        case INVITE_FRIENDS:
            inviteUsers();
            break;

        // Terminating now, deciding and re-deciding all open the same terminate-and-decide screen.
        case TERMINATE_NOW:
        case DECIDE:
        case REDECIDE:
            beginTerminateAndDecide();
            break;
        case RESUME:
            resumeVobe();
            break;
        case SHOW_QR_CODE:
            beginShowQrCode();
            break;
        case SHARE:

            pollRecord = getAccessiblePoll(true);
            if(pollRecord != null) {
                // Sharing is refused when participant creation is locked and the current user is
                // not the creator, the same rule that inviteUsers and beginShowQrCode apply.
                if(pollRecord.isCreateParticipantLocked() && !pollRecord.getCreatoruid().equals(Settings.getInstance().getUid())) {
                    showInviteLockedTooltip(pollRecord);

                } else {
                    // Sends a plain-text share with the poll title, or its fallback, as subject
                    // and the invitation text as body, through the system chooser.
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, VobeTextUtils.getPollTitleWithFallback(getResources(), pollRecord));
                    intent.putExtra(Intent.EXTRA_TEXT, VobeTextUtils.getInvitationText(getResources(), pollRecord, true));
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_vobe_title)));
                }
            }

            break;
        case PUBLISH:
            beginPublish();
            break;
        case SET_DEADLINE:
        // Setting a deadline for the first time and changing an existing one open the same
        // deadline editor.
        case CHANGE_DEADLINE:
            beginChangeVobe(Mode.CHANGE_DEADLINE, CreateVobeDeadlineFragment.class);
            break;
        case CHANGE_COLOR:
            beginChangeVobe(Mode.CHANGE_COLOR, CreateVobeColorFragment.class);
            break;
        case CHANGE_BACKGROUND:
            beginChangeVobe(Mode.CHANGE_BACKGROUND, CreateVobeBackgroundFragment.class);
            break;
        }
    }

    public void endMoreMenu() {
        overlayFragment.endMoreMenu();
    }

    public boolean showParticipantListIcon() {
        return true;
    }

    private void resumeVobe() {
        GoogleAnalytics.trackButtonPress("vobe_resume");
        // The resume task is queued only when a poll is accessible, but the success tooltip is
        // shown in either case.
        String pid = SwipeState.getInstance().getAccessiblePoll();
        if(pid != null) {
            TaskQueueManager.getInstance().addToQueue(new ResumePollTask(this, pid));
        }

        String text = getResources().getString(R.string.resume_vobe_success_description);
        TooltipManager.getInstance(this)
                .create(0)
                .anchor(overlayFragment.getContentView(), TooltipManager.Gravity.CENTER)
                .title(R.string.resume_vobe_success_title)
                .text(text)
                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                .show();
    }

    public void inviteUsers() {
        GoogleAnalytics.trackButtonPress("vobe_invite");

        PollRecord pollRecord = getAccessiblePoll(true);
        if(pollRecord != null) {
            // Follows the same lock rule as sharing. When the lock does not apply, the invitation
            // list opens in INVITE_USERS mode without any check of the current mode.
            if(pollRecord.isCreateParticipantLocked() && !pollRecord.getCreatoruid().equals(Settings.getInstance().getUid())) {
                showInviteLockedTooltip(pollRecord);

            } else {
                InvitationListFragment invitationListFragment = displayFragment(InvitationListFragment.class);
                invitationListFragment.setPollRecord(getAccessiblePoll(false));
                setMode(Mode.INVITE_USERS);
            }
        }
    }

    /**
     * Names the poll creator when the user record is cached, or uses a generic text otherwise. The
     * tooltip is anchored above the more button.
     */
    private void showInviteLockedTooltip(PollRecord pollRecord) {
        UserRecord user = Cache.getInstance().getUser(pollRecord.getCreatoruid());
        String description;
        if(user != null) {
            description = getResources().getString(R.string.invite_denied_description, user.getName());
        } else {
            description = getResources().getString(R.string.invite_denied_description_unknown);
        }

        TooltipManager.getInstance(this)
                .create(0)
                .anchor(overlayFragment.getMoreButton(), TooltipManager.Gravity.TOP)
                .title(R.string.invite_denied_title)
                .text(description)
                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                .show();
    }

    public void endEditTitle() {
        overlayFragment.endEditTitle();
    }

    public void beginTerminateAndDecide() {
        GoogleAnalytics.trackPollAction("poll_options", "vobe_begin_terminate_and_decide");
        if(mode.get() == Mode.DEFAULT) {
            PollRecord poll = getAccessiblePoll(true);
            // Only the poll creator can open this screen, and only from DEFAULT. Otherwise the
            // call does nothing.
            if(poll != null && PollUtils.isCurrentUserPollCreator(poll)) {
                TerminateAndDecideFragment terminateAndDecideFragment = displayFragment(TerminateAndDecideFragment.class);
                terminateAndDecideFragment.setPoll(poll);

                AnimatorUtils.fadeIn(backButton);
                setMode(Mode.TERMINATE_AND_DECIDE);
            }
        }
    }

    /**
     * Works only in TERMINATE_AND_DECIDE, which is the mode the fragment's close listener expects.
     */
    public void endTerminateAndDecide() {
        if(mode.get() == Mode.TERMINATE_AND_DECIDE) {
            displayFragment(VobeOverlayFragment.class);
            AnimatorUtils.fadeOut(backButton);
            setMode(Mode.DEFAULT);
        }
    }

    /**
     * Works only from DEFAULT, and needs an accessible poll with initialized state. A locked poll
     * shows the tooltip to anyone but its creator.
     */
    public void beginShowQrCode() {
        if(mode.get() == Mode.DEFAULT) {
            PollRecord pollRecord = getAccessiblePoll(true);
            if(pollRecord != null) {

                if(pollRecord.isCreateParticipantLocked() && !pollRecord.getCreatoruid().equals(Settings.getInstance().getUid())) {
                    showInviteLockedTooltip(pollRecord);
                } else {
                    QrCodeFragment qrCodeFragment = displayFragment(QrCodeFragment.class);
                    qrCodeFragment.setPollRecord(pollRecord);

                    setMode(Mode.SHOW_QR_CODE);
                }
            }
        }
    }

    /**
     * Called from the QR fragment's close listener. It does not check the mode.
     */
    public void endShowQrCode() {
        displayFragment(VobeOverlayFragment.class);
        setMode(Mode.DEFAULT);
    }

    /**
     * newMode should name the mode that belongs to clazz, for example CHANGE_COLOR with
     * CreateVobeColorFragment, as beginMoreItemAction passes them. Only the creator can open the
     * editor, and only from DEFAULT.
     */
    public void beginChangeVobe(Mode newMode, Class <? extends CreateVobeFragment> clazz) {
        if(mode.get() == Mode.DEFAULT) {
            PollRecord pollRecord = getAccessiblePoll(true);
            if(pollRecord != null && PollUtils.isCurrentUserPollCreator(pollRecord)) {
                CreateVobeFragment createVobeBackgroundFragment = displayFragment(clazz);
                createVobeBackgroundFragment.setPollRecord(pollRecord);

                AnimatorUtils.fadeIn(backButton);
                setMode(newMode);
            }
        }
    }

    public void beginPublish() {
        if(mode.get() == Mode.DEFAULT) {
            PollRecord pollRecord = getAccessiblePoll(true);
            // As with the other editors, only the poll creator can open publishing, and only from
            // DEFAULT.
            if(pollRecord != null && PollUtils.isCurrentUserPollCreator(pollRecord)) {
                PublishVobeFragment publishVobeFragment = displayFragment(PublishVobeFragment.class);
                publishVobeFragment.setPollRecord(pollRecord);

                AnimatorUtils.fadeIn(backButton);
                setMode(Mode.PUBLISH);
            }
        }
    }

    /**
     * Pass null when the full-screen image closes, so back navigation goes back to the normal
     * order.
     */
    public void setBubbleImageZoom(BubbleImageView bubbleImageView) {
        currentBubbleImageZoom = bubbleImageView;
    }

    /**
     * Listens to layout passes of base_container. It sends the overlay geometry to PollGeometry
     * once, and reacts when the soft keyboard appears or disappears.
     */
    private class PollGeometryListener extends SoftKeyboardStateListener {

        private PollGeometryListener() {
            super(PollActivity.this);
        }

        @Override
        public void onGlobalLayout() {
            // On the first pass the overlay, header and title rectangles go to PollGeometry, and
            // later passes skip this step. overlayFragment must already be attached when the first
            // pass runs.
            if(!layoutSubmitted) {
                Rectangle overlayRect = overlayFragment.getOverlayRect();
                Rectangle headerRect = overlayFragment.getHeaderRect();
                Rectangle pollTitleLayoutRect = overlayFragment.getTitleRect();
                PollGeometry.getInstance().setGlobalLayout(overlayRect, headerRect, pollTitleLayoutRect);

                layoutSubmitted = true;
            }

            // The base listener is called on every pass, including passes after the geometry has
            // been sent.
            super.onGlobalLayout();
        }

        @Override
        public void onSoftKeyboardState(boolean shown) {
            // A hidden keyboard ends the text edit that was open: a new bubble is finished without
            // allowing an empty title, the title edit ends, or the zoom pager's title edit ends.
            if(!shown) {
                if(getMode() == Mode.NEW_BUBBLE) {
                    finishNewBubble(false);
                } else if(getMode() == Mode.EDIT_TITLE) {
                    endEditTitle();
                } else if(getMode() == Mode.BUBBLE_ZOOM) {
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.swipe_back_layout);
                    if(fragment instanceof BubbleZoomPagerFragment) {
                        ((BubbleZoomPagerFragment) fragment).endTitleEdit();
                    }
                }
            }

            // Every keyboard change switches to WHEN_DIRTY for a moment. As the Javadoc above
            // explains, this makes the view draw again after it resizes, and continuous rendering
            // comes back 350 ms later.
            setContinuousRenderMode(false);
        }
    }
}
