/*
 * Builds the developer-options screen from its layout and wires two buttons: one that hands back
 * navigation to the hosting activity, and one that updates tutorial hint state in the shared
 * Settings instance and confirms with a brief toast.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class DeveloperOptionsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_developer_options, container, false);

        ViewUtils.findViewById(contentView, R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ViewUtils.findViewById(contentView, R.id.tutorialTooltipReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes -1L, which has every bit set, together with false.
                Settings.getInstance().setTutorialHintFlag(-1L, false);
                Toast.makeText(v.getContext(), "Tutorial resetted", Toast.LENGTH_SHORT).show();
            }
        });

        return contentView;
    }
}
