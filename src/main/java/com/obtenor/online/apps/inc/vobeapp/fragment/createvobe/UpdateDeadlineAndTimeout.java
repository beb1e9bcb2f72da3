/*
 * Fills two text views from a deadline and the current time: one names the deadline's day, and the
 * other tells how long is left or when the deadline falls. The constructor builds the time and
 * date formatters once from resource patterns in the configuration's locale, and each invoke call
 * reuses them. The day count from DateTimeUtils picks the branch: 0 gives a countdown, 1 gives
 * tomorrow's clock time, and any other value gives a date and time, with each branch able to show
 * the ended text.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.content.res.Resources;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateDeadlineAndTimeout {

    private final TextView deadlineView;
    private final TextView timeoutView;

    private Resources resources;
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    public UpdateDeadlineAndTimeout(TextView deadlineView, TextView timeoutView,
                                    Resources resources) {
        this.deadlineView = deadlineView;
        this.timeoutView = timeoutView;

        this.resources = resources;
        Locale locale = resources.getConfiguration().locale;
        timeFormat = new SimpleDateFormat(resources.getString(R.string.ll_text_time_format), locale);
        dateFormat = new SimpleDateFormat(resources.getString(R.string.ll_text_date_format), locale);
    }

    /**
     * Neither argument may be null, because every branch dereferences both.
     */
    public void invoke(Date deadline, Date currentTime) {
        DateTimeUtils dtu = new DateTimeUtils(currentTime, deadline);
        int days = dtu.calcDaysBetweenWithZeroTime();

        // Any day count other than 0 or 1, including a negative one if DateTimeUtils returns it,
        // falls to the default branch.
        switch (days) {
            case 0:
                deadlineView.setText(resources.getString(R.string.ll_text_deadlineDate_today,
                        timeFormat.format(deadline)));
                int minutes = dtu.minutesBetween();
                // Under an hour, seconds come from the raw millisecond difference and integer
                // division truncates them, so 59999 ms gives 59.
                if (minutes < 60) {
                    long seconds = (deadline.getTime() - currentTime.getTime()) / 1000L;
                    if (seconds <= 60L) {
                        // Less than one whole second, including a deadline already passed, shows
                        // the ended text.
                        if (seconds < 1) {
                            timeoutView.setText(R.string.ll_text_ended);
                        } else {
                            timeoutView.setText(resources.getString(R.string.ll_text_timeoutRemainingSeconds, seconds));
                        }
                    } else {
                        // Minutes round up when seconds leave a remainder: with 150 seconds left
                        // and minutesBetween yielding 2, the remainder of 30 makes it show 3.
                        timeoutView.setText(resources.getString(R.string.ll_text_timeoutRemainingMinutes,
                                (seconds % 60L != 0) ? minutes + 1 : minutes));
                    }
                } else {
                    // An hour or more is split into hours and leftover minutes, so 135 minutes
                    // shows 2 and 15.
                    timeoutView.setText(resources.getString(R.string.ll_text_timeoutRemainingHours, (minutes / 60),
                            (minutes % 60)));
                }
                break;

            case 1:
                deadlineView.setText(resources.getString(R.string.ll_text_deadlineDate_tomorrow));
                if (currentTime.before(deadline)) {
                    timeoutView.setText(resources.getString(R.string.ll_text_timeoutOn,
                            timeFormat.format(deadline)));
                } else {
                    timeoutView.setText(R.string.ll_text_ended);
                }
                break;

            default:
                deadlineView.setText(resources.getString(R.string.ll_text_deadlineDate_inDays, days));
                if (currentTime.before(deadline)) {
                    timeoutView.setText(resources.getString(R.string.ll_text_timeoutOnDate,
                            dateFormat.format(deadline), timeFormat.format(deadline)));
                } else {
                    timeoutView.setText(R.string.ll_text_ended);
                }
                break;
        }

    }
}
