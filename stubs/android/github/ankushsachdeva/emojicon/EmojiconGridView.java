/* Stand-in for the emojicon library's grid (the library is not served): a grid of emoji that reports the one tapped. */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * This stub offers only these 30 emoji in one grid, unlike the library, which shows a page of
     * emoji for each category plus recently used ones.
     */
    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E,
            0x1F622, 0x1F620, 0x1F631, 0x1F634, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F389, 0x2764,
            0x1F525, 0x2B50, 0x1F355, 0x1F37A, 0x26BD, 0x1F3B5, 0x1F697, 0x2708, 0x1F3E0, 0x1F4A9};

    private OnEmojiconClickedListener listener;

    public EmojiconGridView(Context context) {
        super(context);
        setNumColumns(7);
        setGravity(Gravity.CENTER);
        final List<Emojicon> emojicons = new ArrayList<>();
        for (int codePoint : CODE_POINTS) {
            emojicons.add(Emojicon.fromCodePoint(codePoint));
        }
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setText(getItem(position).getEmoji());
                view.setTextSize(28);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiconClicked(emojicons.get(position));
                }
            }
        });
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        this.listener = listener;
    }
}
