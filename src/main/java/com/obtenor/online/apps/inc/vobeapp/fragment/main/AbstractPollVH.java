/*
 * Binds one poll, looked up by id in the shared cache, to a list row: title, a styled description,
 * creator image, coloured separator, news badge and a countdown ring. onBind fills these views, or
 * blanks them when the cache has no such poll. It then posts a runnable on contentView that
 * rebuilds the description and timeout each second and reposts itself while the poll stays cached.
 * getPollDescription assembles the description from a timestamp, the last event text and extra
 * tinted lines added by appendColoredSpan, with colours taken from the poll's ColorSchema.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventBean;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFormatter;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.TimeoutCircleView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.badge.BadgeView;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColoredSeparatorView;

import java.util.Date;
import java.util.List;

/*
 * Base ViewHolder that binds a cached poll to a list item.
 */
public abstract class AbstractPollVH extends MainVH {
    /**
     * Two of these pad each timestamp so the gap before the event text is neither collapsed nor
     * broken at a line wrap.
     */
    private static final String NBSP = "\u00a0";
    /**
     * Static, so every holder of this class and its subclasses shares one formatter, built from
     * the Resources passed on first use.
     */
    private static EventFormatter eventFormatter;
    /**
     * Id of the poll currently bound; onBind compares it to detect a rebind of the same poll, and
     * the refresh runnable reads it on each tick, so it always follows the holder's latest poll.
     */
    public String pid;
    public TextView title;
    public TextView description;
    public ImageView image;
    public ColoredSeparatorView separator;
    public ImageView stateView;
    public BadgeView badgeView;
    public TimeoutCircleView timeoutView;
    /**
     * Kept so the next bind can remove the pending refresh before posting a new one; otherwise
     * several one-second loops would run on the same row.
     */
    private Runnable refreshRunnable;

    private static EventFormatter getEventFormatter(Resources res) {

        if (eventFormatter == null) {
            eventFormatter = new EventFormatter(res);
        }
        return eventFormatter;
    }

    public AbstractPollVH(View itemView) {
        super(itemView);
        title = (TextView) ViewUtils.findViewById(itemView, R.id.title);
        description = (TextView) ViewUtils.findViewById(itemView, R.id.description);
        image = (ImageView) ViewUtils.findViewById(itemView, R.id.image);
        separator = (ColoredSeparatorView) ViewUtils.findViewById(itemView, R.id.poll_separator);
        stateView = (ImageView) ViewUtils.findViewById(itemView, R.id.stateView);
        badgeView = (BadgeView) ViewUtils.findViewById(itemView, R.id.badgeView);
        timeoutView = (TimeoutCircleView) ViewUtils.findViewById(itemView, R.id.timeout);
    }
    
