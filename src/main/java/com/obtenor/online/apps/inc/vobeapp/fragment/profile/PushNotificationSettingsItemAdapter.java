/*
 * Binds each notification option from the shared MultiChoiceItems to a checkbox row with a label
 * and a description. A list of ids, copied at construction, maps adapter positions to item ids.
 * Taps on a row or its checkbox write the new state straight back to MultiChoiceItems.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.MultiChoiceItems;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.PushNotificationSettingsManager;

import java.util.ArrayList;
import java.util.List;

public class PushNotificationSettingsItemAdapter
        extends RecyclerView.Adapter<PushNotificationSettingsItemAdapter.SettingViewHolder> {

    private MultiChoiceItems multiChoiceItems;
    /**
     * Taken once in the constructor, so ids added to MultiChoiceItems later are not shown by this
     * adapter.
     */
    private List<Integer> idList;

    public PushNotificationSettingsItemAdapter() {
        super();
        idList = new ArrayList<>();
        multiChoiceItems = PushNotificationSettingsManager.getInstance().getMultiChoiceItems();
        idList.addAll(multiChoiceItems.getIds());
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false);
        final SettingViewHolder viewHolder = new SettingViewHolder(v);
        viewHolder.setting = ViewUtils.findViewById(v, R.id.checkbox, CheckBox.class);
        // One listener serves both the row and its checkbox.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the checkbox has already toggled it. A tap elsewhere on the row toggles
                // it here, so both paths reach the same checked state before it is stored.
                if (!(v instanceof CheckBox)) {
                    viewHolder.setting.setChecked(!viewHolder.setting.isChecked());
                }
                // The id is read from the holder at click time, so a recycled holder acts on
                // whichever item it was last bound to.
                int id = viewHolder.id;

                if (viewHolder.setting.isChecked()){
                    multiChoiceItems.checkItem(id);
                } else {
                    multiChoiceItems.unCheckItem(id);
                }
            }
        };
        v.setOnClickListener(clickListener);
        viewHolder.setting.setOnClickListener(clickListener);

        viewHolder.name = ViewUtils.findViewById(v, R.id.label, TextView.class);
        viewHolder.description = ViewUtils.findViewById(v, R.id.description, TextView.class);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SettingViewHolder h, int position) {
        // For example, position 0 binds the first id returned by getIds(). The checkbox, label and
        // description are all looked up by that id.
        int id = idList.get(position);
        h.id = id;

        h.setting.setChecked(multiChoiceItems.isChecked(id));
        h.name.setText(multiChoiceItems.getName(id));
        h.description.setText(multiChoiceItems.getDescription(id));
    }

    @Override
    public int getItemCount() {
        // The count comes from the names array, not from idList, so each position must also be
        // present in idList.
        return multiChoiceItems.getNames().length;
    }

    public static class SettingViewHolder extends RecyclerView.ViewHolder {

        private CheckBox setting;
        private TextView name;
        private TextView description;
        private int id;

        public SettingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
