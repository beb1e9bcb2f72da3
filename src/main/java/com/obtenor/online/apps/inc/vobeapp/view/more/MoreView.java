/*
 * A slide-up panel over the poll screen that shows the "more" menu: a header with mute, QR code,
 * share and publish buttons, and a list of action rows. update reads the current poll, recolors
 * the panel from its color schema and restarts loader 0. The loader's result fills the adapter and
 * then resizes the panel to fit the rows. show and hide animate translationY between a lazily
 * computed resting offset, bottom, and a raised position. Clicks from header buttons and from rows
 * all reach one MoreView.Listener as MoreListItem values.
 */
package com.obtenor.online.apps.inc.vobeapp.view.more;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MutePollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UnmutePollTask;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.DividerItemDecoration;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

import java.util.List;

public class MoreView extends RelativeLayout {
    private static final Logger LOGGER = Logger.getLogger(MoreView.class);

    private PollActivity pollActivity;
    private MoreListItemAdapter itemAdapter;
    private MoreView.Listener listener;
    private PollRecord poll;
    private LoaderManager.LoaderCallbacks<List<MoreListItem>> loaderCallbacks;
    private ImageButton muteButton;
    private View qrCodeButton;
    private View shareButton;
    private View publishButton;

    private Float bottom;
    private RecyclerView moreItemList;
    private ViewGroup header;
    private Drawable dividerDrawable;
    private DividerItemDecoration dividerItemDecoration;

    public MoreView(final Context context) {
        super(context);

        // Setup runs only for a PollActivity context, because update needs that activity's
        // accessible poll and loader manager.
        if (context instanceof PollActivity) {
            init((PollActivity) context);
        }
    }

