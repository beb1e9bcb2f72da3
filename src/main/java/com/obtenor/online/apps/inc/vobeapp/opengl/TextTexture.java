/*
 * Draws a string, including emoji spans, into a bitmap that the Texture base class then uploads to
 * OpenGL. createTextBitmap lays the text out centered within maxWidth. It switches to the
 * single-emoji paint when the whole text is one emoji span, and to the two-line paint when the
 * layout wraps. It then cuts the text to maxLines, optionally reserving an extra line where "..."
 * is drawn. Along the way it sets width, height, heightWithoutEllipsisLine and topLinesThreshold.
 * After an upload the base class drops the bitmap, so setText clearing the prepared flag makes the
 * next prepareTexture call redraw.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

import github.ankushsachdeva.emojicon.EmojiconHandler;

public class TextTexture extends Texture {
	protected String text; 
	protected PaintUtils.TextSize textSize; 
	protected PaintUtils.TextSize textSize2Lines; // In case of 2 or more lines
	protected PaintUtils.TextSize textSizeSingleEmoji; // In case of emoji only 
	protected int maxWidth, maxLines, heightWithoutEllipsisLine, topLinesThreshold;
	protected boolean withEllipsisLine, addEllipsisLine;
	protected float paddingDp, paddingDpBottom;
	
	/**
	 * Each paint is created on first request and then shared by every TextTexture.
	 */
	static protected TextPaint normalTextPaint, bigTextPaint, bigEmojiTextPaint, initialsTextPaint, big2linesTextPaint;
	/**
	 * Every size without its own case shares normalTextPaint, which is built from the first such
	 * size requested and reused for later ones.
	 */
	public static TextPaint getTextPaint (PaintUtils.TextSize textSize) {
		TextPaint textPaint;
		
		switch (textSize) {
		case BIG:
			if (bigTextPaint == null) {
				bigTextPaint = PaintUtils.createTextPaint(textSize);
			}
			textPaint = bigTextPaint;
			break;
		case BIG_2LINES:
			if (big2linesTextPaint == null) {
				big2linesTextPaint = PaintUtils.createTextPaint(textSize);
			}
			textPaint = big2linesTextPaint;
			break;
		case INITIALS:
			if (initialsTextPaint == null) {
				initialsTextPaint = PaintUtils.createTextPaint(textSize);
			}
			textPaint = initialsTextPaint;
			break;
		case BIG_EMOJI:
			if (bigEmojiTextPaint == null) {
				bigEmojiTextPaint = PaintUtils.createTextPaint(textSize);
			}
			textPaint = bigEmojiTextPaint;
			break;
		default:
			if (normalTextPaint == null) {
				normalTextPaint = PaintUtils.createTextPaint(textSize);
			}
			textPaint = normalTextPaint;
			break;
		}
		
		return textPaint;
	}

	public TextTexture(String name, String text, PaintUtils.TextSize textSize, 
			PaintUtils.TextSize textSize2Lines, PaintUtils.TextSize textSizeSingleEmoji,
			int maxWidth, int maxLines, boolean addEllipsisLine, float paddingDp, float paddingDpBottom) {
		super(name);
		
		// Null text is stored as empty, so the length and append calls below never see null.
		this.text = text != null ? text : "";
			
		this.textSize = textSize;
		this.textSize2Lines = textSize2Lines;
		this.textSizeSingleEmoji = textSizeSingleEmoji;
		this.maxWidth = maxWidth;
		this.maxLines = maxLines;
		this.addEllipsisLine = addEllipsisLine;
		this.paddingDp = paddingDp;
		this.paddingDpBottom = paddingDpBottom;
	}

	public String getText () {
		return text;
	}

	public void setText (String text) {
		// Equal text keeps the prepared state, so nothing is redrawn.
		if (!VobeTextUtils.equals(this.text, text)) {
			this.text = text != null ? text : "";
			setIsPrepared(false);
		}
	}

	public int getMaxWidth() {
		return maxWidth;
	}
	
	public int getHeightWithoutEllipsisLine () {
		return heightWithoutEllipsisLine;
	}
	
	public float getPaddingDp () {
		return paddingDp;
	}
	
	public float getPaddingBottomDp () {
		return paddingDpBottom;
	}
	
	public boolean isWithEllipsisLine () {
		return withEllipsisLine;
	}

	protected void createTextBitmap () {
		float dpi = PollGeometry.getInstance().getDpi();
		// Converts dp to pixels and truncates, e.g. 8 dp at 320 dpi gives 8 * 320 / 160 = 16 px.
		int padding = (int) (getPaddingDp() * dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		int paddingBottom = (int) (getPaddingBottomDp() * dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		TextPaint textPaint = getTextPaint(textSize);
		
		// Create the text layout
		SpannableStringBuilder spanned = new SpannableStringBuilder();
		spanned.append(text);
		// Emoji spans are sized from this paint's font metrics, so the spanned text is rebuilt
		// below whenever the paint changes.
		EmojiconHandler.addEmojis(BubblesApp.getContext(), spanned, textPaint.getFontMetricsInt(null));

		// A length of at most 2 allows one emoji stored as a surrogate pair. The paint is switched
		// only if exactly one EmojiconSpan covers the whole text.
		if (textSizeSingleEmoji != null && text.length() <= 2) { // If the whole string is an emoji, use the emoji text size
			Object[] spans = spanned.getSpans(0, text.length(), Object.class);
			if (spans.length == 1 && spans [0].getClass().getSimpleName().equals("EmojiconSpan") && spanned.getSpanStart(spans[0]) == 0 && spanned.getSpanEnd(spans[0]) == text.length()) {
				textPaint = TextTexture.getTextPaint(textSizeSingleEmoji);
				spanned = new SpannableStringBuilder();
				spanned.append(text);
				EmojiconHandler.addEmojis(BubblesApp.getContext(), spanned, textPaint.getFontMetricsInt(null));
			}
		}
				
		StaticLayout textLayout = new StaticLayout(spanned, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER,
				1, 0, false);
		int linesCount = textLayout.getLineCount();
		// The layout is redone with the two-line paint, and the line count is recomputed because
		// the new size can change the wrapping.
		if (linesCount > 1 && textSize2Lines != null && textSize2Lines != textSize) {// If 2+ lines, use the 2-lines text size
			textPaint = TextTexture.getTextPaint(textSize2Lines);
			spanned = new SpannableStringBuilder();
			spanned.append(text);
			EmojiconHandler.addEmojis(BubblesApp.getContext(), spanned, textPaint.getFontMetricsInt(null));			
			
			textLayout = new StaticLayout(spanned, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER,
					1, 0, false);
			linesCount = textLayout.getLineCount();
		}
		withEllipsisLine = maxLines > 0 && linesCount > maxLines && addEllipsisLine;
		
		// If we have to choose which text will be displayed
		int ellipsisBaselineY = 0;
		if (maxLines > 0 && linesCount > maxLines) {
			if (withEllipsisLine) {
				height = textLayout.getLineTop(maxLines + 1) + padding + paddingBottom;
				heightWithoutEllipsisLine = textLayout.getLineTop(maxLines) + padding + paddingBottom;
				ellipsisBaselineY = textLayout.getLineBaseline(maxLines);
			} 
			
			// Get the first part of the text fitting in maxLines
			CharSequence linesText = spanned.subSequence(0, textLayout.getLineVisibleEnd(maxLines - 1));
			textLayout = new StaticLayout(linesText, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER,
					1, 0, false);
			linesCount = textLayout.getLineCount();
		}

		// Set height, width
		if (!withEllipsisLine) {
			// Without an ellipsis line, both heights come from the final layout, with top and
			// bottom padding.
			height = textLayout.getHeight() + padding + paddingBottom;
			heightWithoutEllipsisLine = height;
		}
		// Padding is added on both sides of the layout width.
		width = textLayout.getWidth() + 2 * padding;

		// Create bitmap
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			// The existing bitmap is reused only when its size matches exactly.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		// Create canvas to write into
		Canvas canvas = new Canvas(bitmap);

		// Draw background
		drawBackground(canvas, textLayout);
		
		// Draw text layout
		canvas.save();
		// Only the top padding is applied vertically, so ellipsisBaselineY, which is in layout
		// coordinates, lands inside the reserved ellipsis line.
		canvas.translate(padding, padding);
		textLayout.draw(canvas);
	
		if (withEllipsisLine) {
			String ellipsis = "...";
			Rect bounds = new Rect();
			textPaint.getTextBounds(ellipsis, 0, ellipsis.length(), bounds);
			
			// bounds.left offsets the glyph's left bearing when centering "..." on the layout
			// width.
			canvas.drawText(ellipsis, (textLayout.getWidth() - bounds.width()) / 2 - bounds.left, ellipsisBaselineY, 
					textPaint);
		}
		canvas.restore();
		
		// Holds the y of the bottom of at most the first two kept lines plus the top padding; for
		// example, with 3 lines it uses getLineTop(2).
		topLinesThreshold = textLayout.getLineTop(linesCount > 2 ? 2 : linesCount) + padding;
	}
	
	/**
	 * Hook for subclasses, called before the translation, so it draws in bitmap coordinates
	 * underneath the text.
	 */
	protected void drawBackground (Canvas canvas, StaticLayout textLayout) {
		
	}
	
	/**
	 * Draws a bitmap only when none is attached and the texture isn't prepared; the base call then
	 * uploads it and releases it.
	 */
	public void prepareTexture() {
		if (!isPrepared() && bitmap == null) {
			createTextBitmap();
		}		
	
		super.prepareTexture();
	}	
}
