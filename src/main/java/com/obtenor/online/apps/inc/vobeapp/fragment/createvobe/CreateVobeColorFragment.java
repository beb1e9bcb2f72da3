/*
 * Color step of poll creation: it hosts a ColorCirclesView, and when a circle is tapped it stores
 * that schema's name as the poll record's color and calls doContinue. Back runs the activity's own
 * back handling.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

public class CreateVobeColorFragment extends CreateVobeFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.s_create_vobe_create_vobe_color, container, false);

        View backButton = ViewUtils.findViewById(contentView, R.id.create_vobe_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ColorCirclesView colorPicker = ViewUtils.findViewById(contentView, R.id.create_vobe_color_picker);
        colorPicker.setListener(new ColorCirclesView.Listener() {
            @Override
            public void onColorSchemaSelected(ColorSchema colorSchema) {
                // The record keeps the schema's name, not the schema object, and must already be
                // set when a tap arrives.
                getPollRecord().setColor(colorSchema.getName());
                doContinue();
            }
        });

        updateUI();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setPollRecord(PollRecord pollRecord) {
        super.setPollRecord(pollRecord);
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void updateUI() {
    }
}
