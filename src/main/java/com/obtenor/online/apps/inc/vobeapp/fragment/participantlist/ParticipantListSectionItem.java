/*
 * A header row in the participant list showing a title and an optional count with an icon, both
 * tinted from the poll's ColorSchema. The loader creates these for the letter, undecided, bubble
 * and left sections. Only bubble sections get a bid; the others pass null.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

public class ParticipantListSectionItem extends ParticipantListItem {

    private final String bid;
    /**
     * Null hides both the count text and the icon; the letter headers built by the loader pass
     * null.
     */
    private final Integer count;
    private final ColorSchema colorSchema;
    /**
     * Not final so hideTitle can clear it; the change takes effect on the next bind.
     */
    private String title;

    public ParticipantListSectionItem(String bid, String title, Integer count, ColorSchema colorSchema) {
        this.bid = bid;
        this.title = title;
        this.count = count;
        this.colorSchema = colorSchema;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog_participant_section_header, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        holder.title = ViewUtils.findViewById(v, R.id.title);
        holder.count = ViewUtils.findViewById(v, R.id.count);
        holder.icon = ViewUtils.findViewById(v, R.id.icon);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder h) {
        final ViewHolder holder = (ViewHolder) h;

        // Set before the title check because the no-title branch replaces it with 0, which is
        // fully transparent in ARGB, leaving a plain row.
        holder.itemView.setBackgroundColor(colorSchema.getBubblesColor());

        // One darkened shade, from ColorUtils.darken with 0.5f, is shared by the title, the count
        // and the icon tint so the three match.
        int textColor = ColorUtils.darken(colorSchema.getBubblesColor(), 0.5f);

        if (title != null) {
            holder.title.setText(title);
            holder.title.setTextColor(textColor);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(0);
        }

        if (count != null) {
            holder.count.setText(Integer.toString(count));
            holder.count.setTextColor(textColor);

            // MULTIPLY tints the icon's own pixels with the text colour, instead of painting a
            // solid block.
            holder.icon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);

            holder.count.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.count.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
        }
    }

    public String getBid() {
        return bid;
    }

    /**
     * After this, the next bind hides the title and clears the background, while a non-null count
     * still shows.
     */
    public void hideTitle() {
        this.title = null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView count;
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