    private void init(final PollActivity pollActivity) {
        this.pollActivity = pollActivity;

        final View contentView = inflate(pollActivity, R.layout.view_more, this);

        // Starts hidden; show makes it visible, and hide makes it invisible again once its
        // animation ends.
        setVisibility(INVISIBLE);

        header = ViewUtils.findViewById(contentView, R.id.header);

        final ImageButton hideButton = ViewUtils.findViewById(contentView, R.id.hide_button);
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onClose();
            }
        });

        muteButton = ViewUtils.findViewById(contentView, R.id.mute_button);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only queues a mute or unmute task for the poll's id. The button image is not
                // changed here; it follows poll.isMuted() the next time update runs.
                if (poll != null) {
                    if (poll.isMuted()) {
                        TaskQueueManager.getInstance().addToQueue(new UnmutePollTask(getContext(), poll.getPid()));
                    } else {
                        TaskQueueManager.getInstance().addToQueue(new MutePollTask(getContext(), poll.getPid()));
                    }
                }
            }
        });

        qrCodeButton = ViewUtils.findViewById(contentView, R.id.qr_code_button);
        qrCodeButton.setOnClickListener(new OnClickListener() {

            // Each header button builds its item once, with no row listener, and passes it
            // straight to the MoreView listener, the same path the list rows take.
            MoreListItem moreListItem = new MoreListItem(MoreListItem.ItemAction.SHOW_QR_CODE, false, false, null);

            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onItemClicked(moreListItem);
                }
            }
        });

        shareButton = ViewUtils.findViewById(contentView, R.id.share_button);
        shareButton.setOnClickListener(new OnClickListener() {

            MoreListItem moreListItem = new MoreListItem(MoreListItem.ItemAction.SHARE, false, false, null);

            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onItemClicked(moreListItem);
                }
            }
        });

        publishButton = ViewUtils.findViewById(contentView, R.id.publish_button);
        publishButton.setOnClickListener(new OnClickListener() {

            MoreListItem moreListItem = new MoreListItem(MoreListItem.ItemAction.PUBLISH, false, false, null);

            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onItemClicked(moreListItem);
                }
            }
        });

        // Publish stays hidden whenever the nearby feature is off; update shows it only to the
        // poll creator.
        if (!FeatureConfig.nearbyVobe()) {
            publishButton.setVisibility(View.GONE);
        }

        moreItemList = ViewUtils.findViewById(contentView, R.id.more_item_list);
        moreItemList.setHasFixedSize(true);
        // The divider drawable is kept so update can tint it and resizeHeight can add its height
        // between rows.
        dividerDrawable = getResources().getDrawable(R.drawable.divider_more_item);
        dividerItemDecoration = new DividerItemDecoration(dividerDrawable);
        moreItemList.addItemDecoration(dividerItemDecoration);

        // A one-column grid lays the rows out like a vertical list.
        final GridLayoutManager layoutManager = new GridLayoutManager(pollActivity, 1, GridLayoutManager.VERTICAL, false);
        moreItemList.setLayoutManager(layoutManager);

        itemAdapter = new MoreListItemAdapter();
        moreItemList.setAdapter(itemAdapter);

        final MoreListItem.Listener moreItemListener = new MoreListItem.Listener() {
            @Override
            public void onClick(final MoreListItem moreListItem) {
                if (listener != null) {
                    listener.onItemClicked(moreListItem);
                }
            }
        };

        // onCreateLoader reads the poll field when a loader is created, so each restartLoader call
        // in update builds a loader for the poll that is current at that moment.
        loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MoreListItem>>() {

            @Override
            public Loader<List<MoreListItem>> onCreateLoader(final int id, final Bundle args) {
                LOGGER.i("onCreateLoader");
                return new MoreListItemLoader(pollActivity, poll, moreItemListener);
            }

            @Override
            public void onLoadFinished(final Loader<List<MoreListItem>> loader, final List<MoreListItem> data) {
                LOGGER.i("onLoadFinished: data.size()=" + data.size());
                itemAdapter.setMoreListItems(data);
                // Resizing follows the new data so the panel height matches the new row count.
                resizeHeight();
            }

            @Override
            public void onLoaderReset(final Loader<List<MoreListItem>> loader) {
                LOGGER.i("onLoaderReset");
            }
        };
    }

    /**
     * Row height is known only once RecyclerView has laid out its first child, so until then the
     * method re-posts itself every 100 ms.
     */
    private void resizeHeight() {
        // ensures that we have our list
        if (moreItemList.getChildAt(0) == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    resizeHeight();
                }
            }, 100);
        } else {
            final RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
            updateBottom();
            // Height is one row's height times the row count, plus the header and 100 pixels, plus
            // one divider between each pair of rows. For example, 3 rows of 120 px under a 200 px
            // header give 360 + 200 + 100 = 660, plus two divider heights.
            params.height = (moreItemList.getChildAt(0) != null ? moreItemList.getChildAt(0).getHeight() : 0) * itemAdapter.getItemCount() + header.getHeight() + 100;

            if (itemAdapter.getItemCount() > 1) {
                params.height += dividerDrawable.getIntrinsicHeight() * (itemAdapter.getItemCount() - 1);
            }

            setLayoutParams(params);
        }
    }

    private void updateMuteButton() {
        muteButton.setImageResource((poll != null && poll.isMuted()) ? R.drawable.more_muted_background : R.drawable.more_background);
    }

    public void update() {
        // The loader and all colors depend on this poll; when it is null, only the mute image is
        // refreshed.
        poll = pollActivity.getAccessiblePoll(false);

        if (poll != null) {
            LOGGER.i("update: pid=" + poll.getPid());
            // Restarting discards any previous loader, so rows cached for an older poll are not
            // delivered again.
            pollActivity.getLoaderManager().restartLoader(0, null, loaderCallbacks);

            final ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);
            final int bubblesColorWithAlpha = colorSchema.getBackgroundColor();
            setBackgroundColor(colorSchema.getBackgroundColor());
            muteButton.getBackground().setColorFilter(colorSchema.getBubblesColor(), PorterDuff.Mode.MULTIPLY);
            // QR code and share are offered only while the user may invite: the creator always.
            if (!PollUtils.isInviteLocked(poll)) {
                qrCodeButton.getBackground().setColorFilter(colorSchema.getBubblesColor(), PorterDuff.Mode.MULTIPLY);
                qrCodeButton.setVisibility(View.VISIBLE);

                shareButton.getBackground().setColorFilter(colorSchema.getBubblesColor(), PorterDuff.Mode.MULTIPLY);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                qrCodeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }

            if (FeatureConfig.nearbyVobe() && PollUtils.isCurrentUserPollCreator(poll)) {
                publishButton.getBackground().setColorFilter(colorSchema.getBubblesColor(), PorterDuff.Mode.MULTIPLY);
                publishButton.setVisibility(View.VISIBLE);
            } else {
                publishButton.setVisibility(View.GONE);
            }


            // The divider tint is the bubbles color darkened with factor 0.6 by ColorUtils,
            // applied in MULTIPLY mode like the button tints.
            dividerDrawable.setColorFilter(ColorUtils.darken(colorSchema.getBubblesColor(), 0.6f), PorterDuff.Mode.MULTIPLY);

            // Only the RGB part of the darkened color is kept, and the alpha byte comes from the
            // original background color. So a background of 0x80RRGGBB gives a header whose alpha
            // is 0x80.
            header.setBackgroundColor(ColorUtils.darken(bubblesColorWithAlpha, 0.8f) & 0x00FFFFFF | (bubblesColorWithAlpha & 0xFF000000));
        }

        updateMuteButton();
    }

    public void show() {
        updateBottom();
        setVisibility(VISIBLE);
        // Targets a translationY of bottom - getHeight() + 100. With the layout's top at 0, this
        // puts the panel's lower edge 100 pixels past bottom, the same 100 extra pixels
        // resizeHeight adds.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "translationY", bottom - getHeight() + 100);
        oa.setInterpolator(new OvershootInterpolator());
        // dirty math for duration behaviour
        oa.setDuration((long) (getResources().getInteger(android.R.integer.config_mediumAnimTime) * (1.5 / Math.sqrt(Math.max(1, itemAdapter.getItemCount() / 2)))));
        oa.start();
    }

    private void updateBottom() {
        // bottom is computed only once, falling back to 0 if PollGeometry throws
        // IllegalStateException. setY then parks the panel at that offset, which is its hidden
        // position.
        if (bottom == null) {
            try {
                bottom = PollGeometry.getInstance().getPollOverlayHeight();
            } catch (final IllegalStateException e) {
                bottom = 0f;
            }


            setY(bottom);
        }
    }

    @Override
    public boolean isShown() {
        // Overrides the platform meaning: the panel counts as shown whenever bottom is known and
        // its Y differs from it, including mid-animation.
        return bottom != null && getY() != bottom;
    }

    public void hide() {
        // Needs bottom to have been set already, by show or resizeHeight, since the Float is
        // unboxed here.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "translationY", bottom);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        // dirty math for duration behaviour
        oa.setDuration((long) (getResources().getInteger(android.R.integer.config_mediumAnimTime) * (1 / Math.sqrt(Math.max(1, itemAdapter.getItemCount())))));
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
            }
        });
        oa.start();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();

        void onItemClicked(MoreListItem moreListItem);
    }
}
