package com.obtenor.online.apps.inc.vobeapp.util;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import java.util.Locale;

public class LinkUtils {

    public enum LinkType {
        VOBE_IT,
        VOBE_ME
    }

    private static final Logger LOGGER = Logger.getLogger(LinkUtils.class);

    /**
     * Accepted http prefixes for invitation links; the first entry is also the prefix used for
     * QR-code links.
     */
    private static final String [] VALID_VOBE_IT_LINK_HTTP_SCHEMES = new String[] { "http://short-link.example/" , "http://invite-com.example/" , "http://invite-de.example/" };

    public static String getWebPageUrl() {
        return "https://www.invite-com.example";
    }

    public static String getTermsOfUseUrl() {
        return getWebPageUrl() + "/terms-of-use";
    }

    public static boolean checkVobeItLinkHttpScheme(String s) {
        if(s != null){
            for (String item : VALID_VOBE_IT_LINK_HTTP_SCHEMES) {
                if (s.startsWith(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the German host when the default locale's language is German and the generic host
     * otherwise; both are in the accepted list, so checkVobeItLinkHttpScheme recognises the links
     * built here.
     */
    public static String getVobeItLinkHttpSchemeCompletedWithLanguage() {
        String curLang = "com";
        if(Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage())){
            curLang = Locale.GERMAN.getLanguage();
        }
        return "http://invite-"+ curLang +".example/";
    }

    public static String getVobeItLinkCustomScheme() {
        return "vobe://";
    }

    public static String getVobeMeLinkHttpScheme() {
        return "http://confirm-link.example/";
    }

    public static String getVobeMeLinkCustomScheme() {
        return "vobe://me/";
    }

    public static String getHttpInvitationLink(String pid) {
        String invitationCode = IdUtils.getInvitationCode(pid, Settings.getInstance().getUid(), Settings.getInstance().getSecret());
        String localizedSchemeLink = getVobeItLinkHttpSchemeCompletedWithLanguage();
        return localizedSchemeLink + invitationCode;
    }

    /**
     * QR-code links always use the first accepted prefix, whatever the locale.
     */
    public static String getQrCodeInvitationLink(String pid) {
        String invitationCode = IdUtils.getInvitationCode(pid, Settings.getInstance().getUid(), Settings.getInstance().getSecret());
        return getVobeItLinkHttpSchemeOld() + invitationCode;
    }

    private static String getVobeItLinkHttpSchemeOld() {
        return VALID_VOBE_IT_LINK_HTTP_SCHEMES[0];
    }

    public static LinkType getLinkType(String s) {
        // strip invisible chars
        s = s.trim();
        if (s.startsWith(getVobeMeLinkHttpScheme()) || s.startsWith(getVobeMeLinkCustomScheme())) {
            return LinkType.VOBE_ME;
        }
        if (checkVobeItLinkHttpScheme(s) || s.startsWith(getVobeItLinkCustomScheme())) {
            return LinkType.VOBE_IT;
        }
        // Input that matches no prefix gives null rather than an exception.
        return null;
    }

    /**
     * Splits up a given {@code s} if its a valid Vobe-It or Vobe.me link and returns the confirmation code
     * @param s A vobe link
     * @return A string containing the confirmation code
     * @throws IllegalArgumentException if given string does not matches the vobe link schemes
     */
    public static String splitCode(String s) throws IllegalArgumentException {
        String code;
        // strip invisible chars
        s = s.trim();
        // Parse Vobe Me Link
        if (s.startsWith(getVobeMeLinkHttpScheme())) {
            code = s.substring(getVobeMeLinkHttpScheme().length());
        }
        else if (s.startsWith(getVobeMeLinkCustomScheme())) {
            code = s.substring(getVobeMeLinkCustomScheme().length());
        }
        // Parse Vobe It Link
        else if(checkVobeItLinkHttpScheme(s)){
            // The code is whatever follows the last slash, so when an http invitation link has
            // extra path segments only the final segment is returned.
            code = s.substring(s.lastIndexOf("/") +1);
        }
        else if (s.startsWith(getVobeItLinkCustomScheme())) {
            code = s.substring(getVobeItLinkCustomScheme().length());
        }
        else {
            throw new IllegalArgumentException("Given link [" + s + "] is not a valid invitation/confirmation link!");
        }
        return code;
    }

}
