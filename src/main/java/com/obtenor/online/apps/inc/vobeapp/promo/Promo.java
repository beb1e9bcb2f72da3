/*
 * Defines the fixed set of promotional poll templates. Each constant pairs a keyword pattern that
 * may be found anywhere in typed text with a pattern that a whole poll title must match, plus the
 * canonical poll title, bubble titles, a background image key and a color string. PromoHelper
 * reads these through the getters to suggest templates and to recognize polls already created from
 * a promo.
 */
package com.obtenor.online.apps.inc.vobeapp.promo;

import java.util.regex.Pattern;

public enum  Promo {

    /**
     * The keyword is searched, not fully matched, so any text containing "kiss" in any case
     * qualifies. The title pattern allows zero or more spaces between words and trailing spaces or
     * question marks, so "welches team feuert ihr beim kiss cup an ?" matches as a whole.
     */
    KISS_CUP(
            Pattern.compile("kiss", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^(\\s)*welches(\\s)*Team(\\s)*feuert(\\s)*ihr(\\s)*beim(\\s)*KISS(\\s)*Cup(\\s)*an(\\s|\\?)*", Pattern.CASE_INSENSITIVE),
            "Welches Team feuert ihr beim KISS CUP an?",
            new String[] {"Starstrikers", "KISS FM Allstars"},
            "promo_kiss",
            "11"
    ),

    /**
     * The keyword alternatives are anchored only at a word start, so "Gewinnspiel" matches through
     * "gewinn" while "asmart" does not. The title accepts both "möchtest" and "moechtest".
     */
    KISS_CUP_SMARTPHONE(
            Pattern.compile("\\b(smart|gewinn|kiss)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^(\\s)*Welches(\\s)*Smartphone(\\s)*m(ö|oe)chtest(\\s)*du(\\s)*gewinnen(\\s|\\?)*", Pattern.CASE_INSENSITIVE),
            "Welches Smartphone möchtest du gewinnen?",
            new String[] {"iPhone 6", "Galaxy S6"},
            "promo_gewinnspiel",
            "4"
    ),

    /**
     * Because the spacing groups allow zero spaces, the title pattern also fully matches
     * "WerkommtmitzurAfterShow".
     */
    KISS_CUP_TICKETS(
            Pattern.compile("\\b(ticket|after|gewinn|kiss)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^(\\s)*Wer(\\s)*kommt(\\s)*mit(\\s)*zur(\\s)*After(\\s)*Show(\\s|\\?)*", Pattern.CASE_INSENSITIVE),
            "Wer kommt mit zur After Show?",
            new String[] {"Wir wollen zur Party"},
            "promo_gewinnspiel",
            "4"
    );


    private final String pollTitle;
    private final Pattern keywordPattern, pollTitlePattern;
    private final String[] bubbleTitles;
    private final String bgimage;
    private final String color;

    public static Promo[] getAllPromos() {
        return new Promo[] {};
    }

    /**
     * The bubble title array is stored as given and getBubbleTitles returns that same array, so
     * changes made through it are seen by every later caller.
     */
    Promo(Pattern keywordPattern, Pattern pollTitlePattern, String pollTitle, String[] bubbleTitles, String bgimage, String color) {
        this.pollTitle = pollTitle;
        this.keywordPattern = keywordPattern;
        this.pollTitlePattern = pollTitlePattern;
        this.bubbleTitles = bubbleTitles;
        this.bgimage = bgimage;
        this.color = color;
    }

    public String getPollTitle() {
        return pollTitle;
    }

    public Pattern getKeywordPattern() {
        return keywordPattern;
    }

    public Pattern getPollTitlePattern() {
        return pollTitlePattern;
    }

    public String[] getBubbleTitles() {
        return bubbleTitles;
    }

    public String getBgimage() {
        return bgimage;
    }

    public String getColor() {
        return color;
    }
}
