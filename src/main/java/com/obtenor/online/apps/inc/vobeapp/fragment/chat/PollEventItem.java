/*
 * Chat list entry that shows a poll event message and the time it happened, ordered by that date
 * and rendered as view type 5. createViewHolder inflates list_item_poll_event and keeps its two
 * text views, and bindViewHolder fills them in the color schema's bubble color.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import github.ankushsachdeva.emojicon.EmojiconHandler;

import java.util.Date;

public class PollEventItem extends ChatItem {

    private final String event;
    private final Date date;
    private final ColorSchema colorSchema;

    public PollEventItem(String event, Date date, ColorSchema colorSchema) {
        this.event = event;
        this.date = date;
        this.colorSchema = colorSchema;
    }

    @Override
    public Date getSortDate() {
        return date;
    }


    /**
     * Holds the two text views, which createViewHolder assigns after construction.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView event;
        private TextView timestamp;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static ViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_poll_event, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        viewHolder.event = (TextView) ViewUtils.findViewById(v, R.id.event);
        viewHolder.timestamp = (TextView) ViewUtils.findViewById(v, R.id.timestamp);
        return viewHolder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, boolean expanded, boolean showAvatarImage, ChatItem prevItem, ChatItem nextItem) {
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        Resources resources = viewHolder.itemView.getResources();

        int bubblesColor = colorSchema.getBubblesColor();
        // The text is wrapped in a builder so EmojiconHandler can add emoji spans sized to the
        // event view's line height.
        SpannableStringBuilder text = new SpannableStringBuilder(event);
        EmojiconHandler.addEmojis(viewHolder.itemView.getContext(), text, viewHolder.event.getLineHeight());

        viewHolder.event.setText(text);
        viewHolder.event.setTextColor(bubblesColor);

        Time sent = new Time();
        // android.text.format.Time turns the millisecond timestamp into fields in the default time
        // zone, then formats them with the strftime-style pattern from resources.
        sent.set(date.getTime());
        viewHolder.timestamp.setText(sent.format(resources.getString(R.string.format_time_24h)));
        // The timestamp color is derived from the bubble color through ColorUtils.darken.
        viewHolder.timestamp.setTextColor(ColorUtils.darken(bubblesColor, 0.7f));
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
