package com.obtenor.online.apps.inc.vobeapp.fragment.polloptions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.json.CompletionProposal;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template-item list adapter
 */
public class TemplateListRecordAdapter extends RecyclerView.Adapter<TemplateListRecordAdapter.ViewHolder> {

    /**
     * Ids set through setTemplateList; these rows come after all proposal rows.
     */
    private List<String> templateIdList = new ArrayList<>();
    /**
     * Proposal ids, built by addProposals; these rows always come first in the list.
     */
    private List<String> proposalIdList = new ArrayList<>();
    /**
     * Holds the entries for both lists. It is the caller's own map, so addProposals adds to and
     * removes from that map.
     */
    private Map<String, Template> templates;
    private Context context;
    private RecordClickListener recordClickListener;

    public TemplateListRecordAdapter(Context context, RecordClickListener listener) {
        this.context = context;
        this.recordClickListener = listener;
    }

    /** set list and template */
    public void setTemplateList(List<String> templateIdList, Map<String, Template> templates) {
        // Copies the ids so later changes to the caller's list do not affect the rows. The map is
        // kept by reference instead.
        this.templateIdList.clear();
        this.templateIdList.addAll(templateIdList);
        this.templates = templates;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_template, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String templateId = null;
        // Rows are proposals first, then templates. With 2 proposals, position 3 maps to
        // templateIdList index 1.
        if (position < proposalIdList.size()) {
            templateId = proposalIdList.get(position);
        } else {
            templateId = templateIdList.get(position - proposalIdList.size());
        }
        viewHolder.templateId = templateId;
        // Every id in either list must have an entry in templates, or the title lookup has nothing
        // to read.
        Template template = templates.get(templateId);
        viewHolder.title.setText(template.title);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return templateIdList.size() + proposalIdList.size();
    }

    /** use proposal as templates */
    public void addProposals(List<CompletionProposal> proposals) {
        // A null or empty list leaves the proposals as they are, but the list is still redrawn.
        if (proposals != null && proposals.size() > 0) {
            List<String> newProposalIdList = new ArrayList<>();
            Map<String, Template> newProposals = new HashMap<>();
            for (CompletionProposal proposal : proposals) {
                // The type and id are joined with an underscore, so proposals of different types
                // with the same id get different keys.
                String proposalId = proposal.getType() + "_" + proposal.getId();
                newProposalIdList.add(proposalId);
                Template template = new Template();
                template.templateId = proposalId;
                template.title = proposal.getProposal();
                newProposals.put(proposalId, template);
            }

            //remove template
            if (templates == null) {
                templates = new HashMap<>();
            }
            // Old proposal ids that are missing from the new batch are dropped, from both the id
            // list and the map.
            List<String> tmpDeleteList = new ArrayList<>(proposalIdList);
            tmpDeleteList.removeAll(newProposalIdList);
            if (tmpDeleteList.size() > 0) {
                for (String deleteId : tmpDeleteList) {
                    templates.remove(deleteId);
                }
                proposalIdList.removeAll(tmpDeleteList);
            }
            newProposalIdList.removeAll(proposalIdList);

            //add template
            if (newProposalIdList.size() > 0) {
                // The new batch is inserted at index 0, so it appears ahead of the proposals that
                // are kept.
                proposalIdList.addAll(0, newProposalIdList);
                templates.putAll(newProposals);
            }
        }
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        public View itemView;
        public TextView title;
        public String templateId;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            title = ViewUtils.findViewById(v, R.id.template_title);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the id bound most recently, because onBindViewHolder replaces it whenever
            // the holder is reused.
            recordClickListener.onRecordClick(itemView, templateId);
        }
    }

    /**Record click listener*/
    public interface RecordClickListener {
        void onRecordClick(View view, String templateId);
    }
}
