/*
 * Static text helpers for the UI. They cover null-tolerant string handling, user-name checks, poll
 * invitations and titles, relative deadline phrases, poll status sublines, name search and joined
 * bubble titles. No method keeps state of its own. The poll methods read the current user id from
 * Settings, cached users from Cache and feature flags from FeatureConfig. Localized text comes
 * from the Resources passed in; getBubbleTitles is the exception and uses the application context.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.Poll;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class VobeTextUtils {

    public static final Pattern URL_PATTERN = Pattern.compile("^((https?://)?([\\da-z.-]+).([a-z.]{2,6})([/\\w .-]*)*/?)$");

    public static String abbreviate(String s, int maxWidth) {
        return abbreviate(s, maxWidth, "\u2026");
    }

    /**
     * Keeps the first maxWidth characters and appends the suffix, so the result can exceed
     * maxWidth by the suffix length. For example, "Hello world" with width 5 gives "Hello…". Null
     * stays null, and shorter strings are returned unchanged.
     */
    public static String abbreviate(String s, int maxWidth, String abbreviationSuffix) {
        String result;
        if (s == null) {
            result = null;
        } else if (s.length() > maxWidth) {
            result = s.substring(0, maxWidth) + abbreviationSuffix;
        } else {
            result = s;
        }
        return result;
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Null is treated as the empty string, so null and "" compare equal and both sort before any
     * non-empty string.
     */
    public static int compare(String s1, String s2) {
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }
        return s1.compareTo(s2);
    }

    /**
     * A valid name is 3 to 30 characters of letters, digits, space characters, hyphens or
     * apostrophes, with at least 3 letters or digits. "Al B" passes with 3; "A-B" fails with 2.
     */
    public static boolean isValidUserName(String name) {
        boolean validUserName = false;

        if (!TextUtils.isEmpty(name) && (name.length() >= 3) & (name.length() <= 30)) {
            int numLetters = 0;
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    numLetters++;
                } else if (!(Character.isSpaceChar(c) || c == '-' || c == '\'')) {
                    return false;
                }
            }

            validUserName = numLetters >= 3;
        }

        return validUserName;
    }

    /**
     * The creator is named only when that creator is not the current user and is found in the
     * cache; otherwise the template without a creator is used.
     */
    public static String getInvitationText(Resources resources, PollRecord pollRecord, boolean restrictToMaxSMSLength) {

        String creatorName = null;
        final String actorUserUid = Settings.getInstance().getUid();
        String creatoruid = pollRecord.getCreatoruid();
        if (creatoruid != null && !creatoruid.equals(actorUserUid)) {
            UserRecord userRecord = Cache.getInstance().getUser(creatoruid);
            if (userRecord != null) {
                creatorName = userRecord.getName();
            }
        }

        String pollTitle = getPollTitleWithFallback(resources, pollRecord);
        String link = LinkUtils.getHttpInvitationLink(pollRecord.getPid());
        String invitationBody = getInvitationBody(resources, creatorName, pollTitle, link);

        // The title is shortened by the excess plus room for "...". With a 180-character body and
        // a 40-character title, it becomes 17 characters plus "...", which is 20 shorter. If the
        // excess exceeds the title length, only "..." remains and the body can stay above 160.
        if (restrictToMaxSMSLength && invitationBody.length() > 160) {
            int newPollTitleLength = pollTitle.length() - "...".length() - (invitationBody.length() - 160);
            newPollTitleLength = newPollTitleLength < 0 ? 0 : newPollTitleLength;
            pollTitle = pollTitle.substring(0, newPollTitleLength) + "...";
            invitationBody = getInvitationBody(resources, creatorName, pollTitle, link);
        }

        return invitationBody;
    }

    private static String getInvitationBody(Resources resources, String creatorName, String pollTitle, String link) {
        String invitationBody;
        if (creatorName == null || creatorName.length() == 0) {
            invitationBody = resources.getString(R.string.template_invitation, pollTitle, link);
        } else {
            invitationBody = resources.getString(R.string.template_invitation_by, creatorName, pollTitle, link);
        }
        return invitationBody;
    }

    /**
     * A null record is handled like an empty title and yields the untitled string.
     */
    public static String getPollTitleWithFallback(Resources resources, PollRecord pollRecord) {
        return getPollTitleWithFallback(resources, pollRecord != null ? pollRecord.getTitle() : "");
    }

    public static String getPollTitleWithFallback(Resources resources, Poll poll) {
        return getPollTitleWithFallback(resources, poll.getTitle());
    }

    public static String getPollTitleWithFallback(Resources resources, String title) {
        if (title == null || title.isEmpty()) {
            return resources.getString(R.string.untitled);
        } else {
            return title;
        }
    }

    /**
     * Measures time since the deadline and uses the largest fitting unit, rounded down. For
     * example, 5,400,000 ms is under a day and reads as 1 hour. The int count selects the plural
     * form; the long count fills the text.
     */
    public static String formatTerminated(Date deadline, Resources r) {
        final long delta = System.currentTimeMillis() - deadline.getTime();
        if (delta < 60 * 1000) {
            return r.getString(R.string.terminated_fraction_of_a_minute);
        } else if (delta < 3600 * 1000) {
            return r.getQuantityString(R.plurals.terminated_minutes, (int) (delta / (60 * 1000)), delta / (60 * 1000));
        } else if (delta < 86400 * 1000) {
            return r.getQuantityString(R.plurals.terminated_hours, (int) (delta / (3600 * 1000)), delta / (3600 * 1000));
        } else if (delta < 604800 * 1000) {
            return r.getQuantityString(R.plurals.terminated_days, (int) (delta / (86400 * 1000)), delta / (86400 * 1000));
        } else {
            return r.getQuantityString(R.plurals.terminated_weeks, (int) (delta / (604800 * 1000)), delta / (604800 * 1000));
        }
    }

    public static String formatDeadline(Date deadline, Resources r) {
        final long delta = deadline.getTime() - System.currentTimeMillis();
        String text;
        // Under an hour, one minute is added, so 2,999,999 ms left shows as 50 minutes.
        if (delta < 3600 * 1000) {
            int minutes = (int) (delta / (60 * 1000)) + 1;
            text = r.getQuantityString(R.plurals.deadline_minutes, minutes, minutes);
        } else if (delta < 86400 * 1000) {
            // More than 30 leftover minutes rounds the hours up. For example, 2 h 45 min shows 3
            // hours, while the minutes argument still carries 45.
            int minutes = (int) ((delta / (60 * 1000)) % 60);
            int hours = (int) (delta / (3600 * 1000));
            if (minutes > 30) {
                ++hours;
            }
            text = r.getQuantityString(R.plurals.deadline_hours, hours, hours, minutes);
        } else if (delta < 604800 * 1000) {
            int days = (int) (delta / (86400 * 1000));
            text = r.getQuantityString(R.plurals.deadline_days, days, days);
        } else {
            text = r.getQuantityString(R.plurals.deadline_weeks, (int) (delta / (604800 * 1000)), delta / (604800 * 1000));
        }
        return text;
    }

    public static String formatDecided(Resources r) {
        return r.getString(R.string.poll_status_decided);
    }

    /**
     * A deadline on a poll that is not terminated takes priority. Otherwise a decided poll shows
     * the decided status, and a terminated undecided poll shows time since its deadline, each only
     * when its flag is on. Published polls get the published label in front; with nothing to show
     * the result is null.
     */
    public static String getPollSubline(Resources r, PollRecord pollRecord) {
        boolean vobeDeadline = FeatureConfig.vobeDeadline();
        boolean vobeTerminate = FeatureConfig.vobeTerminate();

        String text = null;
        if (pollRecord.isDecided() || pollRecord.isTerminated() || pollRecord.getDeadline() != null) {
            if (pollRecord.getDeadline() != null && !pollRecord.isTerminated()) {
                if (vobeDeadline) {
                    text = formatDeadline(pollRecord.getDeadline(), r);
                }
            } else if (pollRecord.isDecided()) {
                if (vobeTerminate) {
                    text = formatDecided(r);
                }
            } else if (vobeTerminate) {
                text = formatTerminated(pollRecord.getDeadline(), r);
            }
        }

        if (pollRecord.isPublished()) {
            if (text != null) {
                text = r.getString(R.string.poll_status_published) + ", " + text;
            } else {
                text = r.getString(R.string.poll_status_published);
            }
        }

        return text;
    }

    public static final Pattern NAME_SPLIT_PATTERN = Pattern.compile("[\\p{Space}\\p{Punct}-]");

    /**
     * Simple matching of e.g. first/last name
     */
    public static boolean containsName(String name, String[] tokens) {
        // No tokens means no filtering, so every name matches.
        if (tokens == null || tokens.length == 0) {
            return true;
        }
        // Matches when a non-empty token is a prefix of any part of the name. "Anna-Lena Berg"
        // with "le" matches through "lena". Parts are lowercased but tokens are not, so a token
        // with uppercase letters never matches.
        for (String token : tokens) {
            if (!token.isEmpty()) {
                for (String s : NAME_SPLIT_PATTERN.split(name)) {
                    if (!s.isEmpty() && s.trim().toLowerCase().startsWith(token)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Empty titles become the untitled bubble string; an empty list joins to an empty string.
     */
    public static String getBubbleTitles(List<BubbleRecord> bubbleRecords, CharSequence seperator) {
        List<String> titles = new ArrayList<>(bubbleRecords.size());
        for (BubbleRecord bubbleRecord : bubbleRecords) {
            String bubbleTitle = bubbleRecord.getTitle();
            if (TextUtils.isEmpty(bubbleTitle)) {
                bubbleTitle = BubblesApp.getContext().getResources().getString(R.string.bubble_untitled);
            }
            titles.add(bubbleTitle);
        }
        return TextUtils.join(seperator, titles);
    }
}
