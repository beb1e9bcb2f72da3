/*
 * Shows the participants of a poll in a RecyclerView with sticky section headers, and lets the
 * user switch between an alphabetical and a distribution ordering with two indicator tabs.
 * onResume passes the host PollActivity's accessible poll id to setPid. setPid tints the views
 * from that poll's color schema and restarts loader 0, whose ParticipantListItemLoader result goes
 * to the adapter. onCreateView must run before setPid, because setPid uses the views and
 * loaderCallbacks created there. Participant clicks go to the optional Listener, and both the back
 * button and a vertical swipe of the pager indicator call the activity's onBackPressed.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.SwipeDismissTouchListener;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

public class ParticipantListFragment extends BaseFragment {
  private static final Logger LOGGER = Logger.getLogger(ParticipantListFragment.class);

  /**
   * Poll id handed to the loader when it is created; null until setPid runs, and onResume only
   * sets it when the host is a PollActivity whose accessible poll is non-null.
   */
  @Nullable
  private String pid;

  /**
   * Assigned in onCreateView and given a color filter in setPid.
   */
  @NonNull
  private Drawable dividerDrawable;

  private RecyclerView participantList;
  private ViewGroup pagerIndicator;
  private TextView azIndicator;
  private TextView distributionIndicator;

  /**
   * Built in onCreateView and passed to restartLoader by setPid, so setPid must not be called
   * before the view exists.
   */
  private LoaderManager.LoaderCallbacks<ParticipantListItemLoader.Result> loaderCallbacks;

  private ParticipantListItemAdapter itemAdapter;
  /**
   * Null until setPid runs; updateIndicatorState falls back to a gray base color while it is null.
   */
  private ColorSchema colorSchema;
  @Nullable private Listener listener;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    LOGGER.i("onCreateView");
    final View contentView = inflater.inflate(R.layout.participant_list_content_container, container, false);

    pagerIndicator = (ViewGroup) ViewUtils.findViewById(contentView, R.id.pager_indicator);
    participantList = (RecyclerView) ViewUtils.findViewById(contentView, R.id.participant_list);
    participantList.setHasFixedSize(true);

    dividerDrawable = getResources().getDrawable(R.drawable.abc_list_divider_material);

    // A grid with a span count of 1, so rows stack like a plain vertical list.
    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
    participantList.setLayoutManager(layoutManager);

    itemAdapter = new ParticipantListItemAdapter();
    participantList.setAdapter(itemAdapter);

    final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(itemAdapter) {
      @Override
      protected void onDrawHeader(final Canvas c, final RecyclerView parent, final View header, final Rect offset, final View firstView) {
        // header gets more opaque while the first item scrolls beneath it
        float alpha = 0;
        if (firstView.getTop() < offset.bottom) {
          // Worked example: header height 40 and first item top 10 give (40 - 10) / 40 = 0.75; a
          // negative top is clamped to 0, giving 1.
          alpha = (float) (offset.height() - Math.max(0, firstView.getTop())) / offset.height();
        }

        Drawable background = header.getBackground();
        // Maps alpha 0..1 onto 127..255, so the header is always at least half opaque; alpha 0.75
        // gives (0.5 + 0.375) * 255 = 223.
        background.setAlpha((int) ((0.5f + alpha / 2f) * 255));

        super.onDrawHeader(c, parent, header, offset, firstView);
      }
    };
    participantList.addItemDecoration(headersDecoration);

    itemAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        // Drops the decoration's cached header views on each adapter onChanged, so headers are
        // rebuilt for the new items or mode.
        headersDecoration.invalidateHeaders();
      }
    });

    azIndicator = (TextView) ViewUtils.findViewById(contentView, R.id.a_to_z_indicator);
    distributionIndicator = (TextView) ViewUtils.findViewById(contentView, R.id.distribution_indicator);

    // The A-to-Z tab starts selected, matching the adapter's default mode.
    azIndicator.setSelected(true);
    distributionIndicator.setSelected(false);

    azIndicator.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        azIndicator.setSelected(true);
        distributionIndicator.setSelected(false);
        // updateIndicatorState reads the isSelected flags, so the selection has to change before
        // it is called.
        updateIndicatorState();
        itemAdapter.setMode(ParticipantListItemLoader.Mode.A_TO_Z, false);
      }
    });
    distributionIndicator.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        azIndicator.setSelected(false);
        distributionIndicator.setSelected(true);
        updateIndicatorState();
        itemAdapter.setMode(ParticipantListItemLoader.Mode.DISTRIBUTION, false);
      }
    });

    View backButton = ViewUtils.findViewById(contentView, R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        getActivity().onBackPressed();
      }
    });

    final ParticipantListUserItem.Listener userItemListener = new ParticipantListUserItem.Listener() {
      @Override
      public void onClick(final ParticipantRecord participantRecord) {
        // Reads the listener field at click time, so a listener set later through setListener
        // still receives clicks.
        if (listener != null) {
          listener.onParticipantClicked(participantRecord);
        }
      }
    };

    loaderCallbacks = new LoaderManager.LoaderCallbacks<ParticipantListItemLoader.Result>() {
      @Override
      public Loader<ParticipantListItemLoader.Result> onCreateLoader(final int id, final Bundle args) {
        // The loader captures pid when it is created; setPid calls restartLoader, which makes a
        // new loader so that a changed pid takes effect.
        return new ParticipantListItemLoader(getActivity(), pid, userItemListener);
      }

      @Override
      public void onLoadFinished(final Loader<ParticipantListItemLoader.Result> loader, final ParticipantListItemLoader.Result data) {
        // The adapter splits the result into sections and reapplies whichever mode is current.
        itemAdapter.setParticipantListItems(data);
      }

      @Override
      public void onLoaderReset(final Loader<ParticipantListItemLoader.Result> loader) {
      }
    };


    // A vertical swipe that dismisses the indicator bar leaves the screen the same way the back
    // button does.
    SwipeDismissTouchListener swipeDismissTouchListener = new SwipeDismissTouchListener(pagerIndicator, null, new SwipeDismissTouchListener.OnDismissCallback() {
      @Override
      public void onDismiss(final View view, final Object token) {
        getActivity().onBackPressed();
      }
    });
    swipeDismissTouchListener.setDismissVertically(true);
    pagerIndicator.setOnTouchListener(swipeDismissTouchListener);

    return contentView;
  }

  @Override
  public void onResume() {
    LOGGER.i("onResume");
    super.onResume();

    if (getActivity() instanceof PollActivity) {
      PollRecord poll = ((PollActivity) getActivity()).getAccessiblePoll(false);
      if (poll != null) {
        setPid(poll.getPid());
      }
    }
  }

  public void setPid(final String pid) {
    this.pid = pid;
    // The poll is read from the cache by pid only to choose its color schema.
    PollRecord pollRecord = Cache.getInstance().getPoll(pid);
    colorSchema = ColorSchemaManager.getInstance().getSchema(pollRecord);

    int bubblesColor = colorSchema.getBubblesColorWithAlpha();
    // darkened color, keeping the original alpha
    pagerIndicator.setBackgroundColor((ColorUtils.darken(bubblesColor, 0.8f) & 0x00FFFFFF) + (0xFF000000 & bubblesColor));
    participantList.setBackgroundColor(bubblesColor);
    // The divider is tinted from the bubbles color without alpha, darkened more strongly than the
    // indicator bar.
    dividerDrawable.setColorFilter(ColorUtils.darken(colorSchema.getBubblesColor(), 0.6f), PorterDuff.Mode.MULTIPLY);

    updateIndicatorState();

    // Per the LoaderManager contract, restarting id 0 discards any load still running, so a result
    // for the previous pid is not delivered.
    getLoaderManager().restartLoader(0, null, loaderCallbacks);
  }

  private void updateIndicatorState() {
    // One tint serves as both the tab background filter and the unselected text color.
    int indicatorTextColor = colorSchema != null ? ColorUtils.darken(colorSchema.getBubblesColor(), 0.4f) : ColorUtils.darken(0xFF808080, 0.4f);
    azIndicator.getBackground().setColorFilter(indicatorTextColor, PorterDuff.Mode.MULTIPLY);
    distributionIndicator.getBackground().setColorFilter(indicatorTextColor, PorterDuff.Mode.MULTIPLY);

    // The selected tab gets white text on its tinted background; the other tab uses the tint
    // itself.
    azIndicator.setTextColor(azIndicator.isSelected() ? Color.WHITE : indicatorTextColor);
    distributionIndicator.setTextColor(distributionIndicator.isSelected() ? Color.WHITE : indicatorTextColor);
  }

  public void setListener(@Nullable final Listener listener) {
    this.listener = listener;
  }

  /**
   * Receives the participant whose row was tapped.
   */
  public interface Listener {
    void onParticipantClicked(ParticipantRecord participantRecord);
  }
}
