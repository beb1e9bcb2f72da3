/*
 * Stand-in for the emojicon library's EmojiconHandler (the library is not served): marks every emoji of a text with
 * an EmojiconSpan of the given size, so emoji are drawn at that size by the system's emoji font.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.text.Spannable;

public final class EmojiconHandler {

    private EmojiconHandler() {
    }

    public static void addEmojis(Context context, Spannable text, int emojiSize) {
        for (EmojiconSpan old : text.getSpans(0, text.length(), EmojiconSpan.class)) {
            text.removeSpan(old);
        }
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            int end = i + Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                // a variation selector or skin tone that follows belongs to the same emoji
                while (end < text.length() && isModifier(Character.codePointAt(text, end))) {
                    end += Character.charCount(Character.codePointAt(text, end));
                }
                text.setSpan(new EmojiconSpan(emojiSize), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
    }

    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    private static boolean isModifier(int codePoint) {
        return codePoint == 0xFE0F || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF);
    }
}
