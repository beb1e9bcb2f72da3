/* Stand-in for the emojicon library's EmojiconEditText (the library is not served): an EditText that sizes emoji. */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    private int emojiconSize;

    public EmojiconEditText(Context context) {
        super(context);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * In this stub the size starts at the text size and the attributes are never read, unlike the
     * library, which takes an emojiconSize attribute and draws emoji from its bundled images.
     */
    private void init() {
        emojiconSize = (int) getTextSize();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EmojiconHandler.addEmojis(getContext(), s, emojiconSize);
            }
        });
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize);
    }
}
