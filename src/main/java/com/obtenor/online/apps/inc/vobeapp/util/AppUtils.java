/*
 * Tracks whether the server is answering, checks device connectivity, and sends a poll invitation
 * to mail, SMS or other apps. Each availability check asks the package manager whether any
 * activity can handle a probe intent. The matching invite method then opens a system chooser with
 * text from VobeTextUtils. The two volatile static fields hold server state that any thread may
 * set or read. Copying to the clipboard places the poll's HTTP invitation link there and confirms
 * it with a dialog.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

	private static final Logger LOGGER = Logger.getLogger(AppUtils.class);

    /**
     * Volatile, so a value written by one thread through setServerResponse is seen by other
     * threads without a lock. It starts true, so the server counts as reachable until something
     * reports otherwise.
     */
    private static volatile boolean hasServerResponse = true;
    /**
     * Holds whatever setServerResponseTime last stored, and 0 until then; no unit is set here.
     */
    private static volatile long serverResponseTime = 0;

	/**
	 * @return shows if the server is online and responding or not
	 */
	public static boolean hasServerResponse() {
        // Logs a warning on every call while the flag is false, not just once.
        if (!hasServerResponse) {
            LOGGER.w("Server not responding!");
        }
        return hasServerResponse;
	}

    /**
     * @return the time has taken for the last server response
     */
    public static long getServerResponseTime() {
        return serverResponseTime;
    }

    public static void setServerResponse(boolean value) {
        hasServerResponse = value;
    }


	public static Boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    // A null active network means there is no network, and the short-circuit returns false
	    // before isAvailable or isConnected is called.
	    return cm.getActiveNetworkInfo() != null &&
	    		cm.getActiveNetworkInfo().isAvailable() &&
	    		cm.getActiveNetworkInfo().isConnected();
	}


    public static Boolean isConnected(Context context) {
        // True only when the device has an available, connected network and the last recorded
        // server flag is true; it also logs the warning when the flag is false.
        return isOnline(context) && hasServerResponse();
    }

    /**
     * Sets the time has taken for the last server response
     * @param serverResponseTime
     */
    public static void setServerResponseTime(long serverResponseTime) {
        AppUtils.serverResponseTime = serverResponseTime;
    }



    /**
     * Builds a VIEW intent for the given URI, with placeholder extras, and returns true when at
     * least one activity resolves it under MATCH_DEFAULT_ONLY.
     */
    private static boolean isIntentAvailable(Context context, Uri data) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
        intent.putExtra(Intent.EXTRA_TEXT, "dummy");

        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The same probe, but limited to one package and with no data URI, so it asks whether that
     * package has any activity that takes a bare VIEW intent.
     */
    private static boolean isIntentAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, "blah");
        intent.setPackage(packageName);

        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }


    public static boolean isMailIntentAvailable(Context context) {
        // The address is only a probe for intent resolution; nothing is sent to it.
        return isIntentAvailable(context, Uri.parse("mailto:dummy@dummy.com"));
    }

    public static void inviteViaMail(Context context, PollRecord pollRecord) {
        Resources res = context.getResources();

        // SENDTO with a bare mailto: URI limits handlers to mail apps; the body text is built with
        // false, unlike the SMS variant, which passes true.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, VobeTextUtils.getPollTitleWithFallback(res, pollRecord));
        emailIntent.putExtra(Intent.EXTRA_TEXT, VobeTextUtils.getInvitationText(res, pollRecord, false));

        // The chooser always shows a picker titled with invitation_invite_via, even when only one
        // app can handle the intent.
        context.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.invitation_invite_via)));
    }

    public static boolean isSmsIntentAvailable(Context context) {
        // The number only serves to probe whether an smsto: handler exists.
        return isIntentAvailable(context, Uri.parse("smsto:0123456789"));
    }

    public static void inviteViaSms(Context context, PollRecord pollRecord) {
        Resources res = context.getResources();

        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:")); // This ensures only SMS apps respond
        // SMS apps read the body from the "sms_body" extra rather than EXTRA_TEXT.
        intent.putExtra("sms_body", VobeTextUtils.getInvitationText(res, pollRecord, true));

        context.startActivity(Intent.createChooser(intent, res.getString(R.string.invitation_invite_via)));
    }

    public static boolean isFacebookIntentAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Answers whether any installed activity handles VIEW on the "fb:" scheme.
        Uri data = Uri.parse("fb:");
        intent.setData(data);

        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    public static void inviteViaFacebook(Context context, PollRecord pollRecord) {
        share(context, pollRecord, "facebook");
    }

    /**
     * Queries every activity that accepts a text/plain SEND and keeps those whose package name or
     * activity class name contains nameApp as a substring. It builds one package-targeted intent
     * per match. When nothing matches, it returns without starting anything or telling the user.
     */
    private static void share(Context context, PollRecord pollRecord, String nameApp) {
        // make a Chooser
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // get all which can be shared, so we can filter the other app
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // A substring match, so several activities in one package each add an intent; for
                // example, "facebook" matches any package whose name contains that text.
                if (info.activityInfo.packageName.contains(nameApp) ||
                        info.activityInfo.name.contains(nameApp)) {
                    Intent targetedShare = new Intent(
                            android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    targetedShare.putExtra(Intent.EXTRA_TEXT,
                            VobeTextUtils.getInvitationText(context.getResources(), pollRecord, false));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            if (!targetedShareIntents.isEmpty()) {
                // The first match becomes the chooser's main intent and the rest go in
                // EXTRA_INITIAL_INTENTS, so the picker lists only the matched targets. For
                // example, with three matches, one is the main intent and two are extras.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
            }
        }
    }

    public static boolean isWhatsAppIntentAvailable(Context context) {
        return isIntentAvailable(context, "com.whatsapp");
    }

    public static void inviteViaWhatsApp(Context context, PollRecord pollRecord) {
        share(context, pollRecord, "com.whatsapp");
    }

    public static boolean isTwitterIntentAvailable(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent; the catch turns
        // that into false.
        boolean app_installed = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo twitterPack = packageManager.getPackageInfo("com.twitter.android", 0);
            if (twitterPack != null && twitterPack.packageName.equals("com.twitter.android")) {
                app_installed = true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void inviteViaTwitter(Context context, PollRecord pollRecord) {
        // Passes an activity class name, so share's filter matches it through activityInfo.name
        // rather than the package name.
        share(context, pollRecord, "com.twitter.android.composer.ComposerActivity");
    }

    public static void copyVobeUrlToClipboard(Context context, PollRecord pollRecord) {
        Resources res = context.getResources();

        // Records the button press before the clipboard is touched.
        GoogleAnalytics.trackButtonPress("invitation_invite_via_clipboard");

        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(
                        Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the poll title, typed as plain text, and holds a single item:
        // the HTTP invitation link built from the poll's pid.
        ClipData clip = new ClipData(
                new ClipDescription(VobeTextUtils.getPollTitleWithFallback(res, pollRecord), new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }),
                new ClipData.Item(LinkUtils.getHttpInvitationLink(pollRecord.getPid())));
        clipboard.setPrimaryClip(clip);

        // The confirmation appears only after the clip has been set.
        new Dialogs(context).showInfoDialog(R.string.ok_link_copied);
    }
}
