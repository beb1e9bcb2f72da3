/*
 * Draws a poll title with an optional subline as one prebuilt text block, centred vertically in
 * the view. PollTitleTextLayout builds the block, which is then cached. setTitle and setSubline
 * drop the cache only when their values actually change, and onDraw rebuilds it on demand for the
 * width recorded in onLayout.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollTitleTextLayout;

public class PollTitleView extends View {

	private static final Logger LOGGER = Logger.getLogger(PollTitleView.class);

	private CharSequence title;
	private CharSequence subline;
	private int pollColor;
	private Integer textColor;
	private StaticLayout textLayout;
	private int maxWidth;

	public PollTitleView(Context context) {
		super(context);
		init(context, null);
	}

	public PollTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PollTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

	}

	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
	}

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		if (!TextUtils.equals(this.title, title)) {
			this.title = title;
			this.textLayout = null;
			invalidate();
		}
	}

	public void setSubline(CharSequence subline, int pollColor) {
		if (!TextUtils.equals(this.subline, subline) || this.pollColor != pollColor) {
			this.subline = subline;
			this.pollColor = pollColor;
			this.textLayout = null;
			invalidate();
		}
	}

	private StaticLayout getTextLayout(int maxWidth) {
		// The cached layout is rebuilt when it has been cleared, or when the width differs from
		// the one it was built for, for example after the view is resized.
		if (this.textLayout == null || textLayout.getWidth() != maxWidth) {
			// The numeric argument after pollColor is 2 when a subline is set and 3 when it is
			// not.
			PollTitleTextLayout pollTitleTextLayout = new PollTitleTextLayout(title, subline, PaintUtils.TextSize.BIG, PaintUtils.TextSize.BIG_2LINES, PaintUtils.TextSize.SMALL, pollColor, subline != null ? 2 : 3, maxWidth, null);
			pollTitleTextLayout.setTextColor(textColor);
			this.textLayout = pollTitleTextLayout.createTextLayout();
		}
		return textLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Content width inside the horizontal padding. Example: left 0, right 500 and 16 px
		// padding on each side gives maxWidth = 500 - 16 - 16 = 468.
		this.maxWidth = right - getPaddingRight() - (getPaddingLeft() + left);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore keep the translate below from affecting later drawing on this canvas.
		canvas.save();

		StaticLayout titleTextLayout = getTextLayout(maxWidth);

		int textHeight = titleTextLayout.getHeight();
		// Centres the text in the canvas height. Example: canvas 200 and text 120 give y = 40,
		// which is added to the top padding.
		float y = 0.5f * (canvas.getHeight() - textHeight);
		canvas.translate(getPaddingLeft(), getPaddingTop() + y);
		titleTextLayout.draw(canvas);

		canvas.restore();
	}


}
