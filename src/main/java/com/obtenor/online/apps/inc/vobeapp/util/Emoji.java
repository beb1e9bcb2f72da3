package com.obtenor.online.apps.inc.vobeapp.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns typed emoticons into emoji.
 */
public final class Emoji {
    private static final Map<String, String> EMOTICONS = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("\\S+");

    static {
        put(0x1F642, ":)", ":-)");
        put(0x1F641, ":(", ":-(");
        put(0x1F603, ":D", ":-D");
        put(0x1F609, ";)", ";-)");
        put(0x1F61B, ":P", ":-P", ":p", ":-p");
        put(0x1F62E, ":O", ":-O", ":o", ":-o");
        put(0x1F618, ":*", ":-*");
        put(0x1F622, ":'(");
        put(0x2764, "<3");
    }

    private Emoji() {
    }

    private static void put(int codePoint, String... emoticons) {
        for (String emoticon : emoticons) {
            EMOTICONS.put(emoticon, new String(Character.toChars(codePoint)));
        }
    }

    /**
     * Only an emoticon that stands alone between spaces is replaced, so "a:)" and URLs stay as
     * they are. For example "hi :)" ends in U+1F642.
     */
    public static String replaceInText(String text) {
        Matcher matcher = WORD.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String emoji = EMOTICONS.get(matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(emoji != null ? emoji : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