    @Override
    public void onBind(String pid) {
        // True when the same id is bound again; TextUtils.equals also treats two nulls as equal.
        boolean rebinded = TextUtils.equals(this.pid,pid);
        this.pid = pid;
        // The cache retrieves poll information
        PollRecord poll = Cache.getInstance().getPoll(pid);
        // Cache miss: the row is blanked and given the default background. A runnable left from an
        // earlier bind stops at its next tick, because it looks up this.pid and finds nothing.
        if (poll == null) {
            title.setText("");
            description.setText("");
            if (canBeSwiped()) {
                resetSwipe();
            }
            image.setImageResource(R.drawable.person_placeholder);
            timeoutView.setVisibility(View.GONE);
            itemView.setBackgroundResource(R.drawable.list_item_bg_single_temp);
            //updating news counter
            updateNewsCounter();
        } else {
            String titleText = VobeTextUtils.
                    getPollTitleWithFallback(contentView.getResources(), poll);
            title.setText(titleText);
            description.setText(getPollDescription(poll, description));
            int color = getPollColor(poll);
            separator.setColor(color);
            separator.invalidate();
            // Swipe state is reset only when the bound poll changes, so a refresh of the same poll
            // keeps the row's swipe offset.
            if (!rebinded && canBeSwiped()) {
                resetSwipe();
            }
            // The example image shows only while the example poll is still new; afterwards the
            // creator's picture is loaded by uid.
            if (poll.isExamplePoll() && poll.isNewpoll()) {
                image.setImageResource(R.drawable.example_poll_img);
            } else {
                ImageUtils.loadUserImageByUidInto(itemView.getContext(), poll.getCreatoruid(), image);
            }

            ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);
            badgeView.setColorSchema(colorSchema, BadgeView.UIContext.LIST);

            // Display number of news
            updateNewsCounter();
            // Redraws the badge after both the colour schema and the number have changed.
            badgeView.invalidate();

            timeoutView.setCircleColor(color);
            updateTimeout(poll);
            // Refresh description and timeout every second while the poll is cached
            contentView.removeCallbacks(refreshRunnable);
            // Each tick reads the poll again by the current id. Reposting stops once the id is
            // null or the poll is no longer cached, which ends the loop.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (AbstractPollVH.this.pid != null) {
                        PollRecord poll = Cache.getInstance().getPoll(AbstractPollVH.this.pid);
                        if (poll != null) {
                            SpannableStringBuilder desc = getPollDescription(poll, description);
                            // TextUtils.equals compares characters only, so the view is updated
                            // only when the wording changes, such as a deadline countdown string,
                            // and not merely because a new builder was made.
                            if (!TextUtils.equals(desc, description.getText())) {
                                description.setText(desc);
                            }
                            updateTimeout(poll);
                            contentView.postDelayed(this, 1000);
                        }
                    }
                }
            };
            contentView.postDelayed(refreshRunnable, 1000);

            // We always reset the background to prevent recycled
            // views from having it set incorrectly.
            if (poll.isNewpoll()) {
                // New polls get the schema's highlight colour; older ones go back to the list
                // drawable.
                itemView.setBackgroundColor(colorSchema.getNewPollBackgroundColor());
            } else {
                itemView.setBackgroundResource(R.drawable.list_item_bg_single_temp);
            }
            itemView.invalidate();
        }
    }

    /**
     * Updates the timeout progress.
     *
     * @param poll the poll whose deadline is shown
     */
    private void updateTimeout(PollRecord poll) {
        // Fills the ring with the fraction of the deadline window still left. Example: window
        // started 10:00:00, deadline 10:10:00, now 10:07:30 gives 150 / 600 = 0.25.
        Date deadline = poll.getDeadline();
        Date deadlineStarted = poll.getDeadlineStarted();
        Date now = new Date();
        // With no deadline, or once it has passed, the ring is hidden.
        if (deadline != null && now.before(deadline)){
            if (deadlineStarted == null){
                // With no start time, the window starts now, so the ring shows about 1.0, meaning
                // full.
                deadlineStarted = new Date();
            }
            timeoutView.setVisibility(View.VISIBLE);
            double windowSeconds = (deadline.getTime() - deadlineStarted.getTime()) / 1000.0;
            double secondsLeft = (deadline.getTime() - now.getTime()) / 1000.0;
            timeoutView.setTimeout(secondsLeft / windowSeconds);
        } else {
            timeoutView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates news counter.
     */
    private void updateNewsCounter() {

        // Adds the counts of all counter records of this poll. An empty list gives 0. The total
        // goes to the badge; any news turns the description white, otherwise it is gray.
        List<CounterRecord> counters = Cache.getInstance().getCountersOfPoll(pid);
        int too = 0;
        for (CounterRecord counter : counters) {
            too += counter.getCount();
        }
        badgeView.setNumber(too);
        if (too > 0) {
            description.setTextColor(Color.WHITE);
        } else {
            description.setTextColor(0xFFA0A0A0); // gray
        }
    }

    /**
     * Returns an EventBean from a poll if the poll has an event.
     *
     * @param poll - The Poll bean.
     * @return The EventBean.
     */
    private EventBean getEventBean(PollRecord poll) {
        // Parsing is attempted only when the poll has a last event description.
        return poll.getLasteventdesc() == null ? null : EventFactory.parseEvent(poll);
    }

    /**
     * Returns the time stamp of a poll.
     *
     * @param poll          the poll
     * @param eventBean     the EventBean of the poll
     * @param eventFormater the EventFormatter
     * @return The formatted time stamp or null if there is none.
     */
    private String getTimestamp(PollRecord poll, EventBean eventBean, EventFormatter eventFormater) {
        // Null when there is no event or event time, or for the event named "new_example_poll", so
        // that poll shows no time. Otherwise the result is the formatted time followed by two
        // NBSP.
        return poll.getLasteventdesc() == null || eventBean == null
                || eventBean.getTime() == null || "new_example_poll".equals(eventBean.getName())
                ? null
                : eventFormater.formatTimestamp(eventBean.getTime()) + NBSP + NBSP;
    }

    /**
     * Returns the event description
     *
     * @param poll          the poll
     * @param eventBean     the EventBean of the poll
     * @param eventFormater the EventFormatter
     * @return The event description or null if there is no event description.
     */
    private String getEventDescription(PollRecord poll, EventBean eventBean, EventFormatter eventFormater) {
        // Unlike the timestamp, an example-poll event still gets its description text.
        return poll.getLasteventdesc() == null || eventBean == null || eventBean.getTime() == null ? null
                : eventFormater.toLocalString(eventBean, false);
    }

    /*
     * Returns the description with the event time, the last event and lines for
     * deadline, decided or terminated state and published state.
     */
    private SpannableStringBuilder getPollDescription(final PollRecord poll, final TextView textView) {
        SpannableStringBuilder textBuilder = new SpannableStringBuilder();
        EventFormatter eventFormater = getEventFormatter(contentView.getResources());

        EventBean eventBean = getEventBean(poll);
        String timestamp;
        // Nearby polls show their published time instead of the last event's time, even when they
        // have no event.
        if (poll.isNearbyPoll()) {
            timestamp = eventFormater.formatTimestamp(poll.getPublished()) + NBSP + NBSP;
        } else {
            timestamp = getTimestamp(poll, eventBean, eventFormater);
        }
        String eventDescription = getEventDescription(poll, eventBean, eventFormater);

        // The timestamp is wrapped in a span whose width is the larger of the whole timestamp's
        // width and one line height; it draws the text unchanged. Lines added by appendColoredSpan
        // use this same minimum width for their icon.
        if (timestamp != null) {
            int start = textBuilder.length();
            textBuilder.append(timestamp);
            final String s = timestamp;
            ReplacementSpan rep = new ReplacementSpan() {
                @Override
                public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                    return (int) Math.max(paint.measureText(s), textView.getLineHeight());
                }

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    canvas.drawText(text, start, end, x, y, paint);
                }
            };
            textBuilder.setSpan(rep, start, textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (eventDescription != null) {
            textBuilder.append(eventDescription);
        }
        // Text choice: a deadline line when not terminated and a deadline exists, otherwise the
        // decided text, otherwise the terminated text. Example: a decided poll with a deadline
        // that is not terminated shows the deadline text with the decided icon.
        if (poll.isDecided() || poll.isTerminated() || poll.getDeadline() != null) {
            String text;
            if (!poll.isTerminated() && poll.getDeadline() != null) {
                text = VobeTextUtils.formatDeadline(poll.getDeadline(), contentView.getResources());
            } else if (poll.isDecided()) {
                text = VobeTextUtils.formatDecided(contentView.getResources());
            } else {
                text = VobeTextUtils.formatTerminated(poll.getDeadline(), contentView.getResources());
            }
            // The icon depends only on isDecided, independently of which text was chosen above.
            int icon = poll.isDecided() ? R.drawable.nearby_info_decided : R.drawable.nearby_info_stopped;
            appendColoredSpan(poll, textView, textBuilder, timestamp, text, icon);
        }
        // The published line appears only for the poll's creator.
        if (PollUtils.isCurrentUserPollCreator(poll) && poll.isPublished()){
            String text = textView.getResources().getString(R.string.published);
            appendColoredSpan(poll, textView, textBuilder, timestamp, text, R.drawable.icon_publish_badge);
        }
        return textBuilder;
    }

    /*
     * Appends a line with an icon tinted and text colored in the poll color.
     */
    private void appendColoredSpan(final PollRecord poll, final TextView textView,
                                   SpannableStringBuilder textBuilder,
                                   final String timestamp,
                                   String text, final int icon) {
        // A newline is added only if text is already present, so a description that starts with
        // such a line has no leading blank line.
        if (textBuilder.length() > 0) {
            textBuilder.append("\n");
        }

        // One space is the character that carries the icon span.
        int space = textBuilder.length();
        textBuilder.append(" ");
        DynamicDrawableSpan img = new DynamicDrawableSpan() {
            private Drawable mDrawable;

            // The span width is at least the timestamp's width. The drawable is a square one line
            // high, so the text after the icon lines up with the event text after the timestamp on
            // the first line.
            public int getSize(Paint paint, CharSequence text, int start, int end,
                               Paint.FontMetricsInt fm) {
                int size = super.getSize(paint, text, start, end, fm);
                if (timestamp != null) {
                    int minSize = (int) Math.ceil(paint.measureText(timestamp));
                    size = Math.max(size, minSize);
                }
                return size;
            }

            @Override
            public Drawable getDrawable() {
                // The drawable is loaded once per span. mutate gives this span its own drawable
                // state, so the MULTIPLY tint with the poll colour affects only this copy, not
                // others loaded from the same resource. It is sized as a square one line high.
                if (mDrawable == null) {
                    try {
                        Drawable d = textView.getResources().getDrawable(icon);
                        if (d != null) {
                            mDrawable = d.mutate();
                            mDrawable.setColorFilter(getPollColor(poll), PorterDuff.Mode.MULTIPLY);
                            int h = textView.getLineHeight();
                            mDrawable.setBounds(0, 0, h, h);
                        }
                    } catch (Exception e) {
                        // no icon is drawn if the drawable cannot be loaded
                    }
                }
                return mDrawable;
            }

        };
        textBuilder.setSpan(img, space, textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = textBuilder.length();
        textBuilder.append(text);
        // The line's text takes the poll's bubble colour, the same colour used for the icon tint.
        textBuilder.setSpan(new ForegroundColorSpan(getPollColor(poll)), start, textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns the bubble color of a poll.
     *
     * @param poll the poll
     * @return The bubble color of a poll.
     */
    private int getPollColor(PollRecord poll) {
        // The schema is looked up again on each call, so the colour follows whatever the manager
        // returns for the poll at that moment.
        ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);
        return colorSchema.getBubblesColor();
    }
}
