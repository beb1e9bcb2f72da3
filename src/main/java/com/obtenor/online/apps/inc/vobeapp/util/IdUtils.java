/*
 * Generates random short IDs, checks channel IDs by their first character, and derives SHA-1 based
 * codes for channels and invitations. Every encoding uses URL-safe Base64 without padding or line
 * wrapping, so the outputs contain only URL-safe characters.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public class IdUtils {

    public static final String[] CHANNEL_ID_PREFIXES = { "m", "e", "f" };

    public static String generateLocalID() {
        return generateID(false);
    }

    public static String generateGlobalID() {
        return generateID(true);
    }

    private static String generateID(final boolean globallyUnique) {
        try {
            final UUID uuid = UUID.randomUUID();
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(uuid.toString().getBytes("ISO-8859-1"));
            final byte[] bytes = md.digest();
            // The SHA-1 digest of a random UUID string is cut to 6 or 15 bytes. Both lengths are
            // multiples of 3, so they encode to exactly 8 or 20 characters without padding.
            return Base64.encodeToString(Arrays.copyOf(bytes, globallyUnique ? 15 : 6), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (final Exception ex) {
            // Checked exceptions from the digest lookup and the charset encoding are rethrown
            // unchecked.
            throw new IllegalStateException("could not generate ID", ex);
        }
    }

    public static boolean isValidChannelID(final String channelID) {
        boolean valid = false;
        // Null and empty IDs are invalid, and only the first character counts: "m123" passes, "x1"
        // fails.
        if (channelID != null && channelID.length() != 0) {
            final String channelPrefix = channelID.substring(0, 1);
            valid = isValidChannelPrefix(channelPrefix);
        }
        return valid;
    }

    public static boolean isValidChannelPrefix(final String channelPrefix) {
        boolean valid = false;
        // Matching is exact and case-sensitive against CHANNEL_ID_PREFIXES, so "M" is rejected.
        for (final String validPrefix : CHANNEL_ID_PREFIXES) {
            if (validPrefix.equals(channelPrefix)) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * The full 20-byte digest encodes to 27 characters.
     */
    public static String getChannelIDHash(final String channelID) {
        if (channelID == null) {
            throw new IllegalArgumentException("channelId must not be null");
        }
        if (!isValidChannelID(channelID)) {
            throw new IllegalArgumentException("channelId '" + channelID + "' is not valid");
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(channelID.getBytes("UTF-8"));
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (final Exception ex) {
            throw new RuntimeException("hash calculation failed", ex);
        }
    }

    /**
     * A null argument enters the concatenation as the text "null". The code is the first 9 of the
     * 27 encoded digest characters, which is 54 bits.
     */
    public static String getInvitationCode(final String pid, final String inviterUid, final String secret) {
        final String clearText = pid + inviterUid + secret;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(clearText.getBytes("UTF-8"));
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 9);
        } catch (final Exception ex) {
            throw new RuntimeException("hash calculation failed", ex);
        }
    }
}
