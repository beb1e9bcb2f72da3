/*
 * Renders a day heading between chat messages. It holds one date, reports view type 2 and returns
 * that date as its sort key. When bound, it turns the date into a label relative to the current
 * day. createViewHolder inflates the row and caches its text view, and bindViewHolder casts to
 * this class's ViewHolder, so it must receive a holder made by createViewHolder.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.Date;

public class DateDividerItem extends ChatItem {

    /**
     * Day this divider stands for, also returned by getSortDate so it can be compared with the
     * sort dates of message rows.
     */
    private final Date date;
    private final ColorSchema colorSchema;


    public DateDividerItem(final Date date, final ColorSchema colorSchema) {
        this.date = date;
        this.colorSchema = colorSchema;
    }


    @Override
    public int getViewType() {
        // Differs from the values returned by the other chat items here, which use 0, 1, 3 and 4.
        return 2;
    }


    @Override
    public Date getSortDate() {
        return date;
    }


    public static ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_divider_item, parent, false);

        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.dateDividerText = ViewUtils.findViewById(v, R.id.date_divider_text);

        return viewHolder;
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, boolean isLatestAnimatable, boolean isGroupChat, ChatItem prevItem, ChatItem nextItem) {
        final ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        final Resources resources = viewHolder.itemView.getResources();

        final DateTimeUtils dateTimeUtils = new DateTimeUtils(new Date(), date);
        // Day difference between now and the divider date with the times cut off: 0 selects the
        // today string and -1 the yesterday string, and every other value, such as -5, falls
        // through to the short date pattern from resources.
        switch (dateTimeUtils.calcDaysBetweenWithZeroTime()) {
            case 0:
                viewHolder.dateDividerText.setText(resources.getString(R.string.extractor_today));
                break;
            case -1:
                viewHolder.dateDividerText.setText(resources.getString(R.string.extractor_yesterday));
                break;
            default:
                final Time time = new Time();
                time.set(date.getTime());
                viewHolder.dateDividerText.setText(time.format(resources.getString(R.string.date_short_no_time)));
        }

        // Without a colour schema the label falls back to white.
        viewHolder.dateDividerText.setTextColor(colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView dateDividerText;


        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
