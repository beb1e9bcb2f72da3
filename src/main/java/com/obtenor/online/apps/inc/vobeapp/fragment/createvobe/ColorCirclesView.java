/*
 * Draws every color schema from ColorSchemaManager as a filled circle, spacing them evenly around
 * a ring centered in the view, and reports the circle a finger lifts inside to a listener. init
 * copies the schemas into an array once, at construction. onDraw and the touch handler both read
 * that array in the same order, and each recomputes the same geometry from the current size: the
 * view center, a 35 dp circle radius and a ring radius. That shared layout is what makes a tap
 * match the circle drawn under it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColorCirclesView extends View {
    private static final Logger LOGGER = Logger.getLogger(ColorCirclesView.class);
    private Paint bubblePaint;
    /**
     * Filled once in init. Index i sets a schema's angle on the ring, so drawing and hit testing
     * must both walk this same array.
     */
    private ColorSchema[] allColors;
    /**
     * Null until setListener is called; a hit is then only logged.
     */
    private Listener listener;

    public interface Listener {
        void onColorSchemaSelected(ColorSchema colorSchema);
    }

    public ColorCirclesView(Context context) {
        super(context);
        init(context);
    }

    public ColorCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorCirclesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors, so every inflation path gets the same schemas, paint and
     * touch handling.
     */
    private void init(Context context) {
        ColorSchemaManager csm = ColorSchemaManager.getInstance();

        // Only in the layout editor preview does the view load schemas itself, from the inline
        // JSON below; at run time it uses whatever the manager already holds.
        if(isInEditMode()) {
            InputStream inputStream = new ByteArrayInputStream((
                "{\n" +
                "    \"0\": { \"bubbles\": \"237,37,72\",  \"background\": \"235,35,82\" },\n" +
                "    \"1\": { \"bubbles\": \"217,43,113\",  \"background\": \"191,38,99\" },\n" +
                "    \"2\": { \"bubbles\": \"133,75,150\",  \"background\": \"144,69,229\" },\n" +
                "    \"3\": { \"bubbles\": \"75,113,250\",  \"background\": \"69,104,229\" },\n" +
                "    \"4\": { \"bubbles\": \"61,204,194\",  \"background\": \"61,197,204\" },\n" +
                "    \"5\": { \"bubbles\": \"115,124,128\",  \"background\": \"92,99,102\" },\n" +
                "    \"6\": { \"bubbles\": \"66,219,168\",  \"background\": \"61,204,156\" },\n" +
                "    \"7\": { \"bubbles\": \"161,227,30\",  \"background\": \"155,209,55\" },\n" +
                "    \"8\": { \"bubbles\": \"250,231,50\",  \"background\": \"229,215,57\" },\n" +
                "    \"9\": { \"bubbles\": \"242,148,24\",  \"background\": \"242,148,24\" },\n" +
                "    \"10\": { \"bubbles\": \"235,72,3\",  \"background\": \"204,76,2\" },\n" +
                "    \"11\": { \"bubbles\": \"242,48,41\",  \"background\": \"242,68,41\" }\n" +
                "}\n"
            ).getBytes());
            // The inner handler logs a failed load and the outer one ignores a failure of close,
            // so the stream is closed in both cases.
            try {
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    csm.loadColorSchemas(inputStream);
                } catch (IOException e) {
                    LOGGER.e("unable to load color schemas", e);
                } finally {
                    inputStream.close();
                }
            } catch(IOException e) {
                // Ignore
            }
        }

        // The array is sized by getNumberOfColors and filled in getColorNames order, so the number
        // of names must equal that count.
        allColors = new ColorSchema[csm.getNumberOfColors()];
        int i = 0;
        for(String name: csm.getColorNames()) {
            allColors[i++] = csm.getSchema(name);
        }

        // One paint is reused for every circle; onDraw only swaps its color.
        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStyle(Paint.Style.FILL);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hits are tested only on ACTION_UP, so a selection happens when the finger lifts,
                // not when it goes down.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    int w = getWidth();
                    int h = getHeight();
                    float cx = w / 2.0f;
                    float cy = h / 2.0f;
                    float cr = ViewUtils.convertDpToPixels(35, getContext());
                    // For example, w=400, h=600 and cr=70 px give rr = 200 - 70 = 130, so the
                    // outer edges of the circles touch the shorter side. Math.min(w,h)/2 is
                    // integer division, so a width of 401 also gives 200.
                    float rr = Math.min(w,h) / 2 - cr;

                    // Uses the same angle formula as onDraw, so hit area i lines up with drawn
                    // circle i. With 12 schemas, i=3 is 90 degrees, which lies straight below the
                    // center because screen y grows downward.
                    for (int i = 0; i < allColors.length; i++) {
                        // Get angle in radians
                        float angle = (float) Math.toRadians(360.0f * i / allColors.length);

                        // The position of the handle circle center based on the angle, center point, and circle radius
                        float px = cx + (float) Math.cos(angle) * rr;
                        float py = cy + (float) Math.sin(angle) * rr;

                        float dx = event.getX() - px;
                        float dy = event.getY() - py;

                        float d2 = dx * dx + dy * dy;

                        // Squared distances are compared so no square root is needed, and a point
                        // exactly on the edge is a miss. The break means the first matching circle
                        // wins.
                        if(d2 < cr * cr) {
                            LOGGER.i("touched bubble " + i);
                            if(listener != null)
                                listener.onColorSchemaSelected(allColors[i]);
                            break;
                        }
                    }

                    // True is returned for every event, including ACTION_DOWN, so the view keeps
                    // receiving the rest of the gesture up to ACTION_UP.
                    return true;
                }
                return true;
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        float cx = w / 2.0f;
        float cy = h / 2.0f;
        float cr = ViewUtils.convertDpToPixels(35, getContext());
        float rr = Math.min(w,h) / 2 - cr;

        // Circle 0 sits at angle 0, to the right of the center, and later circles follow clockwise
        // on screen.
        for(int i = 0; i < allColors.length; i++) {
            bubblePaint.setColor(allColors[i].getBubblesColorWithAlpha());

            // Get angle in radians
            float angle = (float) Math.toRadians(360.0f * i / allColors.length);

            // The position of the handle circle center based on the angle, center point, and circle radius
            float px = cx + (float) Math.cos(angle) * rr;
            float py = cy + (float) Math.sin(angle) * rr;

            // Draw circle
            canvas.drawCircle(px, py, cr, bubblePaint);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
