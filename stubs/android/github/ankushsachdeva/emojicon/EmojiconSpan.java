/* Stand-in for the emojicon library's span (the library is not served): draws an emoji at the emoji size. */
package github.ankushsachdeva.emojicon;

import android.text.style.AbsoluteSizeSpan;

public class EmojiconSpan extends AbsoluteSizeSpan {

    public EmojiconSpan(int size) {
        super(size);
    }
}
