/*
 * Stand-in for the AppRater library (not served): a small rate prompt. Each show() counts a launch; once enough
 * launches and days have passed since the first one, and the user has neither rated nor declined, it shows a dialog
 * whose "rate" button opens the app's store page, "later" starts counting anew and "no" never asks again.
 */
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private String prefsName = "app_rater";
    private String keyDontShow = "dont_show";
    private String keyLaunchCount = "launch_count";
    private String keyFirstLaunch = "first_launch_time";
    private int daysBeforePrompt = 2;
    private int launchesBeforePrompt = 5;
    private int titleRes = android.R.string.dialog_alert_title;
    /**
     * In this stub, the title and message both default to the system alert title, unlike the
     * library, which ships its own wording for the prompt.
     */
    private int messageRes = android.R.string.dialog_alert_title;
    private int noRes = android.R.string.no;
    private int rateRes = android.R.string.ok;
    private int laterRes = android.R.string.cancel;

    public AppRater(Context context) {
        this.context = context;
    }

    public void setPreferenceKeys(String prefsName, String dontShow, String launchCount, String firstLaunchTime) {
        this.prefsName = prefsName;
        this.keyDontShow = dontShow;
        this.keyLaunchCount = launchCount;
        this.keyFirstLaunch = firstLaunchTime;
    }

    public void setDaysBeforePrompt(int days) {
        this.daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        this.launchesBeforePrompt = launches;
    }

    public void setPhrases(int title, int message, int no, int rate, int later) {
        this.titleRes = title;
        this.messageRes = message;
        this.noRes = no;
        this.rateRes = rate;
        this.laterRes = later;
    }

    /** Counts this launch and shows the prompt when it is due; returns the dialog shown, or null. */
    public AlertDialog show() {
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.getBoolean(keyDontShow, false)) {
            return null;
        }
        long launches = prefs.getLong(keyLaunchCount, 0) + 1;
        long firstLaunch = prefs.getLong(keyFirstLaunch, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(keyLaunchCount, launches).putLong(keyFirstLaunch, firstLaunch).apply();
        if (launches < launchesBeforePrompt || System.currentTimeMillis() < firstLaunch + daysBeforePrompt * DAY_MILLIS) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(rateRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(keyDontShow, true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton(laterRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(keyLaunchCount, 0).putLong(keyFirstLaunch, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(noRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(keyDontShow, true).apply();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    private void openStorePage() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
