/*
 * Glide transformation that paints the source bitmap as a circle filling the smaller side of the
 * output. The source is scaled either by center crop or by an optional relative crop rectangle,
 * with an optional rotation and color tint. transform takes a pooled ARGB_8888 bitmap as the
 * canvas target, crop paints through a BitmapShader whose local matrix places the source, and an
 * unused pooled bitmap goes back to the pool. With the optional fields left null, the result is a
 * plain center-cropped circle.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class GlideCircleTransform extends BitmapTransformation {

    private static final Logger LOGGER = Logger.getLogger(GlideCircleTransform.class);

    /**
     * Crop rectangle as fractions of the source size, from 0 to 1. When rotate is set, crop maps
     * it in place.
     */
    private RectF cropRectRelative;
    private Integer rotate;
    private PorterDuff.Mode mode;
    private Integer colorFilter;


    public GlideCircleTransform(final Context context) {
        super(context);
    }

    @Override
    public String getId() {
        // The id includes the tint only when both colorFilter and mode are set, so tinted and
        // plain results get different cache ids.
        return colorFilter != null && mode != null ? "GlideCircleTransform(colorFilter=" + colorFilter + ",mode=" + mode + ")" : "GlideCircleTransform";
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
        final Bitmap toReuse = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        final Bitmap transformed = crop(toReuse, toTransform, outWidth, outHeight);
        // crop returns the supplied bitmap whenever the source is non-null. The two differ only
        // when the source is null and the result is null; then the pooled bitmap is returned to
        // the pool, or recycled if the pool refuses it.
        if (toReuse != null && toReuse != transformed) {
            if(!pool.put(toReuse)) {
                toReuse.recycle();
            }
        }
        return transformed;
    }

    private Bitmap crop(final Bitmap recycled, final Bitmap toCrop, final int width, final int height) {
        final Bitmap result;
        if(toCrop == null) {
            result = null;
        } else {
            final Matrix m = new Matrix();
            if(rotate != null && rotate != 0) {
                m.postRotate(rotate);
                if (cropRectRelative != null) {
                    final Matrix r = new Matrix();
                    // The relative crop rectangle is rotated by -rotate around the centre of the
                    // unit square, (0.5, 0.5).
                    r.postRotate(-rotate, 0.5f, 0.5f);
                    r.mapRect(cropRectRelative);
                }
            }
            if(cropRectRelative == null) {
                initCenterCropMatrix(toCrop, width, height, m);
            } else {
                initCropMatrix(toCrop, cropRectRelative, width, height, m);
            }
            if(recycled != null) {
                result = recycled;
            } else {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            final Canvas canvas = new Canvas(result);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            final BitmapShader shader = new BitmapShader(toCrop, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            paint.setShader(shader);

            if(colorFilter != null && mode != null) {
                paint.setColorFilter(new PorterDuffColorFilter(colorFilter, mode));
            }

            // The radius is half the smaller side minus one pixel. For a 100x80 output the circle
            // is centred at (50, 40) with radius 39.
            final int size = Math.min(width, height);
            final float r = size / 2f - 1;
            canvas.drawCircle(width / 2f, height / 2f, r, paint);
        }
        return result;
    }

    private void initCenterCropMatrix(final Bitmap toCrop, final int width, final int height, final Matrix m) {
        final float scale;
        float dx = 0;
        float dy = 0;
        // Aspect ratios are compared by cross-multiplying instead of dividing. A relatively wider
        // source is fitted to the height and centred horizontally. Example: 200x100 into 100x100
        // gives 20000 > 10000, scale 1.0 and dx = (100 - 200) * 0.5 = -50.
        if (toCrop.getWidth() * height > toCrop.getHeight() * width) {
            scale = (float) height / toCrop.getHeight();
            dx = (width - toCrop.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) width / toCrop.getWidth();
            dy = (height - toCrop.getHeight() * scale) * 0.5f;
        }
        m.setScale(scale, scale);
        // The +0.5 and int cast round the offset, truncating toward zero: -50 becomes (int) -49.5
        // = -49.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
    }

    private void initCropMatrix(final Bitmap toCrop, final RectF cropRectRelative, final int width, final int height, final Matrix m) {
        // The scales make the crop rectangle fill the output, and they differ when its aspect
        // ratio does not match. Example: source 400x200, rectangle (0.25, 0, 0.75, 1), output
        // 100x100. Then scaleX = 100 / 200 = 0.5, scaleY = 100 / 200 = 0.5, dx = -100 * 0.5 = -50
        // and dy = 0.
        final float scaleX = width / (toCrop.getWidth() * cropRectRelative.width());
        final float scaleY = height / (toCrop.getHeight() * cropRectRelative.height());
        final float dx = -(toCrop.getWidth() * cropRectRelative.left) * scaleX;
        final float dy = -(toCrop.getHeight() * cropRectRelative.top) * scaleY;
        m.setScale(scaleX, scaleY);
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
    }
}
