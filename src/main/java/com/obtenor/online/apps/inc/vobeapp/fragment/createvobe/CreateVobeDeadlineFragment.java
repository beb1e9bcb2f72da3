/*
 * Lets the user set a poll deadline in two ways: by turning a DeadlineDialView, which moves the
 * deadline in one-minute steps from now or from its current value, or by choosing an exact date
 * and time in a tabbed dialog. Every change goes through updateDeadlineAndTimeout, which refreshes
 * the labels, the reset control and the bottom button, then writes the deadline back to the poll
 * record through updatePollRecord. While the fragment is resumed, a runnable repeats that call
 * each second, so the countdown stays current and a passed deadline shows as expired. contentView
 * doubles as a flag: while it is null, updateUI and updateDeadlineAndTimeout return at once.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.Calendar;
import java.util.Date;

public class CreateVobeDeadlineFragment extends CreateVobeFragment {
    private static final Logger LOGGER = Logger.getLogger(CreateVobeDeadlineFragment.class);
    private TextView deadlineView;
    private TextView timeoutView;
    private TextView resetTimer;
    /**
     * The working deadline; null means none. Dial updates, updateUI for an existing poll and
     * updatePollRecord all treat a value at or before now as no deadline.
     */
    private Date deadline;
    private DeadlineDialView deadlineDial;
    private View contentView;
    /**
     * Reposts itself every second; onResume starts it and onPause removes it.
     */
    private Runnable updateDeadlineAndTimeoutRunnable;
    private UpdateDeadlineAndTimeout updateDeadlineAndTimeout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.s_create_vobe_create_vobe_deadline, container, false);

        // Configure the back button to pop the view
        View backButton = ViewUtils.findViewById(contentView, R.id.create_vobe_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        deadlineDial = ViewUtils.findViewById(contentView, R.id.create_vobe_deadline_dial);
        deadlineView = ViewUtils.findViewById(contentView, R.id.create_vobe_deadline_deadline);
        timeoutView = ViewUtils.findViewById(contentView, R.id.create_vobe_deadline_timeout);
        resetTimer = ViewUtils.findViewById(contentView, R.id.create_vobe_deadline_reset_timer);
        resetTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears the deadline and sets the dial back to angle 0, the same result as
                // a dial move that would put the deadline in the past.
                deadline = null;
                deadlineDial.setTargetAngle(0.0, false);
                updateDeadlineAndTimeout();
            }
        });

        // Make sure the angle gets converted to radians
        deadlineDial.setTargetAngle(Math.toRadians(0.0), false);
        deadlineDial.setListener(new DeadlineDialView.Listener() {
            @Override
            public void onHandleUpdated(int delta) {
                int MINUTES_IN_HOUR = 60;

                // Each delta step is one minute
                int DELTA_INCREMENT = 1;

                // The deadline moves by delta * 1 * 60 * 1000 ms, that is delta minutes. With no
                // deadline, delta 5 gives now plus 300000 ms; delta -3 on an existing deadline
                // moves it 3 minutes earlier. The product is int arithmetic, so delta must stay
                // under about 35791 to avoid overflow.
                deadline = new Date((deadline == null ? new Date().getTime() : deadline.getTime()) + delta * DELTA_INCREMENT * MINUTES_IN_HOUR * 1000);

                // A deadline 2 minutes ahead that gets delta -3 lands in the past and is cleared
                // here, sending the dial back to zero.
                if(deadline.compareTo(new Date()) <= 0) {
                    deadline = null;
                    deadlineDial.setTargetAngle(Math.toRadians(0.0), false);
                }

                updateDeadlineAndTimeout();
            }

            @Override
            public void onHandleTouched() {
            }

            @Override
            public void onHandleReleased() {
            }
        });

        View.OnClickListener dateTimePickerListener = new View.OnClickListener() {
            private DatePicker datePicker;
            private TimePicker timePicker;

            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog. The picker fields of this listener are overwritten
                // below, so the done handler reads the pickers of the dialog now open.
                final Dialog dialog = new Dialog(getActivity(), R.style.DialogStyle);
                View dialogContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_vobe_deadline_datetimepicker, null);

                // Handle done
                dialogContentView.findViewById(R.id.create_vobe_date_dialog_done_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picked date and time overwrite a calendar set to now, and seconds
                        // and milliseconds are zeroed, so the deadline falls on a whole minute. A
                        // past choice is accepted here; updateDeadlineAndTimeout then shows it as
                        // expired, and updatePollRecord stores null in the record.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, datePicker.getYear());
                        cal.set(Calendar.MONTH, datePicker.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                        cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        deadline = cal.getTime();

                        dialog.dismiss();
                        updateDeadlineAndTimeout();
                    }
                });

                // Handle cancel
                dialogContentView.findViewById(R.id.create_vobe_date_dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogContentView);

                TabHost dateTimeDialogTabhost = (TabHost) dialogContentView.findViewById(R.id.create_vobe_date_time_dialog_tabhost);
                // setup must run before addTab, because this TabHost comes from findViewById and
                // not from a TabActivity.
                dateTimeDialogTabhost.setup();

                TabHost.TabSpec dateTab = dateTimeDialogTabhost.newTabSpec("date");
                dateTab.setIndicator(getTabIndicator(getActivity(), R.string.pref_date_title));
                dateTab.setContent(R.id.create_vobe_date_dialog_tab_date);
                dateTimeDialogTabhost.addTab(dateTab);

                TabHost.TabSpec timeTab = dateTimeDialogTabhost.newTabSpec("time");
                timeTab.setIndicator(getTabIndicator(getActivity(), R.string.pref_time_title));
                timeTab.setContent(R.id.create_vobe_date_dialog_tab_time);
                dateTimeDialogTabhost.addTab(timeTab);

                // Get the date and time pickers
                datePicker = ViewUtils.findViewById(dialogContentView, R.id.create_vobe_date_time_dialog_date_picker, DatePicker.class);
                timePicker = ViewUtils.findViewById(dialogContentView, R.id.create_vobe_date_time_dialog_time_picker, TimePicker.class);

                // Set the initial date and time
                Calendar cal = Calendar.getInstance();
                // The pickers open on the current deadline, or on now if there is none. Calendar's
                // zero-based month is the same form DatePicker.updateDate takes.
                cal.setTime(deadline != null ? deadline : new Date());
                datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                // Format time picker as 24-hour
                timePicker.setIs24HourView(true);
                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                dialog.show();
            }
        };

        ViewUtils.findViewById(contentView, R.id.create_vobe_deadline_set_timer).setOnClickListener(dateTimePickerListener);

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        LOGGER.i("onAttach");
        super.onAttach(activity);
        // Only a PollActivity host supplies the record here. At this point contentView is still
        // null on first attach, so the updateUI that setPollRecord triggers returns without doing
        // anything.
        if(activity instanceof PollActivity) {
            setPollRecord(((PollActivity) activity).getAccessiblePoll(false));
        }
    }

    @Override
    public void onViewCreated(final View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // Built here because onCreateView has by now bound the two labels it receives.
        updateDeadlineAndTimeout = new UpdateDeadlineAndTimeout(deadlineView, timeoutView, getResources());

        // Runs an update, then queues itself again 1000 ms later; only onPause breaks the loop.
        updateDeadlineAndTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                updateDeadlineAndTimeout();
                contentView.postDelayed(this, 1000);
            }
        };

        // Gives an immediate refresh, since onResume's first tick comes a second later.
        updateUI();
        updateDeadlineAndTimeout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With contentView null, later calls such as setPollRecord leave the views alone until
        // onCreateView runs again.
        contentView = null;
    }

    @Override
    public void setPollRecord(PollRecord pollRecord) {
        super.setPollRecord(pollRecord);
        updateUI();
    }

    @Override
    public void onShown() {
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentView.postDelayed(updateDeadlineAndTimeoutRunnable, 1000);
    }

    @Override
    public void onPause() {
        // The callbacks are removed before super.onPause, so no tick runs on a paused fragment.
        contentView.removeCallbacks(updateDeadlineAndTimeoutRunnable);
        super.onPause();
    }

    private void updateUI() {
        // The record is needed to look up the color schema, and the view to have anything to
        // paint.
        if(contentView == null || getPollRecord() == null)
            return;

        ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(getPollRecord());
        LOGGER.i("updateColors: schema=" + colorSchema.getName());

        // Set colors of bottom navigation bar
        createVobeButton.setBackgroundColor(colorSchema.getBubblesColor());

        // Set the colors of the dial
        deadlineDial.setColorSchema(colorSchema);

        // Update the deadline label
        if(isNewVobe()) {
            // A new poll keeps the deadline the user is editing; an existing poll reloads it from
            // the record and drops one that has already passed.
            createVobeButton.setText(R.string.label_next);

        } else {
            createVobeButton.setVisibility(View.VISIBLE);

            deadline = getPollRecord() != null ? getPollRecord().getDeadline() : null;
            if(deadline != null && deadline.compareTo(new Date()) <= 0) {
                deadline = null;
            }
        }
        updateDeadlineAndTimeout();
    }

    private void updateDeadlineAndTimeout() {
        if(contentView == null)
            return;

        Date now = new Date();

        // A missing deadline and a passed one both land here, and the inner test picks the label
        // for each case.
        if(deadline == null || deadline.compareTo(now) <= 0) {
            if(deadline != null && deadline.compareTo(now) <= 0) {
                deadlineView.setText(R.string.label_vote_expired);
            } else {
                deadlineView.setText(R.string.label_no_expiration);
            }

            timeoutView.setText(R.string.label_tap_to_set_timer);

            // Visibility is set only when it differs, because this method runs every second.
            if(resetTimer.getVisibility() != View.GONE)
                resetTimer.setVisibility(View.GONE);

        } else {
            updateDeadlineAndTimeout.invoke(deadline, now);

            if(resetTimer.getVisibility() != View.VISIBLE)
                resetTimer.setVisibility(View.VISIBLE);
        }

        // Because this runs on every tick, a deadline that has just passed is written to the
        // record as null within a second.
        updatePollRecord();

        // Checked after updatePollRecord, so the label reflects the value just written. The first
        // branch applies whenever the record has no deadline.
        if(getPollRecord() != null && getPollRecord().getDeadline() == null) {
            createVobeButton.setText(R.string.label_skip);
        } else if(deadline == null) {
            createVobeButton.setText(R.string.label_no_timer);
        } else {
            createVobeButton.setText(R.string.label_done);
        }
    }

    @Override
    protected void onFinishClicked() {
        updatePollRecord();
        super.onFinishClicked();
    }

    private void updatePollRecord() {
        Date now = new Date();

        // With now at 10:00:00 and a deadline at 10:05:30, DateTimeUtils reports more than one
        // minute, so seconds are cut off; a deadline closer than that keeps them.
        if(deadline != null && deadline.compareTo(now) > 0) {
            DateTimeUtils dateTimeUtils = new DateTimeUtils(now, deadline);
            if(dateTimeUtils.minutesBetween() > 1) {
                deadline = DateTimeUtils.cutOffSeconds(deadline);
            }

            // The deadline and its start time change only when the value differs, so the
            // per-second refresh does not keep resetting deadlineStarted.
            if(!deadline.equals(getPollRecord().getDeadline())) {
                getPollRecord().setDeadline(deadline);
                getPollRecord().setDeadlineStarted(new Date());
            }
        } else {
            getPollRecord().setDeadline(null);
        }
    }

    /**
     * Inflates a tab header from its own layout and sets its title from the given string resource.
     */
    private View getTabIndicator(Context context, int textResourceId) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_create_vobe_date_time_picker_tab, null);
        TextView title = (TextView) view.findViewById(R.id.create_vobe_date_time_dialog_tab_title);
        title.setText(textResourceId);

        return view;
    }
}
