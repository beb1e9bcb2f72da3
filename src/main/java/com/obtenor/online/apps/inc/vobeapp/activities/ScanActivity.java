/*
 * Shows the scan screen: onCreate inflates the scan layout without attaching it and sets it as the
 * activity content, with all other behaviour inherited.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class ScanActivity extends BaseActivity {

    /**
     * Per-class logger; nothing in this class writes to it.
     */
    private static final Logger LOGGER = Logger.getLogger(ScanActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.view_scan_activity, null, false);
        setContentView(contentView);
    }
}
