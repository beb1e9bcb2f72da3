/*
 * Shows a section heading row in the main list, choosing the heading text from the row's pid, and
 * passes taps on the row to the shared record click listener with that pid and the SHOW action. A
 * static table also builds one PollRecord per known heading pid, flagged to match its section.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class SectionTitleVH extends MainVH implements View.OnClickListener {
    public static SectionTitleVH create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_main_section_title, parent, false);
        return new SectionTitleVH(itemView);
    }

    public SectionTitleVH(View itemView) {
        super(itemView);
        sectionTitle = (TextView) ViewUtils.findViewById(itemView, R.id.sectionTitle);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onBind(String pid) {
        this.pid = pid;
        // Each of the four heading pids maps to one string resource; for example
        // "title.invitations" shows the invitations heading. Any other pid, including null, shows
        // "?", since calling equals on the literal never throws on null.
        if ("title.public_vobes".equals(pid)) {
            sectionTitle.setText(R.string.section_title_public_vobes);
        } else if ("title.invitations".equals(pid)) {
            sectionTitle.setText(R.string.section_title_invitations);
        } else  if ("title.myvobes".equals(pid)) {
            sectionTitle.setText(R.string.section_title_myvobes);
        } else if ("title.examples".equals(pid)) {
            sectionTitle.setText(R.string.section_title_examples);
        } else {
            sectionTitle.setText("?");
        }
    }

    @Override
    public boolean canBeSwiped() {
        // Heading rows can't be swiped away.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (recordClickListener != null) {
            recordClickListener.onRecordClick(itemView, pid, RecordClickListener.Action.SHOW);
        }
    }

    private String pid;
    private TextView sectionTitle;

    /**
     * Keyed by the same pid strings that onBind recognises, each mapped to its PollRecord, and
     * filled once in the static initializer below.
     */
    private static final Map< String, PollRecord > DUMMY_RECORD_MAP = new HashMap<>();
    private static final PollRecord INVITATIONS_TITLE_DUMMY_RECORD;
    private static final PollRecord PUBLIC_VOBES_DUMMY_RECORD;
    private static final PollRecord MYVOBES_TITLE_DUMMY_RECORD;
    private static final PollRecord EXAMPLES_TITLE_DUMMY_RECORD;

    static {
        INVITATIONS_TITLE_DUMMY_RECORD = new PollRecord();
        INVITATIONS_TITLE_DUMMY_RECORD.setPid("title.invitations");
        // The invitations and examples records are marked new, the public-vobes record is marked
        // nearby, and the examples record is also an example poll; the myvobes record carries only
        // its pid.
        INVITATIONS_TITLE_DUMMY_RECORD.setNewpoll(true);
        DUMMY_RECORD_MAP.put("title.invitations", INVITATIONS_TITLE_DUMMY_RECORD);

        PUBLIC_VOBES_DUMMY_RECORD = new PollRecord();
        PUBLIC_VOBES_DUMMY_RECORD.setPid("title.public_vobes");
        PUBLIC_VOBES_DUMMY_RECORD.setNearbyPoll(true);
        DUMMY_RECORD_MAP.put("title.public_vobes", PUBLIC_VOBES_DUMMY_RECORD);

        MYVOBES_TITLE_DUMMY_RECORD = new PollRecord();
        MYVOBES_TITLE_DUMMY_RECORD.setPid("title.myvobes");
        DUMMY_RECORD_MAP.put("title.myvobes", MYVOBES_TITLE_DUMMY_RECORD);

        EXAMPLES_TITLE_DUMMY_RECORD = new PollRecord();
        EXAMPLES_TITLE_DUMMY_RECORD.setPid("title.examples");
        EXAMPLES_TITLE_DUMMY_RECORD.setExamplePoll(true);
        EXAMPLES_TITLE_DUMMY_RECORD.setNewpoll(true);
        DUMMY_RECORD_MAP.put("title.examples", EXAMPLES_TITLE_DUMMY_RECORD);
    }
}
