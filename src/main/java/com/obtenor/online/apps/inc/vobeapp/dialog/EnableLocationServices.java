/*
 * Builds an AlertDialog but does not show it, so the caller has to call show. The one-argument
 * create uses the default location texts and hands them to the three-argument form. Title and
 * message are string resource ids.
 */
package com.obtenor.online.apps.inc.vobeapp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.obtenor.online.apps.inc.vobeapp.R;

/**
 * Asks the user to turn on location: the settings button opens the system's location settings,
 * cancel just closes the dialog.
 */
public final class EnableLocationServices {

    /**
     * Private constructor: the class only offers static factories and is never instantiated.
     */
    private EnableLocationServices() {
    }

    public static AlertDialog create(Context context) {
        return create(context, R.string.enable_location_services_title, R.string.enable_location_services_message);
    }

    /**
     * The click listener keeps the given context and later starts the settings activity with it,
     * so the context must be able to start activities for as long as the dialog is shown.
     */
    public static AlertDialog create(final Context context, int titleResId, int messageResId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.enable_location_services_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings screen; the dialog itself is
                        // dismissed by the button click.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
