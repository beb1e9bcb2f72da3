/*
 * Shows the bubbles of the activity's accessible poll, sorted, as pages of a pager with one
 * BubbleZoomFragment per bubble and a row of dot icons that marks the current page. onCreate loads
 * the bubble list, onCreateView builds the pager and its adapter, onViewCreated sets the title and
 * creates the dots, and onResume calls reload, so the dots exist before reload or a page change
 * selects one. The shared field startBid holds the bid of the shown bubble: a caller may set it
 * before display to choose the first page, and each page change overwrites it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.FragmentStatePagerAdapter;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ZoomBubbleRecordComparator;
import com.obtenor.online.apps.inc.vobeapp.view.NonSwipeableViewPager;
import com.obtenor.online.apps.inc.vobeapp.view.PollTitleView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Allows to zoom into all the bubbles of a vobe and present a short overview to the user
 *
 */
public class BubbleZoomPagerFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(BubbleZoomPagerFragment.class);

    private PollTitleView pollTitle;
    private LinearLayout dotsLayout;
    private NonSwipeableViewPager bubblesPager;

    private PollActivity pollActivity;
    private String pid;
    private List<BubbleRecord> bubbles;
    /**
     * Page the adapter last reported as primary; endTitleEdit forwards to it, and it stays null
     * until the pager first picks a page.
     */
    private BubbleZoomFragment currentBubbleZoomFragment;
    /**
     * Handed to each page fragment when getItem creates it, so it must be set before the pager
     * builds its pages.
     */
    private BubbleZoomFragment.Listener listener;

    /**
     * One dot per bubble, in bubble order, so selectDot can index it by page position.
     */
    private List<ImageView> dots;
    private String startBid;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.i("onCreate " +hashCode());
        super.onCreate(savedInstanceState);

        // The bubble list and pid are filled only inside this branch and every later method reads
        // them, so the fragment expects a PollActivity with an accessible poll.
        if (getActivity() instanceof PollActivity) {
            pollActivity = (PollActivity) getActivity();
            final PollRecord poll = pollActivity.getAccessiblePoll(false);
            if (poll != null) {
                pid = poll.getPid();
                bubbles = Cache.getInstance().getUndeletedBubblesOfPoll(pid);
                Collections.sort(bubbles, new ZoomBubbleRecordComparator());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.i("onCreateView " +hashCode());

        contentView = inflater.inflate(R.layout.fragment_bubble_zoom_pager, container, false);
        pollTitle = (PollTitleView) ViewUtils.findViewById(contentView, R.id.pollTitle);
        dotsLayout = (LinearLayout) ViewUtils.findViewById(contentView, R.id.dots);
        bubblesPager = (NonSwipeableViewPager) ViewUtils.findViewById(contentView, R.id.bubbles);
        bubblesPager.setSwipeable(true);

        FragmentStatePagerAdapter fragmentAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each page is told only its bubble's bid, through its arguments bundle.
                BubbleRecord bubble = bubbles.get(position);
                BubbleZoomFragment fragment = new BubbleZoomFragment();
                Bundle args = new Bundle();
                args.putString("bid", bubble.getBid());
                fragment.setArguments(args);
                fragment.setListener(listener);
                return fragment;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                BubbleZoomFragment fragment = (BubbleZoomFragment)object;
                // The pager calls setPrimaryItem repeatedly, so the super call, the field update
                // and the log run only when the primary page actually changes.
                if (currentBubbleZoomFragment != fragment) {
                    super.setPrimaryItem(container, position, object);
                    currentBubbleZoomFragment = fragment;
                    LOGGER.i("current zoom fragment:" + currentBubbleZoomFragment.getBubbleTitle());
                }
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, so reload's fallback recreates all page fragments.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return bubbles.size();
            }
        };
        bubblesPager.setAdapter(fragmentAdapter);
        bubblesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Recorded so reload can return to this bubble when the fragment resumes.
                startBid = bubbles.get(position).getBid();

                // The dot highlight follows the page change 223 ms later, not at once, and only
                // while the fragment is still attached.
                dotsLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            selectDot(position);
                        }
                    }
                }, 223);
            }
        });

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released here because onCreateView inflates a new view when the fragment comes back.
        contentView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGGER.i("onResume " + hashCode());
        reload();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGGER.i("onViewCreated " + hashCode());
        super.onViewCreated(view, savedInstanceState);
        pollTitle.setTitle(Cache.getInstance().getPoll(pid).getTitle());
        pollTitle.setSubline("", 0);

        AnimatorUtils.fadeIn(pollTitle, 555);
        // The dots are built here, after the view exists and before onResume, because reload and
        // selectDot index into them.
        addDots();
    }

    /**
     * Shows the bubble whose bid equals startBid: with three bubbles and startBid equal to the
     * second one's bid, the pager jumps to index 1 without animation, and dot 1 gets the dark
     * drawable while dots 0 and 2 get the light one.
     */
    public void reload() {
        for (int index = 0; index < bubbles.size(); ++index) {
            if (bubbles.get(index).getBid().equals(startBid)) {
                bubblesPager.setCurrentItem(index, false);
                selectDot(index);
                return;
            }
        }

        // No bubble matches startBid, as when it is still null; the adapter is told its data
        // changed, which with POSITION_NONE rebuilds every page.
        bubblesPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Repaints every dot, giving the dark grey drawable to the one at idx and the lighter one to
     * the rest; dots must hold at least as many entries as bubbles.
     */
    private void selectDot(int idx) {
        final Resources res = getResources();
        for (int index = 0; index < bubbles.size(); ++index) {
            Drawable currentDrawable = res.getDrawable(index == idx ? R.drawable.ic_photo_grey600_18dp : R.drawable.ic_photo_grey400_18dp);
            dots.get(index).setImageDrawable(currentDrawable);
        }
    }

    /**
     * Ends the title edit on the current page, passing true; does nothing before the pager has
     * reported a page.
     */
    public void endTitleEdit() {
        if (currentBubbleZoomFragment != null) {
            currentBubbleZoomFragment.endTitleEdit(true);
        }
    }

    public void setStartBid(String startBid) {
        this.startBid = startBid;
    }

    private void addDots() {
        // Builds dots only while the layout is empty, so a second call on the same view adds no
        // duplicates; a recreated view brings an empty layout and gets a fresh list.
        if (dotsLayout.getChildCount() == 0) {
            dots = new ArrayList<ImageView>();
            for (int index = 0; index < bubbles.size(); ++index) {
                ImageView dot = new ImageView(getActivity());
                Drawable currentDrawable = getResources().getDrawable(R.drawable.ic_photo_grey400_18dp);
                dot.setImageDrawable(currentDrawable);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dotsLayout.addView(dot, params);
                dots.add(dot);
            }
        }
    }

    public void setListener(BubbleZoomFragment.Listener listener) {
        this.listener = listener;
    }

    public String getStartBid() {
        return startBid;
    }
}
