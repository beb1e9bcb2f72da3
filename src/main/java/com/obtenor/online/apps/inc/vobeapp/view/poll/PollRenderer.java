/*
 * Draws the poll screen with OpenGL ES 1.0 fixed-function calls as a GLSurfaceView renderer. Each
 * frame it reads up to two visible polls from SwipeState and the Cache, draws backgrounds,
 * bubbles, participant balls, the bench, titles and swipe dots, then advances the animations by
 * the real time elapsed since the previous frame. All geometry goes through one shared set of
 * direct buffers: beginShape resets the counters, putVertex and putIndex fill the buffers, and
 * endShape binds the texture, sets blending and issues the draw call, so shapes are built and
 * ended one at a time. Draw order sets stacking, with later shapes covering earlier ones. The
 * TextureManager lock is held for the whole frame, and each poll's bench-state lock is held while
 * that poll is updated, drawn or animated.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.opengl.LabelTexture;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextTexture;
import com.obtenor.online.apps.inc.vobeapp.opengl.Texture;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.FixedAspectRatioBackground;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Algorithms;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PollRenderer implements GLSurfaceView.Renderer {
	private static final Logger LOGGER = Logger.getLogger(PollRenderer.class);
	private PollActivity pollActivity;
	private int width;
	private int height;
	/**
	 * Counts exceptions caught in drawing or animation code; once it reaches maxExceptionCount,
	 * onDrawFrameImpl skips all work on later frames.
	 */
	private int exceptionCount = 0;
	/**
	 * With the value 1, the first caught exception stops all further drawing and animation; a
	 * value of zero or less removes the limit.
	 */
	private int maxExceptionCount = 1;
	/**
	 * Lets onDrawFrameImpl log process info only once, on the first frame.
	 */
	private boolean firstDrawCall = true;
	private NudgeAnimator nudgeAnimator;
	/**
	 * Whole seconds since the epoch; when the clock enters a new second, the drawTime/drawCount
	 * average is logged and both are reset.
	 */
	private long currentSecond = System.currentTimeMillis() / 1000;
	private int drawCount;
	private long drawTime;
	/**
	 * Two triangles covering a quad whose vertices are put in the order (x0,y0), (x1,y0), (x0,y1),
	 * (x1,y1): 0-1-3 is the upper-right half and 0-3-2 the lower-left half.
	 */
	private static final short[] QUAD_INDEX_ARRAY = new short[] { 0, 1, 3, 0, 3, 2 };

	/**
	 * Number of entries filled in visiblePollPids and visiblePolls this frame; the arrays hold
	 * two, so SwipeState must report at most two visible polls.
	 */
	private int nVisiblePolls;
	private final String[] visiblePollPids = new String[2];
	private final PollRecord[] visiblePolls = new PollRecord[2];
	/**
	 * Scratch holder that getUserImageTexture fills for each participant drawn; drawParticipant
	 * reads it right after that call, so its contents only hold until the next participant.
	 */
	private TextureManager.TextureWithFallback userImageWithFallback = new TextureManager.TextureWithFallback();

	/**
	 * Scratch geometry shared by every shape: two floats per vertex for position and for texture
	 * coordinate, four premultiplied floats per vertex color, and short indices; vertexCount and
	 * indexCount say how much the current shape uses.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private FloatBuffer colorBuffer;
	private ShortBuffer indexBuffer;
	private int vertexCount;
	private int indexCount;
	/**
	 * Set by the colored putVertex overload so endShape enables the per-vertex color array only
	 * for shapes that supplied colors.
	 */
	private boolean useColorBuffer;
	private ModeAnimator modeAnimator;
	/**
	 * Time of the previous frame in milliseconds; 0 means there was none, which makes the next
	 * frame skip animation instead of applying a huge time step.
	 */
	private long lastAnimationFrameTimestamp;
	/**
	 * Taken and cleared at the start of onDrawFrame, so a stored callback fires for a single
	 * frame.
	 */
	private OnDrawFrameCallback onDrawFrameCallback;
	/**
	 * Taken and cleared after a frame has been drawn, so the bitmap handed to it shows that frame.
	 */
	private CreateBitmapCallback createBitmapCallback;
	private FadingEdgesSpec fadingEdgesSpec = new FadingEdgesSpec();

	/**
	 * Hooks around one frame's drawing, both invoked while the TextureManager lock is held.
	 */
	public static interface OnDrawFrameCallback {
		public void onPreDrawFrame();

		public void onPostDrawFrame();
	}

	/**
	 * Receives the frame captured by createBitmapFromGLSurface, which is null if reading the
	 * pixels failed.
	 */
	public static interface CreateBitmapCallback {
		public void onBitmapCreated(Bitmap bitmap);
	}

	/**
	 * Initiates poll rendering.
	 */
	public PollRenderer(PollActivity pollActivity) {
		this.pollActivity = pollActivity;

		// Create animators, buffer etc.
		nudgeAnimator = new NudgeAnimator(pollActivity);
		modeAnimator = new ModeAnimator(pollActivity);
		// Each float buffer holds 16000 bytes, i.e. 4000 floats: 2000 vertices of two coordinates,
		// or 1000 vertices of four color components; the index buffer holds 4000 shorts. A shape
		// with more puts throws BufferOverflowException, which onDrawFrameImpl catches as a
		// drawing exception. The buffers are direct and in native order because the gl*Pointer
		// calls read them from native memory.
		ByteBuffer vbb = ByteBuffer.allocateDirect(16000);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();

		ByteBuffer tbb = ByteBuffer.allocateDirect(16000);
		tbb.order(ByteOrder.nativeOrder());
		textureBuffer = tbb.asFloatBuffer();

		ByteBuffer cbb = ByteBuffer.allocateDirect(16000);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();

		ByteBuffer ibb = ByteBuffer.allocateDirect(8000);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
	}

	/**
	 * Exposes the animator that supplies the mode-dependent alphas, offsets and colors used
	 * throughout drawing.
	 */
	public ModeAnimator getModeAnimator() {
		return modeAnimator;
	}

	/**
	 * Resets only the counters and the color flag; buffer positions are rewound to 0 by the
	 * previous endShape, so every shape must be ended before the next one begins, or its data
	 * would land after the old shape's.
	 */
	private void beginShape() {
		vertexCount = 0;
		indexCount = 0;
		useColorBuffer = false;
	}

	private void putVertex(float x, float y) {
		vertexBuffer.put(x);
		vertexBuffer.put(y);
		++vertexCount;
	}

	/**
	 * Texture coordinates are written in step with positions, so entry i of both buffers describes
	 * the same vertex; shapes using this overload take their color from the current glColor4f.
	 */
	private void putVertex(float x, float y, float s, float t) {
		textureBuffer.put(s);
		textureBuffer.put(t);
		vertexBuffer.put(x);
		vertexBuffer.put(y);
		++vertexCount;
	}

	/**
	 * Each color component is multiplied by alpha, giving premultiplied colors that match the
	 * GL_ONE blend endShape uses for textured shapes; for example, white (1,1,1,1) at alpha 0.4
	 * becomes (0.4,0.4,0.4,0.4).
	 */
	private void putVertex(float x, float y, float s, float t, Vec color, float alpha) {
		textureBuffer.put(s);
		textureBuffer.put(t);
		vertexBuffer.put(x);
		vertexBuffer.put(y);
		colorBuffer.put(color.get(0) * alpha);
		colorBuffer.put(color.get(1) * alpha);
		colorBuffer.put(color.get(2) * alpha);
		colorBuffer.put(color.get(3) * alpha);
		++vertexCount;
		useColorBuffer = true;
	}

	/**
	 * Appends indices unchanged, for a single quad whose vertices start at 0 in the buffer.
	 */
	public void putIndex(short[] indexArray) {
		for (int i = 0; i < indexArray.length; ++i) {
			indexBuffer.put(indexArray[i]);
			++indexCount;
		}
	}

	/**
	 * Shifts each index by vertexOffset so the same quad pattern can address vertices further
	 * along the buffer; offset 2 turns {0,1,3,0,3,2} into {2,3,5,2,5,4}.
	 */
	public void putIndex(short[] indexArray, int vertexOffset) {
		for (int i = 0; i < indexArray.length; ++i) {
			indexBuffer.put((short) (indexArray[i] + vertexOffset));
			++indexCount;
		}
	}

	/**
	 * Shortcut for ordinary 2D textures.
	 */
	private void endShape(int shape, Integer textureId) {
		endShape(shape, textureId, GL10.GL_TEXTURE_2D);
	}

	/**
	 * Draws the shape built since beginShape, then disables every state it enabled, leaving
	 * texturing and client arrays off for the next shape. Untextured shapes blend with
	 * GL_SRC_ALPHA, so their color is not premultiplied (shade layer, ripple). Textured shapes
	 * blend with GL_ONE, so their callers multiply the glColor4f or vertex color by alpha.
	 */
	private void endShape(int shape, Integer textureId, int textureTarget) {
		// Texture stuff
		if (textureId != null) {
			GLES10.glBindTexture(textureTarget, textureId);
			GLES10.glEnable(textureTarget);
			textureBuffer.position(0); // beginning of the buffer
			// Buffers to be passed to gl*Pointer() functions must be direct,
			// i.e., they must be placed on the
			// native heap where the garbage collector cannot move them.
			// Buffers with array-backed storage are not supported.
		}
		// Blending stuff
		if (textureId == null)
			GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		else
			GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		// Vertex buffer
		vertexBuffer.position(0);
		// Enable client states
		GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// The index buffer is rewound only when indices were put; shapes without indices are drawn
		// with glDrawArrays over vertexCount vertices instead.
		if (indexCount > 0) {
			indexBuffer.position(0);
		}
		if (textureId != null) {
			GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, textureBuffer);
		}
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
		// Rewinding here also makes the next colored shape overwrite from the start of the color
		// buffer.
		if (useColorBuffer) {
			colorBuffer.position(0);
			GLES10.glEnableClientState(GL10.GL_COLOR_ARRAY);
			GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, colorBuffer);
		}
		// Quads use indexed triangles; the shade layer and the ripple put no indices and draw
		// their vertices in order as a fan or a line strip.
		if (indexCount == 0) {
			GLES10.glDrawArrays(shape, 0, vertexCount);
		} else {
			GLES10.glDrawElements(shape, indexCount, GLES10.GL_UNSIGNED_SHORT, indexBuffer);
		}
		if (useColorBuffer) {
			GLES10.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		if (textureId != null) {
			GLES10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		GLES10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (textureId != null) {
			GLES10.glDisable(textureTarget);
		}
	}

	/**
	 * Draws a texture on the axis-aligned square of half-side r centered at (x, y); bubble and
	 * participant sprites pass their radius as r.
	 */
	private void drawSquareTexture(float x, float y, float r, Texture texture, Vec color, float alpha, FadingEdgesSpec fadingEdgesSpec) {
		drawTexture(x - r, y - r, x + r, y + r, texture, color, alpha, fadingEdgesSpec);
	}

	/**
	 * Maps the whole texture onto the rectangle (x0,y0)-(x1,y1) in surface pixels, with y growing
	 * downward. With a FadingEdgesSpec that does not contain both edges in its middle band, the
	 * quad is clipped to the spec's outer bounds and split into strips whose edge rows carry
	 * reduced alpha. Otherwise one quad is drawn with a uniform premultiplied glColor4f.
	 */
	private void drawTexture(float x0, float y0, float x1, float y1, Texture texture, Vec color, float alpha, FadingEdgesSpec fadingEdgesSpec) {
		if (fadingEdgesSpec != null && (!fadingEdgesSpec.between(y0, 1) || !fadingEdgesSpec.between(y1, 1))) { // check that
			// fading required
			float t0 = 0;
			float t1 = 1;
			// A quad lying entirely above the first boundary or below the last one has nothing
			// visible to draw.
			if (y1 <= fadingEdgesSpec.getY(0) || y0 >= fadingEdgesSpec.getY(3)) {
				return;
			}
			// Clipping moves the top edge down and advances the texture coordinate in proportion;
			// for example, y0=0, y1=100 and a first boundary at 20 give t0=0.2 and y0=20.
			if (y0 < fadingEdgesSpec.getY(0)) {
				// Calculate texture coordinate for point y=fadingEdgesSpec.getY(0)
				t0 = (fadingEdgesSpec.getY(0) - y0) / (y1 - y0);
				y0 = fadingEdgesSpec.getY(0);
			}
			// Uses the already clipped y0 and t0, so with y0=20, t0=0.2, y1=100 and a last
			// boundary at 80, the result is t1 = 0.2 + 60/80*0.8 = 0.8 and y1 = 80.
			if (y1 > fadingEdgesSpec.getY(3)) {
				// Calculate texture coordinate for point y=fadingEdgesSpec.getY(3)
				t1 = t0 + (fadingEdgesSpec.getY(3) - y0) / (y1 - y0) * (t1 - t0);
				y1 = fadingEdgesSpec.getY(3);
			}
			beginShape();
			int i, j;
			int indexCount = 0;
			// Finds the band that holds the top edge and emits its row of two vertices, with alpha
			// scaled by getFraction for that band.
			for (i = 0; i <= 2; ++i) {
				if (fadingEdgesSpec.between(y0, i)) {
					float fraction = fadingEdgesSpec.getFraction(y0, i);
					putVertex(x0, y0, 0, t0, color, alpha * fraction);
					putVertex(x1, y0, 1, t0, color, alpha * fraction);
					break;
				}
			}
			// For each boundary between the top edge's band and the bottom edge's band, adds a
			// full-alpha row and a quad joining it to the previous row, then closes with the
			// bottom row and one last quad.
			for (j = i; j <= 2; ++j) {
				if (fadingEdgesSpec.between(y1, j)) {
					for (int k = i + 1; k <= j; ++k) {
						t0 = t0 + (fadingEdgesSpec.getY(k) - y0) / (y1 - y0) * (t1 - t0);
						y0 = fadingEdgesSpec.getY(k);
						putVertex(x0, y0, 0, t0, color, alpha);
						putVertex(x1, y0, 1, t0, color, alpha);
						putIndex(QUAD_INDEX_ARRAY, indexCount);
						indexCount += 2;
					}
					float fraction = fadingEdgesSpec.getFraction(y1, j);
					putVertex(x0, y1, 0, t1, color, alpha * fraction);
					putVertex(x1, y1, 1, t1, color, alpha * fraction);
					putIndex(QUAD_INDEX_ARRAY, indexCount);
					break;
				}
			}
			endShape(GL10.GL_TRIANGLES, texture.getTextureId());
		} else {
			// Uniform color premultiplied by alpha, matching the GL_ONE source factor used for
			// textured shapes.
			GLES10.glColor4f(color.get(0) * alpha, color.get(1) * alpha, color.get(2) * alpha, color.get(3) * alpha);
			beginShape();
			putVertex(x0, y0, 0, 0);
			putVertex(x1, y0, 1, 0);
			putVertex(x0, y1, 0, 1);
			putVertex(x1, y1, 1, 1);
			putIndex(QUAD_INDEX_ARRAY);
			endShape(GL10.GL_TRIANGLES, texture.getTextureId());
		}
	}

	@Override
	public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, EGLConfig config) {
		// Runs when the GL context is created or recreated; textures from an earlier context are
		// gone, so all are released and the static ones are loaded and prepared again.
		LOGGER.i("AndroidRenderer.onSurfaceCreated()");
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		String version = gl.glGetString(GL10.GL_VERSION);
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		int[] buf = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, buf, 0);
		int maxTextureSize = buf[0];
		boolean npotTexturesEnabled = extensions.contains("texture_npot") || version.contains("2."); // GL 2.0 or above should have
																									// support for npot textures
		LOGGER.i("GL_VERSION: " + version);
		LOGGER.i("GL_RENDERER: " + renderer);
		LOGGER.i("GL_EXTENSIONS: " + extensions);
		// The reported maximum texture size and NPOT support are handed to TextureManager before
		// any texture is prepared.
		TextureManager textureManager = TextureManager.getInstance();
		textureManager.setTextureCapabilities(maxTextureSize, npotTexturesEnabled);
		textureManager.releaseAllTextures();
		textureManager.preloadTexturesFromStaticResources(BubblesApp.getContext().getResources());
		textureManager.preparePreloadedTextures();
		SwipeState.getInstance().updateRequiredBgImages(BubblesApp.getContext());
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		LOGGER.i("onSurfaceChanged(): width=" + width + ", height=" + height);
		// Width and height drive the viewport, the orthographic projection, the swipe alpha
		// fractions and several layout positions below.
		this.width = width;
		this.height = height;
		// Zeroing the timestamp makes the next frame skip animation, so the time spent around the
		// resize doesn't become one big animation step.
		lastAnimationFrameTimestamp = 0;
		// Prepare generated textures, if any exist.
		TextureManager.getInstance().preparePreloadedTextures();
		// The circle points later read by drawRipple are cached from half the new surface width.
		Algorithms.cacheUnitCirclePoints(width / 2);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The lock spans the whole frame, including both callbacks, and the finally block releases
		// it even if something escapes the drawing code.
		TextureManager.getInstance().lock();
		try {
			// The field is read and cleared before drawing, so a callback stored while this frame
			// draws runs on the next frame.
			OnDrawFrameCallback callback = this.onDrawFrameCallback;
			this.onDrawFrameCallback = null;
			if (callback != null) {
				callback.onPreDrawFrame();
			}
			onDrawFrameImpl(gl);
			if (callback != null) {
				callback.onPostDrawFrame();
			}
		} finally {
			TextureManager.getInstance().unlock();
		}
	}

	private void onDrawFrameImpl(GL10 gl) {
		if (firstDrawCall) {
			LOGGER.i("first call of onDrawFrame(), " + Logger.getProcessInfo());
			firstDrawCall = false;
		}
		// Once exceptionCount reaches maxExceptionCount, the frame does nothing at all: no clear,
		// no drawing, no animation and no capture.
		if (maxExceptionCount <= 0 || exceptionCount < maxExceptionCount) {
			// Get visible polls
			SwipeState swipeState = SwipeState.getInstance();
			// Fills the pid array and looks each pid up in the Cache; slots beyond nVisiblePolls
			// keep older records but no loop reads them.
			nVisiblePolls = swipeState.getVisiblePolls(visiblePollPids);
			for (int i = 0; i < nVisiblePolls; ++i) {
				visiblePolls[i] = Cache.getInstance().getPoll(visiblePollPids[i]);
			}
			long start = System.currentTimeMillis();
			// Setup view
			try {
				// Blending stays on for the whole frame, and endShape only switches the blend
				// function. The projection set below puts pixel (0,0) at the top-left corner with
				// y growing downward, so every coordinate in this class is in surface pixels.
				GLES10.glEnable(GL10.GL_BLEND);
				GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // clear to
																// background
																// color
				GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT); // clear to background
															// color
				GLES10.glViewport(0, 0, width, height);

				// Select the projection matrix
				GLES10.glMatrixMode(GL10.GL_PROJECTION);

				// Reset the projection matrix
				GLES10.glLoadIdentity();

				// Define an orthographic projection which corresponds directly
				// to the screen resolution.
				GLU.gluOrtho2D(gl, 0, width, height, 0);

				// Select texture matrix
				GLES10.glMatrixMode(GL10.GL_TEXTURE);

				// Reset the texture matrix
				GLES10.glLoadIdentity();

				// Draw (and animate) polls
				drawVisiblePolls();
				// Draw swipe dots
				if (pollActivity != null && pollActivity.showSwipeDots()) {
					drawSwipeDots();
				}
				// Handle up to three queued texture tasks per frame
				for (int i = 0; i < 3; ++i) {
					// At most three queued texture tasks run per frame, which bounds the texture
					// work added to one frame; an empty queue ends the loop early.
					TextureManager.TextureTask task = TextureManager.getInstance().handleNextTextureTaskFromQueue();
					if (task == null)
						break;
				}
				TextureManager.getInstance().releaseUnusedBackgroundTextures();
			} catch (RuntimeException e) {
				LOGGER.e("Exception in drawing code", e);
				exceptionCount++;
			}
			// Collect diagnostics
			long currentTime = System.currentTimeMillis();
			// Only the drawing phase is timed; animation and bitmap capture are not included.
			drawTime += (currentTime - start);
			drawCount++;
			// Animate
			if (lastAnimationFrameTimestamp != 0) {
				// Elapsed time in seconds; for example, 16 ms between frames gives 0.016.
				float timeDelta = 0.001f * (currentTime - lastAnimationFrameTimestamp);
				try {
					animateVisiblePolls(timeDelta);
				} catch (Exception e) {
					LOGGER.e("Exception in animation code", e);
					exceptionCount++;
				}
			}
			// Updated even when animation was skipped, so the frame after a resize starts a fresh
			// chain of deltas.
			lastAnimationFrameTimestamp = currentTime;
			// Show diagnostics
			long newCurrentSecond = System.currentTimeMillis() / 1000;
			// Logged once per new second; drawCount is at least 1 here because it was incremented
			// just above and is reset only inside this block.
			if (newCurrentSecond > currentSecond) {
				if (Constants.LOG_OPENGL_DRAW_PERFORMANCE) {
					LOGGER.i("draw time: " + ((double) drawTime / drawCount));
				}
				currentSecond = newCurrentSecond;
				drawCount = 0;
				drawTime = 0;
			}
			if (createBitmapCallback != null) {
				CreateBitmapCallback callback = this.createBitmapCallback;
				this.createBitmapCallback = null;
				// Captured after all drawing is done and before the view swaps buffers, so the
				// bitmap matches the frame just drawn.
				callback.onBitmapCreated(createBitmapFromGLSurface(0, 0, width, height, gl));
			}
		}
	}

	/**
	 * Lays out the visible polls side by side according to the swipe offset and cross-fades them,
	 * after drawing the backgrounds chosen by modeAnimator.
	 */
	private void drawVisiblePolls() {
		SwipeState swipeState = SwipeState.getInstance();
		float xOffset = swipeState.getFirstVisiblePollXOffset();
		// alpha is 0 when xOffset=-width, and 1 when xOffset=0
		float alpha = 1.0f + xOffset / width;
		// With width 1000 and xOffset -250, the first poll gets alpha 0.75; the loop then draws
		// the second poll at xOffset 750 with alpha 0.25, so the two cross-fade as the swipe
		// progresses.
		modeAnimator.updateState(nVisiblePolls, visiblePolls, alpha);
		// Backgrounds are drawn first, under every poll, with the count, images and colors all
		// taken from modeAnimator.
		for (int i = 0; i < modeAnimator.getNBackgroundsToDraw(); ++i) {
			drawBackground(modeAnimator.getBackgroundsToDraw()[i], modeAnimator.getBackgroundColors()[i]);
		}
		// When the mode animation has faded the polls out completely, only the backgrounds are
		// drawn.
		if (!modeAnimator.arePollsCompletelyFadedOut()) {
			for (int pollIndex = 0; pollIndex < nVisiblePolls; ++pollIndex) {
				PollRecord poll = visiblePolls[pollIndex];
				Vec bubblesColor = modeAnimator.getBubbleColors()[pollIndex];
				initOrUpdateAndDrawPoll(poll, bubblesColor, xOffset, alpha);
				// Each following poll sits one surface width to the right and takes the
				// complementary alpha.
				xOffset += width;
				alpha = 1.0f - alpha;
			}
		}
	}

	/**
	 * Advances the mode, swipe, nudge and per-poll animations by timeDelta seconds; per-poll
	 * animation runs under the same bench-state lock that initOrUpdateAndDrawPoll takes.
	 */
	private void animateVisiblePolls(float timeDelta) {
		modeAnimator.animate(timeDelta);
		SwipeState.getInstance().animateSwipeFinalization(pollActivity, timeDelta);
		if (!modeAnimator.arePollsCompletelyFadedOut()) {
			// Nudge and poll animations are frozen while the polls are faded out, but texture
			// fade-ins below keep advancing.
			nudgeAnimator.animateNudge(timeDelta);
			for (int pollIndex = 0; pollIndex < nVisiblePolls; ++pollIndex) {
				PollState pollState = visiblePolls[pollIndex].getState();
				pollState.getBenchState().lock();
				try {
					pollState.getStateAnimator().animate(timeDelta, nudgeAnimator.getCurrentNudge());
				} finally {
					pollState.getBenchState().unlock();
				}
			}
		}
		TextureManager.getInstance().animateTextureFadeIn(timeDelta);
	}

	/**
	 * Creates the poll's state the first time the poll is seen, then refreshes it for the
	 * activity's current mode and draws it, all under the poll's bench-state lock.
	 */
	private void initOrUpdateAndDrawPoll(PollRecord poll, Vec bubblesColor, float xOffset, float alpha) {
		PollState pollState = poll.getState();
		if (poll.getState() == null) {
			StateInitializer stateInitializer = new StateInitializer(poll.getPid());
			pollState = stateInitializer.createPollState(poll);
		}
		pollState.getBenchState().lock();
		try {
			// Update spring parameters etc. according to the current state
			pollState.getStateInitializer().initOrUpdatePollState(pollActivity.getMode());
			drawPoll(poll, bubblesColor, xOffset, alpha);
		} finally {
			pollState.getBenchState().unlock();
		}

	}

	/**
	 * Draws one poll shifted right by xOffset; the call order sets stacking: ripple, bubbles and
	 * balls, bench, dragged participant, shade layer, and finally the title above the shade.
	 */
	private void drawPoll(PollRecord poll, Vec bubblesColor, float xOffset, float alpha) {
		// Translate x-wise
		PollState pollState = poll.getState();
		GLES10.glMatrixMode(GL10.GL_MODELVIEW);
		GLES10.glPushMatrix();
		// Pushed so the translation applies only to this poll; the pop at the end of the method
		// removes it.
		GLES10.glTranslatef(xOffset, 0, 0);
		// Draw ripple
		if (pollState.getRippleState() != null) {
			drawRipple(pollState.getRippleState(), bubblesColor, alpha);
		}
		// Draw bubbles and participants
		drawBubblesAndVoters(poll, bubblesColor, alpha);
		// Draw bench
		drawBench(poll, alpha);
		// Draw detached participant
		ParticipantBallRef detachedParticipant = pollState.getDetachedParticipant();
		if (detachedParticipant != null) {
			// The dragged participant is drawn after the bench so that it stays above the bench
			// balls.
			drawParticipant(detachedParticipant.getRecord(), alpha, detachedParticipant.getState());
		}
		// Draw shade layer
		float shadeFactor = modeAnimator.getCurrentShadeFactor();
		// The shade covers everything drawn so far in this poll but not the title, whose alpha is
		// scaled separately below.
		if (shadeFactor > 0) {
			drawShadeLayer(shadeFactor);
		}
		// Draw poll title
		alpha = alpha * modeAnimator.getCurrentPollTitleAlpha();
		String pollTitle = VobeTextUtils.getPollTitleWithFallback(pollActivity.getResources(), poll);
		String pollSubline = VobeTextUtils.getPollSubline(pollActivity.getResources(), poll);
		int bubbleColor = ColorSchemaManager.getInstance().getSchema(poll).getBubblesColor();
		drawPollTitle(TextureManager.getPollTitleTextureName(poll.getPid()), pollTitle, pollSubline, bubbleColor, alpha);
		// Go back
		GLES10.glMatrixMode(GL10.GL_MODELVIEW);
		GLES10.glPopMatrix();
	}

	/**
	 * Draws bubbles, participant balls, bubble titles and name labels, shifted vertically by the
	 * mode animator. It also updates which participant is highlighted and moves each ball's alpha
	 * toward its highlight target.
	 */
	private void drawBubblesAndVoters(PollRecord poll, Vec bubblesColor, float alpha) {
		PollState pollState = poll.getState();
		float yOffset = modeAnimator.getCurrentYOffset();
		GLES10.glMatrixMode(GL10.GL_MODELVIEW);
		GLES10.glPushMatrix();
		// Every bubble, ball and label of the poll is shifted down by the mode animator's y
		// offset.
		GLES10.glTranslatef(0, yOffset, 0);
		// Draw bubble ellipses (except for new bubble, which is drawn last)
		float bubblesAlpha = alpha * modeAnimator.getCurrentBubblesAlpha() * 0.7f;
		// Bubble fills use 70% of the combined alpha.
		List<BubbleRecord> bubblesList = pollState.getBubblesList();
		drawBubbles(bubblesList, bubblesColor, bubblesAlpha);
		// Draw new bubble, if any
		BubbleState newBubbleState = poll.getState().getNewBubble();
		if (newBubbleState != null) {
			// The new bubble always uses alpha 0.7, independent of the swipe position and the mode
			// alpha.
			drawNewBubble(newBubbleState, bubblesColor, 0.7f);
		}

		// Balls use the full combined alpha, without the 70% reduction.
		bubblesAlpha = alpha * modeAnimator.getCurrentBubblesAlpha();
		// Find the current user and the focused participant
		ParticipantRecord currentUserParticipant = null;
		ParticipantRecord focusedParticipant = null;
		// The current user is matched by uid against Settings; among the other participants, the
		// last one with any focused state becomes focusedParticipant.
		for (ParticipantRecord participant : pollState.getParticipantsList()) {
			if (Settings.getInstance().getUid().equals(participant.getUid())) {
				currentUserParticipant = participant;
			} else {
				for (ParticipantState pstate : participant.getStates()) {
					if (pstate.isFocused()) {
						focusedParticipant = participant;
					}
				}
			}
		}
		// Picks the highlighted participant in priority order: the detached (dragged) one, else
		// the focused one, else none; highlightChanged is set only when this choice differs from
		// the stored one.
		boolean highlightChanged = false;
		if (pollState.getDetachedParticipant() != null
				&& pollState.getDetachedParticipant().getRecord() != pollState.getHighlightedParticipant()) {
			pollState.setHighlightedParticipant(pollState.getDetachedParticipant().getRecord());
			highlightChanged = true;
		} else if (pollState.getDetachedParticipant() == null && focusedParticipant != null
				&& pollState.getHighlightedParticipant() != focusedParticipant) {
			pollState.setHighlightedParticipant(focusedParticipant);
			highlightChanged = true;
		} else if (pollState.getDetachedParticipant() == null && focusedParticipant == null && pollState.getHighlightedParticipant() != null) {
			pollState.setHighlightedParticipant(null);
			highlightChanged = true;
		}
		// Alpha transitions last 200 ms; delta is the elapsed fraction since the highlight
		// timestamp, clamped to 1, so 50 ms elapsed gives 0.25.
		float fadingTime = 200;
		float delta = Math.min(System.currentTimeMillis() - pollState.getHighlightedParticipantTimestamp(), fadingTime) / fadingTime;
		ParticipantRecord highlightedParticipant = pollState.getHighlightedParticipant();
		for (ParticipantRecord participant : pollState.getParticipantsList()) {
			for (ParticipantState participantState : participant.getStates()) {
				// On a change, each state records its current alpha as the start value;
				// non-highlighted participants head to 0.5, while the highlighted one, or everyone
				// when nobody is highlighted, heads to 1.
				if (highlightChanged) {
					if (highlightedParticipant != null && highlightedParticipant != participant) {
						participantState.setSrcAlpha(participantState.getAlpha());
						participantState.setDstAlpha(0.5f);
					} else {
						participantState.setSrcAlpha(participantState.getAlpha());
						participantState.setDstAlpha(1);
					}
				}
				// Both branches compute src + (dst - src) * delta; for example, src 1, dst 0.5 and
				// delta 0.25 give 0.875.
				if (participantState.getAlpha() != participantState.getDstAlpha()) {
					if (participantState.getDstAlpha() < participantState.getSrcAlpha()) {
						participantState.setAlpha(participantState.getSrcAlpha()
								- (participantState.getSrcAlpha() - participantState.getDstAlpha()) * delta);
					} else {
						participantState.setAlpha(participantState.getSrcAlpha()
								+ (participantState.getDstAlpha() - participantState.getSrcAlpha()) * delta);
					}
				}
			}
		}
		// Draw all participant balls except the current user's
		for (ParticipantRecord participant : pollState.getParticipantsList()) {
			// Only states that hold a vote are drawn here; the current user is skipped and drawn
			// afterward.
			if (participant != currentUserParticipant) {
				for (ParticipantState participantState : participant.getStates()) {
					if (participantState.getVote() != null) {
						drawParticipant(participant, participantState.getAlpha() * bubblesAlpha, participantState);
					}
				}
			}
		}
		// Finally draw the current user (so that it has the top-most
		// rendering level)
		if (currentUserParticipant != null) {
			// The user's own balls go last so they sit on top, except a detached one, which
			// drawPoll draws later.
			for (ParticipantState participantState : currentUserParticipant.getStates()) {
				if (participantState.getVote() != null && !participantState.isDetached()) {
					drawParticipant(currentUserParticipant, participantState.getAlpha() * bubblesAlpha, participantState);
				}
			}
		}

		bubblesAlpha = alpha * modeAnimator.getCurrentBubblesAlpha();
		// Draw bubble labels on top of others
		for (BubbleRecord bubble : bubblesList) {
			drawBubbleTitle(TextureManager.getBubbleTitleTextureName(bubble.getPid(), bubble.getBid()), bubble.getState(),
					bubble.getTitle(), bubblesAlpha);
		}
		// Draw new bubble title (so that it has higher level)
		if (newBubbleState != null) {
			// The new bubble's title ignores the poll alpha and is drawn fully opaque.
			drawBubbleTitle("newBubble", newBubbleState, poll.getState().getNewBubbleTitle(), 1.0f);
		}
		// Draw participant name label on top of everything else.
		// (Thus no explicit rendering level declarations are needed for
		// participant rendering; the order how things are drawn defines the
		// rendering level)
		for (ParticipantRecord participant : pollState.getParticipantsList()) {
			for (ParticipantState participantState : participant.getStates()) {
				if (participantState.isFocused()) {
					// Name labels fade with the poll title rather than with the bubbles.
					drawParticipantNameLabel(participant, modeAnimator.getCurrentPollTitleAlpha() * alpha, participantState);
				}
			}
		}
		// pop matrix
		GLES10.glMatrixMode(GL10.GL_MODELVIEW);
		GLES10.glPopMatrix();
	}

	/**
	 * Draws the bench balls with an alpha that depends on each participant's status, then at most
	 * one bench icon, chosen by FeatureConfig and the bench state.
	 */
	private void drawBench(PollRecord poll, float alpha) {
		// Get participants on bench
		PollState pollState = poll.getState();
		List<ParticipantRecord> benchParticipants = pollState.getBenchState().getParticipantsOnBench();
		ParticipantRecord currentUserParticipant = null;
		for (ParticipantRecord participant : benchParticipants) {
			// The current user is held back and drawn after the loop, so it ends up above the
			// other bench balls.
			if (participant.getState().isCurrentUser()) {
				currentUserParticipant = participant;
				continue;
			}
			boolean participantHasVisited = participant.getFirstvisit() != null;
			float pAlpha = 0;
			// Participants who left, or who never visited, are drawn at half opacity and visited
			// ones at full; all are then scaled by the bench alpha and the poll's swipe alpha.
			if (participant.hasLeft()) {
				pAlpha = 0.5f;
			}
			else if (participantHasVisited) {
				pAlpha = 1.0f;
			} else {
				pAlpha = 0.5f;
			}
			pAlpha *= (modeAnimator.getCurrentBenchAlpha() * alpha);
			drawParticipant(participant, pAlpha, participant.getState());
		}
		// Draw current user last if the user ball is not being dragged
		if (currentUserParticipant != null && !currentUserParticipant.getState().isDetached()) {
			float pAlpha = alpha * modeAnimator.getCurrentBenchAlpha();
			drawParticipant(currentUserParticipant, pAlpha, currentUserParticipant.getState());
		}
		BenchState benchState = pollState.getBenchState();
		// Without the participant-list icon feature, the collapsed-count icon takes precedence.
		// The invite icon appears only outside the tutorial, when the participant count does not
		// exceed getLastBenchPosition() and inviting is not locked.
		if (!FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH) {
			if (benchState.isCollapsedParticipantsIconShown()) {
				drawIconForCollapsedParticipants(poll.getPid(), benchState, alpha);
			} else if (!(pollActivity instanceof PollTutorialActivity) && pollState.getParticipantsList().size() <= benchState.getLastBenchPosition() 
					&& !PollUtils.isInviteLocked(poll)) {
				drawIconForInviteUsers(benchState, alpha);
			}
		}
		if (FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH && pollActivity.showParticipantListIcon()) {
			drawIconForParticipantList(poll.getPid(), pollState.getParticipantsList().size(), alpha, benchState);
		}
	}

	/**
	 * Covers the surface with black at alpha shadeFactor; the shape is untextured, so endShape
	 * blends with GL_SRC_ALPHA and the color is not premultiplied.
	 */
	private void drawShadeLayer(float shadeFactor) {
		GLES10.glColor4f(0, 0, 0, shadeFactor);
		beginShape();
		putVertex(0, 0);
		putVertex(width, 0);
		putVertex(width, height);
		putVertex(0, height);
		endShape(GL10.GL_TRIANGLE_FAN, null);
	}

	/**
	 * Draws a background image across the whole surface, tinted by color and faded in through the
	 * texture's own fade-in alpha.
	 */
	private void drawBackground(String bgimage, Vec color) {
		if (bgimage == null) {
			return;
		}
		// Nothing is drawn while the name or the texture is missing, which leaves the cleared
		// background visible.
		Texture texture = TextureManager.getInstance().getBackgroundTexture(pollActivity, bgimage);
		if (texture == null) {
			return;
		}
		float alpha = texture.getFadeInAlpha(true);
		GLES10.glColor4f(color.get(0) * alpha, color.get(1) * alpha, color.get(2) * alpha, color.get(3) * alpha);
		float x0 = 0;
		float y0 = 0;
		float x1 = width;
		float y1 = height;
		// The vertical range of the image is chosen through texture coordinates; with width 1080,
		// scaledHeight 2400, offset 240 and height 1920, t0 = 0.1 and t1 = 0.1 + 1920/2400 = 0.9.
		int scaledHeight = FixedAspectRatioBackground.getScaledBitmapHeight(width, texture.getWidth(), texture.getHeight());
		float bgImageYOffset = FixedAspectRatioBackground.getBackgroundImageYOffset(scaledHeight);
		float t0 = bgImageYOffset / scaledHeight;
		float t1 = t0 + (y1 - y0) / scaledHeight;
		beginShape();
		putVertex(x0, y0, 0, t0);
		putVertex(x1, y0, 1, t0);
		putVertex(x0, y1, 0, t1);
		putVertex(x1, y1, 1, t1);
		putIndex(QUAD_INDEX_ARRAY);
		endShape(GL10.GL_TRIANGLES, texture.getTextureId());
	}

	/**
	 * Draws each bubble as an optional image, then a colored layer, then an optional ring marking
	 * a decided bubble.
	 */
	private void drawBubbles(List<BubbleRecord> bubbles, Vec bubblesColor, float alpha) {
		Texture colorTexture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("bubble"));
		Texture ringTexture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("bubbleRing"));
		float bubbleAlpha;
		// Draw bubble ellipses (except for new bubble, which is drawn last)
		for (BubbleRecord bubble : bubbles) {
			BubbleState state = bubble.getState();
			bubbleAlpha = alpha;
			float r = state.getCurrentRadius();
			// Bubbles smaller than one pixel are skipped entirely.
			if (r < 1)
				continue;
			float x = state.getPos().x;
			float y = state.getPos().y;
			TextureManager texManager = TextureManager.getInstance();
			Texture imageTexture = texManager.getBubbleImageTexture(pollActivity, bubble);
			// In IMAGE_ZOOM focus the image is fully opaque, the color layer and ring are hidden,
			// and the bubble's voter balls get target radius 0.
			boolean imageFocused = (bubble.getState().isFocused() && bubble.getState().getFocusType() == BubbleFocusType.IMAGE_ZOOM);
			// Draw image with transparency controlled by textureManager
			if (imageTexture != null && imageTexture.isPrepared()) {
				float imageAlpha = imageFocused ? 1 : alpha * imageTexture.getFadeInAlpha(true);
				drawSquareTexture(x, y, r, imageTexture, ColorUtils.WHITE, imageAlpha, null);
				// Otherwise the color layer over a prepared image drops to half alpha so the image
				// shows through.
				bubbleAlpha = imageFocused ? 0 : bubbleAlpha / 2;
				if (imageFocused && bubble.getState().getVoters() != null) {
					for (ParticipantBallRef ref : bubble.getState().getVoters()) {
						ref.getState().setTargetRadius(0);
					}
				}
			}
			// Draw transparent color layer
			drawSquareTexture(x, y, r, colorTexture, bubblesColor, bubbleAlpha, null);
			// The white ring marks decided bubbles at full alpha, except in BUBBLE_ZOOM mode or
			// while the image is zoomed.
			if (state.isDecided() && !imageFocused && pollActivity.getMode() != PollActivity.Mode.BUBBLE_ZOOM) {
				drawSquareTexture(x, y, r, ringTexture, ColorUtils.WHITE, 1, null);
			}
		}
	}

	/**
	 * Draws the bubble being created with the plain color texture only, and skips it while its
	 * radius is below one pixel.
	 */
	private void drawNewBubble(BubbleState state, Vec bubblesColor, float alpha) {
		float r = state.getCurrentRadius();
		if (r < 1)
			return;
		float x = state.getPos().x;
		float y = state.getPos().y;
		TextureManager texManager = TextureManager.getInstance();
		Texture colorTexture = texManager.getTexture(TextureManager.getStaticResourceTextureName("bubble"));
		drawSquareTexture(x, y, r, colorTexture, bubblesColor, alpha, null);
	}

	/**
	 * Draws a circle icon at the bench's collapsed-icon position, with a counter of collapsed
	 * participants centered on it.
	 */
	private void drawIconForCollapsedParticipants(String pid, BenchState benchState, float alpha) {
		alpha = alpha * modeAnimator.getCurrentBenchAlpha();
		Vec2 collapsedIconPosition = benchState.getCollapsedIconPosition();
		float x = collapsedIconPosition.x;
		float y = collapsedIconPosition.y;
		TextureManager texManager = TextureManager.getInstance();
		Texture circleTexture = texManager.getTexture(TextureManager.getStaticResourceTextureName("ic_circle"));
		if (circleTexture != null) {
			float r = StateInitializer.getParticipantRadius(false);
			drawSquareTexture(x, y, r, circleTexture, ColorUtils.WHITE, alpha, null);
		}
		String counterTextureName = TextureManager.getCollapsedCounterTextureName(pid);
		// The counter texture is built from "+" and getNCollapsed() and cached under a per-poll
		// name.
		Texture counterTexture = texManager.getCounterTextureWithCaching(counterTextureName, "+", benchState.getNCollapsed());
		if (counterTexture != null) {
			// Half of the texture's pixel size, so the text is centered on the icon at its native
			// resolution.
			float r0 = 0.5f * counterTexture.getWidth();
			float r1 = 0.5f * counterTexture.getHeight();
			drawTexture(x - r0, y - r1, x + r0, y + r1, counterTexture, ColorUtils.WHITE, alpha, null);
		}
	}

	/**
	 * Draws the participant-list icon in the next free bench slot, with the participant count
	 * placed near its upper right.
	 */
	private void drawIconForParticipantList(String pid, int counter, float alpha, BenchState benchState) {
		alpha = alpha * modeAnimator.getCurrentBenchAlpha();
		Vec2 position = new Vec2();
		// The icon takes the slot after the last bench participant, capped at
		// getLastBenchPosition()+1; for example, 3 bench participants and last position 5 give
		// slot 3.
		benchState.getBenchPositionWithoutCollapsing(Math.min(benchState.getParticipantsOnBench().size(), benchState.getLastBenchPosition() + 1), position);
		float x = position.x;
		float y = position.y;
		TextureManager texManager = TextureManager.getInstance();
		Texture circleTexture = texManager.getTexture(TextureManager.getStaticResourceTextureName("ic_participant_list"));
		if (circleTexture != null) {
			float r = StateInitializer.getParticipantRadius(false);
			drawSquareTexture(x, y, r, circleTexture, ColorUtils.WHITE, alpha, null);
		}
		String counterTextureName = TextureManager.getCollapsedCounterTextureName(pid);
		Texture counterTexture = texManager.getCounterTextureWithCaching(counterTextureName, null, counter);
		if (counterTexture != null) {
			float r0 = 0.5f * counterTexture.getWidth();
			float r1 = 0.5f * counterTexture.getHeight();
			float scale = PollGeometry.getInstance().getDpi();
			// The count is moved 6 dp right and 5 dp up from the icon's center, converted with the
			// dpi from PollGeometry.
			x = x + ViewUtils.convertDpToPixels(6, scale);
			y = y - ViewUtils.convertDpToPixels(5, scale);
			drawTexture(x - r0, y - r1, x + r0, y + r1, counterTexture, ColorUtils.WHITE, alpha, null);
		}
	}

	/**
	 * Draws the invite icon in the next free bench slot, with an alpha computed by the bench
	 * state.
	 */
	private void drawIconForInviteUsers(BenchState benchState, float alpha) {
		alpha = alpha * modeAnimator.getCurrentBenchAlpha();
		Vec2 position = new Vec2();
		benchState.getBenchPositionWithoutCollapsing(Math.min(benchState.getParticipantsOnBench().size(), benchState.getLastBenchPosition() + 1), position);
		float x = position.x;
		float y = position.y;
		TextureManager texManager = TextureManager.getInstance();
		// Seconds since the last animation frame, passed to getInviteFadeAlpha together with the
		// current mode.
		float timeDelta = 0.001f * (System.currentTimeMillis() - lastAnimationFrameTimestamp);
		Texture circleTexture = texManager.getTexture(TextureManager.getStaticResourceTextureName("ic_invite"));
		if (circleTexture != null) {
			float r = StateInitializer.getParticipantRadius(false);
			alpha = benchState.getInviteFadeAlpha(timeDelta, alpha, pollActivity.getMode());
			drawSquareTexture(x, y, r, circleTexture, ColorUtils.WHITE, alpha, null);
		}
	}

	/**
	 * Draws one participant ball as stacked sprites: the online halo, the fallback image, the
	 * final image, the chat overlay, the user's own halo, and the left-poll overlay; balls below
	 * one pixel in radius are skipped.
	 */
	private void drawParticipant(ParticipantRecord participant, float alpha, ParticipantState participantState) {
		float r = participantState.getCurrentRadius();
		if (r < 1)
			return;
		Vec2 pos = participantState.getPos();
		float x = pos.x;
		float y = pos.y;
		String uid = participant.getUid();
		boolean deleted = participant.hasLeft();
		// The pulsing online halo, 12.5% larger than the ball, appears only for other participants
		// who haven't left and are online.
		if (!participantState.isCurrentUser() && deleted == false && OnlineStatusManager.getInstance().isOnline(uid)) {
			Texture onlineHaloTexture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("user_halo_online"));
			if (onlineHaloTexture != null) {
				float haloAlpha = alpha * modeAnimator.getOnlinePulsation();
				float sr = r * 1.125f;
				drawSquareTexture(x, y, sr, onlineHaloTexture, ColorUtils.WHITE, haloAlpha, null);
			}
		}
		String iid = participantState.getImageId();
		String displayName = participantState.getUserName();
		TextureManager.getInstance().getUserImageTexture(pollActivity, uid, iid, displayName, userImageWithFallback);
		// The fallback image is drawn first and the final image over it, each scaled by its own
		// fade-in alpha.
		if (userImageWithFallback.fallbackTexture != null) {
			float a = alpha * userImageWithFallback.fallbackTexture.getFadeInAlpha(true);
			drawSquareTexture(x, y, r, userImageWithFallback.fallbackTexture, ColorUtils.WHITE, a, null);
		}
		if (userImageWithFallback.finalTexture != null) {
			// The final image fades in over the fallback image, using
			// linear alpha blend when overlapping.
			float a = alpha * userImageWithFallback.finalTexture.getFadeInAlpha(true);
			drawSquareTexture(x, y, r, userImageWithFallback.finalTexture, ColorUtils.WHITE, a, null);
		}
		// No chat overlay is shown in DECIDE mode; a focused ball uses the focus alpha instead of
		// the chat pulsation.
		boolean showChatMessageOverlay = (pollActivity.getMode() != PollActivity.Mode.DECIDE && participantState.isChatMsgAvailable());
		if (showChatMessageOverlay) {
			float overlayAlpha;
			if (participantState.isFocused()) {
				overlayAlpha = alpha * StateAnimator.getParticipantFocusAlpha(participantState);
			} else {
				overlayAlpha = alpha * modeAnimator.getChatPulsation();
			}
			Texture chatOverlayTexture = TextureManager.getInstance().getTexture(
					TextureManager.getStaticResourceTextureName("ic_chat_overlay"));
			if (chatOverlayTexture != null) {
				drawSquareTexture(x, y, r, chatOverlayTexture, ColorUtils.WHITE, overlayAlpha, null);
			}
		}
		// The current user's ball gets a halo 12.5% larger than the ball, at the ball's alpha.
		if (participantState.isCurrentUser()) {
			Texture userHaloTexture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("user_halo_small"));
			if (userHaloTexture != null) {
				float sr = r * 1.125f;
				drawSquareTexture(x, y, sr, userHaloTexture, ColorUtils.WHITE, alpha, null);
			}
		}
		if (participantState.isCurrentUser() == false && deleted) {
			Texture texture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("ic_leftpoll_overlay"));
			drawSquareTexture(x, y, r, texture, ColorUtils.WHITE, alpha, null);
		}
	}

	/**
	 * Draws a pointer texture just above a focused ball and the name label above it, keeping the
	 * label within the surface horizontally.
	 */
	private void drawParticipantNameLabel(ParticipantRecord participant, float alpha, ParticipantState participantState) {
		float r = participantState.getCurrentRadius();
		String textureName = TextureManager.getParticipantNameTextureName(participant.getPid(), participant.getAid());
		String participantNameString = participantState.getUserName();
		LabelTexture labelTexture = (LabelTexture) TextureManager.getInstance().getParticipantNameTextureWithCaching(textureName, participantNameString);
		Texture highlightTexture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("nose"));
		if (labelTexture != null && highlightTexture != null) {
			Vec2 pos = participantState.getPos();
			float x = pos.x;
			float y = pos.y;
			alpha = alpha * StateAnimator.getParticipantFocusAlpha(participantState);
			// The pointer sits directly above the ball with its bottom edge at y - r; the label is
			// placed directly above the pointer.
			float rx = highlightTexture.getWidth();
			float ry = highlightTexture.getHeight();
			float x0 = x - rx / 2;
			float x1 = x0 + rx;
			float y0 = y - r - ry;
			float y1 = y0 + ry;
			drawTexture(x0, y0, x1, y1, highlightTexture, ColorUtils.WHITE, alpha, null);

			rx = labelTexture.getWidth();
			ry = labelTexture.getHeight();
			x0 = x - rx / 2;
			float padding = labelTexture.getPadding();
			float margin = labelTexture.getMargin();
			// texturePar is half the label width plus padding minus margin. For example, x=40,
			// rx=200, padding 10 and margin 20 give texturePar 90 and leftClipping -50, so x0
			// moves from -60 to -10. The right edge is checked only when the left one is not
			// clipped.
			float texturePar = 0.5f * rx + (padding - margin);
			float leftClipping = (x - texturePar);
			if (leftClipping < 0)
				x0 -= leftClipping;
			else {
				float rightClipping = (x + texturePar - width);
				if (rightClipping > 0)
					x0 -= rightClipping;
			}
			x1 = x0 + rx;

			y0 = y - r - ry - highlightTexture.getHeight();
			y1 = y0 + ry;

			drawTexture(x0, y0, x1, y1, labelTexture, ColorUtils.WHITE, alpha, null);
		}

	}

	/**
	 * Draws the cached title texture at the title position from PollGeometry; a null or empty
	 * title draws nothing.
	 */
	private void drawPollTitle(String textureName, String title, String subTitle, int bubbleColor, float alpha) {
		if (title == null || title.length() == 0) {
			return;
		}
		Texture texture = TextureManager.getInstance().getPollTitleTextureWithCaching(textureName, title, subTitle, bubbleColor);
		float w = texture.getWidth();
		float h = texture.getHeight();
		PollGeometry pollGeometry = PollGeometry.getInstance();
		float x = pollGeometry.getTitleX();
		// Centered vertically in the title area and clamped at the top: titleHeight 120 with h 80
		// gives y 20, while h 150 gives -15, which becomes 0.
		float y = (pollGeometry.getTitleHeight() - h) * .5f;
		if (y < 0)
			y = 0;
		drawTexture(x, y, x + w, y + h, texture, ColorUtils.WHITE, alpha, null);
	}

	/**
	 * Draws a bubble's title label and sets where its animated offset should settle; null or empty
	 * titles, sub-pixel bubbles and missing textures draw nothing.
	 */
	private void drawBubbleTitle(String textureName, BubbleState bubbleState, String title, float alpha) {
		if (title == null || title.length() == 0) {
			return;
		}
		float r = bubbleState.getCurrentRadius();
		if (r < 1)
			return;
		TextureManager textureManager = TextureManager.getInstance();
		Texture bubbleTexture = textureManager.getBubbleTitleTextureWithCaching(textureName, bubbleState, title, pollActivity.getMode());
		if (bubbleTexture == null)
			return;
		float w = bubbleTexture.getWidth();
		float h = bubbleTexture.getHeight();

		float x = bubbleState.getPos().x - 0.5f * w;

		// With voters or an image, the label's bottom (excluding the ellipsis line for text
		// textures) targets BUBBLE_LABEL_FRACTION_OF_RADIUS * r below the center; otherwise the
		// label targets the center. Only the target is set here, and the drawn y uses
		// getCurrentTitleOffset.
		if (!(bubbleState.getVoters() == null || bubbleState.getVoters().isEmpty()) || bubbleState.hasImage()) {
			float hNorm = TextureManager.BUBBLE_LABEL_FRACTION_OF_RADIUS * r;
			float yOffset = hNorm - (bubbleTexture instanceof TextTexture ? ((TextTexture) bubbleTexture).getHeightWithoutEllipsisLine() : h);
			bubbleState.setTargetTitleOffset(yOffset);
		} else {
			bubbleState.setTargetTitleOffset(-h / 2);
		}

		// New bubbles skip the texture fade-in.
		if (bubbleState.isNewBubble() == false) {
			float fadeInAlpha = bubbleTexture.getFadeInAlpha(true);
			alpha = alpha * fadeInAlpha;
		}

		float y = bubbleState.getPos().y + bubbleState.getCurrentTitleOffset();
		drawTexture(x, y, x + w, y + h, bubbleTexture, ColorUtils.WHITE, alpha, null);

		// The label's geometry from this frame is stored back into the bubble state.
		bubbleState.setCenterYOffset(-0.5f * h);
		bubbleState.setBottomTitleTop(y);
	}

	/**
	 * Draws a row of dots, one per poll in the swipe chain, below the title, with a brighter dot
	 * marking the current swipe position.
	 */
	private void drawSwipeDots() {
		SwipeState swipeState = SwipeState.getInstance();
		int swipeChainLength = swipeState.getSwipeChainLength();
		// With fewer than two polls in the chain, no dots are drawn.
		if (swipeChainLength < 2)
			return;
		Texture texture = TextureManager.getInstance().getTexture(TextureManager.getStaticResourceTextureName("swipe_dot"));
		if (texture == null)
			return;
		PollGeometry pollGeometry = PollGeometry.getInstance();
		// This local width comes from PollGeometry and hides the surface width field for the rest
		// of the method.
		float width = pollGeometry.getWidth();
		float rx = texture.getWidth();
		float ry = texture.getHeight();
		// The row's center lies one dot height below the bottom of the title area.
		float y = pollGeometry.getTitleY() + pollGeometry.getTitleHeight() + ry;
		ry = 0.5f * ry;
		float x = 0.5f * width; // center horizontally
		// rx becomes half the width of the whole row, which is one dot wide per poll.
		rx = 0.5f * swipeChainLength * rx;
		float currentX = 0;
		// Select current texture coordinates if there's a current poll
		Integer currentPollIndex = swipeState.getFirstVisiblePollIndex();
		if (currentPollIndex != null) {
			// Fractional position while swiping: index 1, xOffset -500 and width 1000 give 1.5.
			// The next line turns it into pixels from the row center, so with 5 polls that is x -
			// 0.5 dot widths. If the result falls within 2.5 dot widths of an edge, the whole row
			// slides instead.
			currentX = currentPollIndex - swipeState.getFirstVisiblePollXOffset() / width;
			// convert texture coordinates to polygon vertex coordinates
			currentX = x + (currentX - 0.5f * (swipeChainLength - 1)) * texture.getWidth();
			float screenBoundarySafeArea = 2.5f * texture.getWidth();
			if (currentX > width - screenBoundarySafeArea) {
				x -= (currentX - (width - screenBoundarySafeArea));
				currentX = width - screenBoundarySafeArea;
			} else if (currentX < screenBoundarySafeArea) {
				x += (screenBoundarySafeArea - currentX);
				currentX = screenBoundarySafeArea;
			}
		}
		// Draw background for swipe dots
		float backgroundAlpha = 0.6f * modeAnimator.getSwipeDotsAlpha();
		// Gray at 60% of the dots alpha, premultiplied for the GL_ONE blend.
		GLES10.glColor4f(backgroundAlpha, backgroundAlpha, backgroundAlpha, backgroundAlpha);
		beginShape();
		putVertex(x - rx, y - ry, 0, 0);
		// s runs from 0 to swipeChainLength, spanning one texture width per poll; whether the dot
		// image repeats across the strip depends on the texture's wrap mode.
		putVertex(x + rx, y - ry, swipeChainLength, 0);
		putVertex(x - rx, y + ry, 0, 1);
		putVertex(x + rx, y + ry, swipeChainLength, 1);
		putIndex(QUAD_INDEX_ARRAY);
		endShape(GL10.GL_TRIANGLES, texture.getTextureId());
		// Draw highlighted dot
		if (currentPollIndex != null) {
			// The highlighted dot is a single dot drawn at the full dots alpha.
			rx = 0.5f * texture.getWidth();
			backgroundAlpha = modeAnimator.getSwipeDotsAlpha();
			GLES10.glColor4f(backgroundAlpha, backgroundAlpha, backgroundAlpha, backgroundAlpha);
			beginShape();
			putVertex(currentX - rx, y - ry, 0, 0);
			putVertex(currentX + rx, y - ry, 1, 0);
			putVertex(currentX - rx, y + ry, 0, 1);
			putVertex(currentX + rx, y + ry, 1, 1);
			putIndex(QUAD_INDEX_ARRAY);
			endShape(GL10.GL_TRIANGLES, texture.getTextureId());
		}
	}

	/**
	 * Creates a bitmap of the OpenGL surface
	 * 
	 * @throws OutOfMemoryError
	 */
	public Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError {
		int bitmapBuffer[] = new int[w * h];
		// Shift amounts of 0 leave w and h unchanged, so the bitmap has the full requested size
		// and every pixel is copied.
		int scaleXBy = 0;
		int scaleYBy = 0;
		w >>= scaleXBy;
		h >>= scaleYBy;
		int bitmapSourceScaled[] = new int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		try {
			// Reads RGBA bytes; GL returns the bottom row first, so the loop writes row i to row
			// h-1-i.
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
			// Flip vertically and swap red and blue channels
			for (int i = 0; i < h; i++) {
				int offset1 = ((i << scaleYBy) * w);
				int offset2 = (h - i - 1) * w;
				for (int j = 0; j < w; j++) {
					int texturePixel = bitmapBuffer[offset1 + (j << scaleXBy)];
					// Keeps alpha and green, moves bits 16–23 down to bits 0–7 and bits 0–7 up to
					// bits 16–23; for example, 0xFF112233 becomes 0xFF332211.
					int blue = (texturePixel >> 16) & 0xff;
					int red = (texturePixel << 16) & 0x00ff0000;
					int pixel = (texturePixel & 0xff00ff00) | red | blue;
					bitmapSourceScaled[offset2 + j] = pixel;
				}
			}
		} catch (GLException e) {
			// A failed read yields null, which is passed on to the CreateBitmapCallback as is.
			return null;
		}
		Bitmap scaledB = Bitmap.createBitmap(bitmapSourceScaled, w, h, Bitmap.Config.ARGB_8888);
		return scaledB;
	}

	/**
	 * Draws the ripple as a circle outline around its center, fading as it grows.
	 */
	private void drawRipple(RippleState rippleState, Vec bubblesColor, float alpha) {
		Vec2 center = rippleState.getCenter();
		float currentRadius = rippleState.getCurrentRadius();
		// Fades linearly as the ripple grows: radius 30 of a maximum 120 keeps 0.75 of the alpha,
		// and at full radius it is invisible.
		float rippleAlpha = alpha * modeAnimator.getCurrentBubblesAlpha() * (1 - currentRadius / rippleState.getMaxRadius());
		// Not premultiplied, because untextured shapes blend with GL_SRC_ALPHA.
		GLES10.glColor4f(bubblesColor.get(0), bubblesColor.get(1), bubblesColor.get(2), rippleAlpha);
		// The line width is 0.5% of the surface width, for example 5.4 on a 1080-pixel surface.
		float width = 0.005f * this.width;
		GLES10.glLineWidth(width);
		// Unit circle points are scaled by the radius, offset to the center and joined as a line
		// strip.
		Vec2[] circlePoints = Algorithms.getCachedUnitCirclePoints(currentRadius);
		beginShape();
		for (int i = 0; i < circlePoints.length; ++i) {
			Vec2 p = circlePoints[i];
			putVertex(center.x + p.x * currentRadius, center.y + p.y * currentRadius);
		}
		endShape(GL10.GL_LINE_STRIP, null);
	}
}
