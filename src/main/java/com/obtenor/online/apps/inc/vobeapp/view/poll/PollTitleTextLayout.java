/*
 * Builds a centered StaticLayout for a poll title with an optional subline beneath it. The title
 * is first laid out at textSize. If it wraps and a different textSize2Lines is given, it is
 * rebuilt at that size. If it still exceeds maxLines, it is cut at the last allowed line and ended
 * with "...". Next, the optional text color is applied over the title part, and the subline is
 * appended in pollColor at its own size. Sizes are given in dp and converted with PollGeometry's
 * dpi, so setDisplayMetrics should have run before createTextLayout. Emoji are added as spans
 * through EmojiconHandler using the paint's font metrics.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextTexture;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;

import github.ankushsachdeva.emojicon.EmojiconHandler;

public class PollTitleTextLayout {

    private CharSequence title;
    private CharSequence subline;
    private TextPaint textPaint;
    private PaintUtils.TextSize textSize;
    private PaintUtils.TextSize textSize2Lines;
    private PaintUtils.TextSize sublineTextSize;
    
    private Integer textColor;
    private int pollColor;
    
    private int maxLines;
    private int maxWidth;

    private SpannableStringBuilder spannable;
    
    public PollTitleTextLayout(CharSequence title, CharSequence subline, 
            PaintUtils.TextSize textSize, PaintUtils.TextSize textSize2Lines, PaintUtils.TextSize sublineTextSize, 
            int pollColor, int maxLines, int maxWidth, TextPaint textPaint) {
        this.title = title;
        this.subline = subline;
        this.textSize = textSize;
        this.textSize2Lines = textSize2Lines;
        this.sublineTextSize = sublineTextSize;
        this.pollColor = pollColor;
        this.maxLines = maxLines;
        this.maxWidth = maxWidth;
        // When no paint is passed, a TextTexture paint for textSize is used. Font size is then set
        // per run through AbsoluteSizeSpan.
        this.textPaint = (textPaint != null) ? textPaint : TextTexture.getTextPaint(textSize);
    }
    
    
    public StaticLayout createTextLayout() {
        float dpi = PollGeometry.getInstance().getDpi();
        StaticLayout textLayout;

        spannable = new SpannableStringBuilder();
        
        if (title != null)
            spannable.append(title);
        
        // The size span covers the whole title. With a null title the builder is empty and the
        // span covers 0..0.
        spannable.setSpan(new AbsoluteSizeSpan(getFontSize(textSize, dpi)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        EmojiconHandler.addEmojis(BubblesApp.getContext(), spannable, 
                textPaint.getFontMetricsInt(null));
        
        // Wraps at maxWidth with line spacing multiplier 1, no extra spacing and no font padding.
        // Every rebuild below uses the same settings.
        textLayout = new StaticLayout(spannable, textPaint, maxWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        int lineCount = textLayout.getLineCount();
        
        // Retry with the smaller size when the title wraps
        if (lineCount > 1 && textSize2Lines != null && textSize2Lines != textSize) {
            // The retry runs only when the first layout has more than one line and textSize2Lines
            // is a different object from textSize. It rebuilds the text from scratch at the
            // smaller size.
            spannable = new SpannableStringBuilder();
            
            spannable.append(title);

            spannable.setSpan(new AbsoluteSizeSpan(getFontSize(textSize2Lines, dpi)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            EmojiconHandler.addEmojis(BubblesApp.getContext(), spannable, 
                    textPaint.getFontMetricsInt(null));
            
            textLayout = new StaticLayout(spannable, textPaint, maxWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            lineCount = textLayout.getLineCount();
        }


        // A maxLines of 0 or less means no limit.
        boolean limitToMaxLines = (maxLines > 0 && lineCount > maxLines);
        
        if (limitToMaxLines) {
            // end is the offset just past the last visible character of the last allowed line.
            // Three characters are dropped to make room for "...". Example: with maxLines 2 and
            // line two ending at 40, the first 37 characters are kept, plus "...".
            int end = textLayout.getLineVisibleEnd(maxLines - 1);
            CharSequence shortenedSpannable = spannable.subSequence(0, end - 3);
            // Both branches end with a SpannableStringBuilder holding the cut text plus "..." and
            // a layout rebuilt from it. This keeps spannable and textLayout in step.
            if (shortenedSpannable instanceof SpannableStringBuilder) {
                ((SpannableStringBuilder) shortenedSpannable).append("...");
                spannable = (SpannableStringBuilder) shortenedSpannable;
                textLayout = new StaticLayout(spannable, textPaint, maxWidth,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            }
            else {
                spannable = new SpannableStringBuilder(shortenedSpannable).append("...");
                textLayout = new StaticLayout(spannable, textPaint, maxWidth,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            }
        }

        // The color is applied after truncation, so it also covers the "...". It is applied before
        // the subline is added, so the subline keeps pollColor. A null textColor leaves the
        // paint's color.
        if (textColor != null && spannable.length() > 0)
            spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // The layout is rebuilt because the text grew. It is rebuilt even when appendSubline
        // returns early for an empty subline.
        if (subline != null) {
        
            appendSubline(spannable, dpi);
            
            textLayout = new StaticLayout(spannable, textPaint, maxWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }

        
        return textLayout;
    }


    /**
     * Converts dp to pixels with a 160 dpi baseline, truncated to int. Example: 16 dp at 480 dpi
     * gives 48.
     */
    private static int getFontSize(PaintUtils.TextSize size, float dpi) {
        return (int) (size.getDp() * dpi / 160);
    }
        
    /**
     * The newline is added only when title text comes before it, so with an empty title the
     * subline starts on the first line. Its color and size spans cover only the appended range.
     */
    private void appendSubline(SpannableStringBuilder spannable, float dpi) {
        if (subline == null || subline.length() == 0)
            return;
        
        if (spannable.length() > 0) {
            spannable.append("\n");
        }
        
        int start = spannable.length();
        spannable.append(subline);
        spannable.setSpan(new ForegroundColorSpan(pollColor), start, spannable.length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(getFontSize(sublineTextSize, dpi)), start, 
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    } 


    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }
}
