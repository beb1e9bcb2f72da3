/*
 * Runs a paged wizard that fills one shared PollRecord and queues a NewPollTask to create the
 * poll. The setContentView(View) override wires the back and create buttons and a non-swipeable
 * pager. The pager's adapter builds the title and color pages, plus a deadline page when that
 * feature is on, and hands each one the same record and participant list. Fragments advance the
 * pager through their listener, and the last page, or any onFinish call, leads to finishCreation.
 * onResume resolves participant uids from the launch intent through the cache, and back navigation
 * steps the pager backward before leaving the activity.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeColorFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeDeadlineFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.createvobe.CreateVobeTitleFragment;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.NewPollTask;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.FragmentPagerAdapter;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.NonSwipeableViewPager;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CreateVobeActivity extends BaseActivity {

    private static final Logger LOGGER = Logger
            .getLogger(CreateVobeActivity.class);

    private TextView createVobeButton;

    /**
     * Shared by reference with every fragment the adapter creates, and read field by field when
     * the creation task is built.
     */
    private PollRecord pollRecord = new PollRecord();
    /**
     * Set once creation is queued and never reset in this class, so later taps or continue
     * callbacks queue nothing more.
     */
    private boolean creationQueued;

    /**
     * Null until onResume finds a non-empty uid list in the intent; if it stays null, no initial
     * participants are attached to the task.
     */
    private List<UserRecord> participantUserRecords;

    private View backButton;

    private NonSwipeableViewPager optionsPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default background is stored before the view and its fragments are set up, so the
        // record carries one even if no page changes it.
        initBackgroundNames();
        setContentView(R.layout.activity_create_vobe);
    }

    private void initBackgroundNames() {
        BackgroundManager backgroundManager = BackgroundManager.getInstance();
        // Takes the name at index 6 of the background list as the record's default background.
        String bgimage = backgroundManager.getBackgroundNames().get(6);
        pollRecord.setBgimage(bgimage);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

        backButton = ViewUtils.findViewById(contentView, R.id.back_button);
        // Hidden on the first page; onPageSelected shows it from page 1 onward.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        createVobeButton = (TextView)ViewUtils.findViewById(contentView, R.id.vobe_it_button);
        // Shown only on the last page by onPageSelected; tapping it goes through the same
        // finishCreation as the fragments' finish path.
        createVobeButton.setVisibility(View.GONE);
        createVobeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCreation();
            }
        });


        optionsPager = (NonSwipeableViewPager)ViewUtils.findViewById(contentView, R.id.options_pager);

        // The page classes are fixed when the adapter is built, so whether the deadline page
        // exists is decided once per view setup.
        final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager()) {
            private CreateVobeFragment currentFragment;

            private List<Class<? extends CreateVobeFragment>> clazzes = new ArrayList<>();

            {
                clazzes.add(CreateVobeTitleFragment.class);
                clazzes.add(CreateVobeColorFragment.class);
                if (FeatureConfig.vobeDeadline()){
                    clazzes.add(CreateVobeDeadlineFragment.class);
                }
            }

            @Override
            public Fragment getItem(int position) {
                CreateVobeFragment fragment;
                try {
                    // Each page is created by reflection from its class, which needs an accessible
                    // no-arg constructor; on failure the error is logged and null goes back to the
                    // pager.
                    fragment = clazzes.get(position).newInstance();
                }catch (Exception e){
                    LOGGER.e("unable to instantiate fragment", e);
                    return null;
                }

                fragment.setPollRecord(pollRecord);

                fragment.setParticipantUserRecords(participantUserRecords);

                // Continue moves one page forward or, on the last page, finishes; finish always
                // ends creation, whatever page is shown.
                fragment.setListener(new CreateVobeFragment.Listener() {
                    @Override
                    public void onContinue() {
                        // Example: with three pages and page 1 shown, continue moves to page 2 and
                        // recolors the button, while continue on page 2 queues creation instead.
                        // The target index is always below getCount here, so the modulo leaves it
                        // unchanged.
                        if (optionsPager.getCurrentItem() < getCount() - 1){
                            optionsPager.setCurrentItem((optionsPager.getCurrentItem() + 1 ) % getCount());
                            updateUI();
                        }else {
                            finishCreation();
                        }
                    }

                    @Override
                    public void onFinish() {
                        finishCreation();
                    }
                });
                return fragment;
            }

            @Override
            public int getCount() {
                return clazzes.size();
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                CreateVobeFragment fragment = (CreateVobeFragment)object;
                // The hide and show callbacks fire only when the primary fragment changes, and the
                // old fragment is told it is hidden before the new one is shown. The super call is
                // skipped when nothing changed.
                if (currentFragment != fragment){
                    if (currentFragment != null){
                        currentFragment.onHidden();
                    }
                    super.setPrimaryItem(container, position, object);
                    currentFragment = fragment;
                    if (fragment != null){
                        currentFragment.onShown();
                    }
                }
            }
        };
        optionsPager.setAdapter(adapter);
        optionsPager.setCurrentItem(0);
        optionsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Example: with the deadline page enabled, getCount is 3, so the create button
                // appears only at position 2 and the back button at positions 1 and 2.
                backButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                createVobeButton.setVisibility(position == adapter.getCount() - 1 ? View.VISIBLE : View.GONE);
                updateUI();
            }
        });
        // Colors the button for the starting page, because the listener is added after
        // setCurrentItem(0) and gets no callback for it.
        updateUI();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open as the wizard appears.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Queues creation once, while the record has no pid. Multi-select is forced on when multiVote
     * is enabled. Participants are attached only if onResume loaded them.
     */
    private void finishCreation() {
        // create Vobe
        if (pollRecord.getPid() == null && !creationQueued) {
            // The flag is set before the task is built, so a second call from the button, continue
            // or finish paths returns at once.
            creationQueued = true;
            // This must come before the task is constructed, because the flags passed to
            // NewPollTask are converted from the record at that point.
            if (FeatureConfig.multiVote()){
                pollRecord.setMultiSelect(true);
            }
            NewPollTask newPollTask = new NewPollTask(this, pollRecord.getTitle(), pollRecord.getColor(), pollRecord.getBgimage(), null, PollUtils.convertPollRecordFlagsToApi(pollRecord),pollRecord.getDeadline());
            if (participantUserRecords != null) {
                newPollTask.setInitialParticipants(participantUserRecords);
            }
            TaskQueueManager.getInstance()
                    .addToQueue(newPollTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the participants are reloaded each time the activity returns; a
        // missing or empty extra leaves the previous value in place.
        final List<String> participantUids = getIntent().getStringArrayListExtra("participant_uids");

        if (participantUids != null && !participantUids.isEmpty()){
            DbUtils.doWithoutTransaction(new Runnable() {
                @Override
                public void run() {
                    participantUserRecords = Cache.getInstance().loadUsersByUid(participantUids);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // From any later page, back moves one page left without leaving; only on page 0 does the
        // superclass handling run.
        if (optionsPager.getCurrentItem() > 0){
            optionsPager.setCurrentItem(optionsPager.getCurrentItem() - 1);
        }else{
            super.onBackPressed();
        }
    }

    public static void startActivity(Activity activity, String...participantUids){
        Intent intent = new Intent(activity, CreateVobeActivity.class);
        // A call with no uids still sends an empty list, which onResume then skips.
        ArrayList<String> participantUidList = new ArrayList<>(participantUids.length);
        Collections.addAll(participantUidList, participantUids);
        intent.putStringArrayListExtra("participant_uids", participantUidList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Same launch as the varargs form, copying the collection into the ArrayList that the intent
     * extra requires.
     */
    public static void startActivity(Activity activity, Collection<String> participantUids){
        Intent intent = new Intent(activity, CreateVobeActivity.class);
        ArrayList<String> participantUidList = new ArrayList<>(participantUids.size());
        participantUidList.addAll(participantUids);
        intent.putStringArrayListExtra("participant_uids", participantUidList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void updateUI(){
        // The color comes from the schema chosen for the record as it stands, so changes that
        // fragments make to the record show after the next continue or page change.
        if (createVobeButton!=null && pollRecord != null){
            ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(pollRecord);
            createVobeButton.setBackgroundColor(colorSchema.getBubblesColorWithAlpha());
        }
    }

}
