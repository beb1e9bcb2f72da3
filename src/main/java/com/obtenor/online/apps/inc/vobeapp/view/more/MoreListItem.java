/*
 * Models one row of the poll's "more" menu: an action, two flags shown as small overlay icons, and
 * a click callback. createViewHolder inflates a row and wires its click handler. bindViewHolder
 * fills the row and stores the item in the holder. The click handler later reads that stored item,
 * so a recycled row reports the item bound to it last. ItemAction maps each action to an entry in
 * two parallel resource arrays, one for its title and one for its icon.
 */
package com.obtenor.online.apps.inc.vobeapp.view.more;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class MoreListItem {
    private static final Logger LOGGER = Logger.getLogger(MoreListItem.class);

    private final ItemAction itemAction;
    /**
     * Shown as the lock overlay on the row; the row still receives clicks whatever its value.
     */
    private final boolean locked;
    private final boolean badged;
    private Listener listener;

    public MoreListItem(final ItemAction itemAction, final boolean locked, final boolean badged, final Listener listener) {
        this.itemAction = itemAction;
        this.locked = locked;
        this.badged = badged;
        this.listener = listener;
    }

    public static RecyclerView.ViewHolder createViewHolder(final ViewGroup parent) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_more_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.title = ViewUtils.findViewById(v, R.id.title);
        viewHolder.icon = ViewUtils.findViewById(v, R.id.icon);
        viewHolder.iconLocked = ViewUtils.findViewById(v, R.id.icon_locked);
        viewHolder.iconBadged = ViewUtils.findViewById(v, R.id.icon_badged);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The item is read at click time, not at creation, because RecyclerView rebinds
                // the same holder to other items. Items built with a null listener simply ignore
                // taps.
                if (viewHolder.item.listener != null) {
                    viewHolder.item.listener.onClick(viewHolder.item);
                }
            }
        });

        return viewHolder;
    }

    public void bindViewHolder(final RecyclerView.ViewHolder recyclerViewHolder) {
        // The cast holds only for holders made by createViewHolder.
        final ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        viewHolder.title.setText(itemAction.getTitle());
        // A resource id of 0 means the icon array has no drawable at this index. INVISIBLE rather
        // than GONE keeps the title aligned with rows that do have an icon.
        if (itemAction.getIconResId() != 0) {
            viewHolder.icon.setImageResource(itemAction.getIconResId());
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        viewHolder.item = this;
        viewHolder.iconLocked.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
        viewHolder.iconBadged.setVisibility(badged ? View.VISIBLE : View.INVISIBLE);
    }

    public MoreListItem.ItemAction getAction() {
        return itemAction;
    }

    public interface Listener {
        void onClick(final MoreListItem item);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MoreListItem item;
        public TextView title;
        public ImageView icon;
        public ImageView iconLocked;
        public ImageView iconBadged;

        public ViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Each constant's number is its position in more_items_titles and more_items_icons, so both
     * arrays must keep this order. For example, SHARE reads entry 12 of each.
     */
    public enum ItemAction {
        OPEN_PARTICIPANT_LIST(0),
        INVITE_FRIENDS(1),
        SET_DEADLINE(2),
        CHANGE_DEADLINE(3),
        TERMINATE_NOW(4),
        DECIDE(5),
        REDECIDE(6),
        RESUME(7),
        CHANGE(8),
        SHOW_QR_CODE(9),
        CHANGE_COLOR(10),
        CHANGE_BACKGROUND(11),
        SHARE(12),
        PUBLISH(13);

        /**
         * Loaded once, from the application context, when the enum class is first initialized.
         */
        static final String[] moreItemsTitles = BubblesApp.getContext().getResources()
                .getStringArray(R.array.more_items_titles);
        static final TypedArray icons = BubblesApp.getContext().getResources()
                .obtainTypedArray(R.array.more_items_icons);
        private final int resourceItemIndex;

        ItemAction(int resourceItemIndex) {
            this.resourceItemIndex = resourceItemIndex;
        }

        public String getTitle() {
            return moreItemsTitles[resourceItemIndex];
        }

        public int getIconResId() {
            // Falls back to 0 when the entry is not a resource reference, which bindViewHolder
            // treats as having no icon.
            return icons.getResourceId(resourceItemIndex, 0);
        }
    }
}
