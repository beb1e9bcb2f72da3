/*
 * Renders text labels as textures over a translucent black rounded rectangle that hugs the widest
 * line, centred in the texture width. A static helper draws a small downward triangle with the
 * same paint. getPadding and getMargin return the geometry of the last drawBackground call.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.StaticLayout;

import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class LabelTexture extends TextTexture {

  private float padding;
  private float margin;

  private static Paint bgPaint;

  /**
   * Created once and shared by every label and nose bitmap; alpha 192 makes the fill about 75%
   * opaque.
   */
  private static Paint getBgPaint() {
    if (bgPaint == null) {
      bgPaint = new Paint();
      bgPaint.setColor(Color.argb(192, 0, 0, 0));
      bgPaint.setAntiAlias(true);
      bgPaint.setStyle(Paint.Style.FILL);
    }
    return bgPaint;
  }

  public static Bitmap createLabelNoseBitmap() {
    PollGeometry pollGeometry = PollGeometry.getInstance();
    float dpi = pollGeometry.getDpi();
    // 8 dp in pixels; at 480 dpi that is 24, so the bitmap is 48 by 24.
    float bubbleNoseSize = 8 * dpi / 160f;

    int left = 0;
    int top = 0;
    int bottom = (int) bubbleNoseSize;
    int right = (int) bubbleNoseSize * 2;

    int w = right - left;
    int h = bottom - top;

    Bitmap noseBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(noseBitmap);
    Path noseShape = new Path();
    float x = left;
    float y = top;

    int sw = (int) bubbleNoseSize;
    int sh = (int) bubbleNoseSize;
    // Triangle from the top-left corner to the bottom middle and back to the top-right corner,
    // forming a nose that points down.
    noseShape.moveTo(x, y);
    noseShape.lineTo(x + sw, y + sh);
    noseShape.lineTo(x + sw * 2, y);
    noseShape.lineTo(x, y);

    canvas.drawPath(noseShape, getBgPaint());
    return noseBitmap;
  }

  public LabelTexture(String name, String text, int maxLines, boolean singleLine) {
    // Label text wraps at 35% of the poll width.
    super(name, text, PaintUtils.TextSize.NORMAL, null, null,
        (int)(PollGeometry.getInstance().getWidth() * 0.35f), maxLines, singleLine, 6f, 8f);

  }


  @Override
  protected void drawBackground(Canvas canvas, StaticLayout layout) {
    PollGeometry pollGeometry = PollGeometry.getInstance();
    float dpi = pollGeometry.getDpi();
    padding = 6 * dpi / 160f;
    float w = 0f;
    for (int i = 0; i < layout.getLineCount(); i++) {
      float lineWidth = layout.getLineWidth(i);
      if (lineWidth > w)  {
        w = lineWidth;
      }
    }
    margin = (width - w) / 2f - padding;
    if (margin < 0)
      margin = 0;
    RectF rectF = new RectF(margin, 0, width - margin, height);
    // The padding doubles as the corner radius.
    canvas.drawRoundRect(rectF, padding, padding, getBgPaint());
  }

  public float getPadding() {
    return padding;
  }

  public float getMargin() {
    return margin;
  }
}
