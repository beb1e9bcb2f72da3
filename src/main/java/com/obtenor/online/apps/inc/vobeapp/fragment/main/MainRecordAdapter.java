/*
 * Feeds a sticky-header RecyclerView with poll ids (pids) plus marker strings: one start row
 * (tutorial or new) at the top, and a "title.public_vobes" row when nearby polls are hidden.
 * setPollRecords builds the visible list and keeps every pid in unfilteredPids. showNearbyPolls
 * and hideNearbyPolls rebuild the list from unfilteredPids and save the choice in Settings inside
 * a DB transaction. View types and header ids are both worked out per position, from the marker
 * strings or from the cached PollRecord flags. nearbyPollCount is shared between list building and
 * the title bindings.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.obtenor.online.apps.inc.vobeapp.logic.TutorialLogic;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ListItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainRecordAdapter extends ListItemAdapter<String, MainVH> implements StickyRecyclerHeadersAdapter<MainVH> {

    private RecordClickListener recordClickListener;
    /**
     * Every pid from the last setPollRecords in input order, nearby ones included; showNearbyPolls
     * and hideNearbyPolls read it without a null check, so they rely on setPollRecords having run
     * first.
     */
    private List<String> unfilteredPids;
    /**
     * Read from Settings at construction with a default of false, and written back whenever it
     * changes.
     */
    private boolean showNearbyPolls;

    /**
     * Count of nearby polls among all pids, hidden or not, shown on the public title rows.
     */
    private int nearbyPollCount;

    public MainRecordAdapter(RecordClickListener recordClickListener) {
        this.recordClickListener = recordClickListener;
        showNearbyPolls = Settings.getInstance().getBooleanValue(Settings.SettingName.MAIN_RECORD_ADAPTER_SHOW_NEARBY_VOBES, false);
    }

    @Override
    public int getItemViewType(int position) {
        // A null pid would throw NullPointerException in the string switch below.
        String pid = getItem(position);

        switch (pid) {
            case "start_new_vobe":
                return 4;

            case "start_tutorial_vobe":
                return 6;

            case "title.public_vobes":
                return 5;
        }

        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        // Nearby is tested before new, so a poll that is both gets NearbyPollVH; polls missing
        // from the Cache fall through to the plain PollVH type 3.
        if (pollRecord != null && pollRecord.isNearbyPoll()) {
            return 2;
        }
        else if (pollRecord != null && pollRecord.isNewpoll()) {
            return 1;
        }
        else {
            return 3;
        }
    }

    @Override
    public MainVH onCreateViewHolder(ViewGroup parent, int viewType) {
        MainVH vh;

        switch (viewType) {
            case 4:
                vh = StartNewVobeVH.create(parent);
                break;

            case 6:
                vh = StartTutorialVobeVH.create(parent);
                break;

            // getItemViewType never returns 0, so this branch is reached only if another caller
            // asks for it.
            case 0:
                vh = SectionTitleVH.create(parent);
                break;

            case 5:
                // Returns early so the adapter's listener is not set: a tap on this title row
                // expands the nearby polls instead of reaching recordClickListener.
                SectionTitlePublicVobesVH sectionTitle = SectionTitlePublicVobesVH.create(parent);
                sectionTitle.setRecordClickListener(new RecordClickListener() {
                    @Override
                    public void onRecordClick(View view, String pid, Action action) {
                        showNearbyPolls();
                    }
                });
                return sectionTitle;

            case 1:
                vh = NewPollVH.create(parent);
                break;

            case 2:
                vh = NearbyPollVH.create(parent);
                break;

            case 3:
                vh = PollVH.create(parent);
                break;

            default:
                throw new IllegalArgumentException("viewType " + viewType + " not supported");
        }

        vh.setRecordClickListener(recordClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(MainVH holder, int position) {
        String pid = getItem(position);

        if ("title.public_vobes".equals(pid)) {
            SectionTitlePublicVobesVH sectionTitlePublicVobesVH = (SectionTitlePublicVobesVH) holder;
            // Only the title row needs the count, so it gets this cast and wider bind.
            sectionTitlePublicVobesVH.onBind(pid, nearbyPollCount, false);
        }
        else {
            holder.onBind(pid);
        }
    }

    /**
     * Example: records A (plain), B (nearby), C (new), nearby hidden: pids grows [start, A, C], B
     * only raises nearbyPollCount to 1, then the title goes in at index 1, giving [start, title,
     * A, C]; unfilteredPids is [A, B, C].
     */
    public void setPollRecords(List<PollRecord> pollRecords) {
        List<String> pids = new ArrayList<>(pollRecords.size());
        unfilteredPids = new ArrayList<>(pollRecords.size());

        if (TutorialLogic.showStartTutorialVobe()) {
            pids.add("start_tutorial_vobe");
        } else {
            pids.add("start_new_vobe");
        }

        // Reset before the loop so a repeated call does not add to the old count.
        nearbyPollCount = 0;

        for (PollRecord pollRecord : pollRecords) {
            unfilteredPids.add(pollRecord.getPid());

            if (!pollRecord.isNearbyPoll() || showNearbyPolls) {
                pids.add(pollRecord.getPid());
            }
            if (pollRecord.isNearbyPoll()) {
                nearbyPollCount++;
            }
        }

        if (!showNearbyPolls && nearbyPollCount > 0) {
            // Index 1 keeps the start row first and the title ahead of every poll.
            pids.add(1, "title.public_vobes");
        }

        setItems(pids, true);
    }

    /**
     * Counts through the Cache, so pids whose poll is missing or no longer nearby are left out.
     */
    private void updateNearbyPollCount() {
        Cache cache = Cache.getInstance();
        nearbyPollCount = 0;

        for (String pid : unfilteredPids) {
            PollRecord pollRecord = cache.getPoll(pid);
            if (pollRecord != null && pollRecord.isNearbyPoll()) {
                nearbyPollCount++;
            }
        }
    }

    public void setShowNearbyPolls(final boolean show) {
        // Only the flag and the saved setting change; the list keeps its rows until the next
        // setPollRecords or show or hide call.
        this.showNearbyPolls = show;

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Settings.getInstance().save(Settings.SettingName.MAIN_RECORD_ADAPTER_SHOW_NEARBY_VOBES, show);
            }
        });
    }

    /**
     * Does nothing if nearby polls are already shown. Otherwise lists the start row chosen as in
     * setPollRecords plus every unfiltered pid, without the title row.
     */
    public void showNearbyPolls() {
        if (!showNearbyPolls) {
            List<String> pids = new ArrayList<>(unfilteredPids.size() + 1);
            pids.add(TutorialLogic.showStartTutorialVobe() ? "start_tutorial_vobe" : "start_new_vobe");
            pids.addAll(1, unfilteredPids);
            setItems(pids, true);

            showNearbyPolls = true;

            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    Settings.getInstance().save(Settings.SettingName.MAIN_RECORD_ADAPTER_SHOW_NEARBY_VOBES, true);
                }
            });
        }
    }

    public void hideNearbyPolls() {
        if (showNearbyPolls) {
            List<String> pids = new ArrayList<>(unfilteredPids);
            Cache cache = Cache.getInstance();

            // The start marker is added before filtering and survives it as long as the Cache has
            // no nearby poll under that key.
            pids.add(0, TutorialLogic.showStartTutorialVobe() ? "start_tutorial_vobe" : "start_new_vobe");

            Iterator<String> iterator = pids.iterator();
            while (iterator.hasNext()) {
                PollRecord pollRecord = cache.getPoll(iterator.next());
                if (pollRecord != null && pollRecord.isNearbyPoll()) {
                    iterator.remove();
                }
            }

            // Uses the count last computed, not the number removed in the loop above.
            if (nearbyPollCount > 0) {
                pids.add(1, "title.public_vobes");
            }
            setItems(pids, true);
            showNearbyPolls = false;

            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    Settings.getInstance().save(Settings.SettingName.MAIN_RECORD_ADAPTER_SHOW_NEARBY_VOBES, false);
                }
            });
        }
    }

    /**
     * A removed pid is also dropped from unfilteredPids, listed or not (a hidden nearby poll), so
     * the recount and later show or hide leave it out.
     */
    public void removePid(String pid) {
        int index = indexOf(pid);
        if (index >= 0) {
            removeItem(index);
        }
        if (unfilteredPids != null && unfilteredPids.remove(pid)) {
            updateNearbyPollCount();
        }
    }

    public void pollUpdated(String pid) {
        // Recount first, since the updated poll may have gained or lost its nearby flag.
        updateNearbyPollCount();
        notifyItemChanged(pid);
    }

    // -1: no header, 0: my vobes, 1: public vobes, 2: invitations, 3: examples
    @Override
    public long getHeaderId(int position) {
        // Marker rows and polls missing from the cache get -1 (no header). Nearby wins over
        // example, and example over new, as in PollRecordComparator's sections.
        String pid = getItem(position);

        if (pid.equals("start_new_vobe") || pid.equals("start_tutorial_vobe") || pid.equals("title.public_vobes")) {
            return -1;
        }

        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        if (pollRecord != null) {
            if (pollRecord.isNearbyPoll()) {
                return 1;
            }

            if (pollRecord.isExamplePoll()) {
                return 3;
            }

            if (pollRecord.isNewpoll()) {
                return 2;
            }

            return 0;
        }

        return -1;
    }

    @Override
    public MainVH onCreateHeaderViewHolder(ViewGroup viewGroup, long headerId) {
        switch ((int) headerId) {
            case 0:
            case 2:
            case 3:
                // These three headers share SectionTitleVH and differ only in the text bound in
                // onBindHeaderViewHolder.
                return SectionTitleVH.create(viewGroup);
            case 1:
                return SectionTitlePublicVobesVH.create(viewGroup);
        }

        throw new IllegalArgumentException("invalid header ID " + headerId);
    }

    @Override
    public void onBindHeaderViewHolder(MainVH headerVH, int position) {
        long headerId = getHeaderId(position);

        switch ((int) headerId) {
            case 0:
                SectionTitleVH sectionTitleVH = (SectionTitleVH) headerVH;
                sectionTitleVH.onBind("title.myvobes");
                break;

            case 1:
                SectionTitlePublicVobesVH sectionTitlePublicVobesVH = (SectionTitlePublicVobesVH) headerVH;
                sectionTitlePublicVobesVH.onBind("title.public_vobes", nearbyPollCount, true);
                // The sticky header collapses the nearby section, while the list's title row (view
                // type 5) expands it.
                sectionTitlePublicVobesVH.setRecordClickListener(new RecordClickListener() {
                    @Override
                    public void onRecordClick(View view, String pid, Action action) {
                        hideNearbyPolls();
                    }
                });
                break;

            case 2:
                SectionTitleVH invitationsVH = (SectionTitleVH) headerVH;
                invitationsVH.onBind("title.invitations");
                break;

            case 3:
                SectionTitleVH examplesVH = (SectionTitleVH) headerVH;
                examplesVH.onBind("title.examples");
                break;
        }
    }

    public boolean isSwipeHintDisabled() {
        // Always true, so PollVH.onBind takes its muted-icon branch and never shows the swipe
        // hint.
        return true;
    }

    public Activity getParentActivity() {
        // not necessary, swipe hint not shown
        return null;
    }
}
