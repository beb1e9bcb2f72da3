/*
 * Renders a poll title, with an optional subline, into a texture through PollTitleTextLayout in
 * the poll's colour. The subline and colour setters mark the texture unprepared only when the
 * value changes, so its bitmap gets rebuilt. A subline limits the title to two lines, and clearing
 * it restores the line limit given at construction.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.StaticLayout;

import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollTitleTextLayout;

public class PollTitleTexture extends TextTexture {
  private int pollColor;
  private PaintUtils.TextSize sublineTextSize;
  private String subline;
  /**
   * Constructor line limit, restored when the subline is cleared.
   */
  private int origMaxLines;

  public PollTitleTexture( String name, String text, String subline,
                           PaintUtils.TextSize textSize1, PaintUtils.TextSize textSize2, PaintUtils.TextSize sublineTextSize,
                           int maxWidth, int maxLines, int pollColor) {
    super(name, text, textSize1, textSize2, null, maxWidth, maxLines, false, 0, 0);
    this.origMaxLines = maxLines;
    this.pollColor = pollColor;
    this.sublineTextSize = sublineTextSize;
    setSubline(subline);
  }


  public String getSubline() {
    return subline;
  }

  public void setSubline( String subline ) {
    // Compared with VobeTextUtils.equals, so setting the same subline again does not force a
    // redraw.
    if (!VobeTextUtils.equals(this.subline, subline)) {
      this.subline = subline;
      maxLines = this.subline != null ? 2 : origMaxLines;
      setIsPrepared(false);
    }
  }

  @Override
  protected void createTextBitmap() {
    PollGeometry pollGeometry = PollGeometry.getInstance();
    float dpi = pollGeometry.getDpi();

    // Padding in dp converted at dpi/160; 4 dp at 480 dpi gives 12 px.
    int padding = (int)(getPaddingDp() * dpi / 160f);
    StaticLayout layout = new PollTitleTextLayout(text, subline, textSize, textSize2Lines, sublineTextSize,
            pollColor,
            maxLines, maxWidth, getTextPaint(textSize)).createTextLayout();
    // Padding is added on both sides of the width only; the height is the layout height.
    width = layout.getWidth() + padding*2;
    height = layout.getHeight();
    // The old bitmap is reused when the size is unchanged, avoiding a new allocation each redraw.
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    Canvas canvas = new Canvas(bitmap);

    drawBackground(canvas, layout);

    canvas.save();
    // The text is drawn offset by the padding on both axes, after the background fills the
    // untranslated canvas.
    canvas.translate(padding, padding);
    layout.draw(canvas);
    canvas.restore();
  }

  public int getPollColor() {
    return pollColor;
  }

  public void setPollColor(int pollColor) {
	if (this.pollColor != pollColor) {
      this.pollColor = pollColor;
      setIsPrepared(false);
    }
  }

}
