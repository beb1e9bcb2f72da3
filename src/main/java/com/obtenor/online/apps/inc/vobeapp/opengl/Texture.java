/*
 * Owns a bitmap and an OpenGL ES 1.x texture name and moves the pixels from one to the other.
 * generateTexture must run before prepareTexture, which throws while textureId is 0.
 * prepareTexture binds the texture and scales the bitmap to the size given by TextureManager. It
 * reallocates GL storage when the size changed and otherwise overwrites the pixels in place, then
 * lets go of the bitmap. The isPrepared flag blocks repeat uploads until it is cleared.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class Texture {
	private static final Logger LOGGER = Logger.getLogger(Texture.class);

	/**
	 * Single-slot array shared by every instance for the GL generate and delete calls.
	 */
	private static final int[] idBuffer = new int[1];
	
	protected Bitmap bitmap;
	protected int width, height;
	protected boolean recycleBitmap, wrap;
	
	private String name;
	private int texWidth, texHeight;
	private boolean isPrepared, isCameraPreview;
	private int textureId;
	protected Float fadeInAlpha;

	public Texture(String name) {
		this.name = name;
		fadeInAlpha = 0f;
	}
	
	public Texture(String name, Bitmap bitmap) {
		this(name);
		setBitmap(bitmap);
	}
	
	public void setWrap(boolean x) {
		wrap = x;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.setBitmap(bitmap, true);
	}
	
	/**
	 * The bitmap must be non-null, since its size is read right away. recycleBitmap says whether
	 * this texture may recycle the bitmap after upload.
	 */
	public void setBitmap(Bitmap bitmap, boolean recycleBitmap) {
		this.bitmap = bitmap;
		this.recycleBitmap = recycleBitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}
	
	public boolean isBitmapAttached() {
		return bitmap != null;
	}
	
	public boolean isPrepared () {
		return isPrepared;
	}
	
	public void setIsPrepared (boolean x) {
		isPrepared = x;
	}
	
	public Float getFadeInAlpha (boolean returnDefaultIfNull) {
		// With returnDefaultIfNull, a null alpha reads as 1f; otherwise null is returned as is.
		return returnDefaultIfNull ? Float.valueOf(fadeInAlpha == null ? 1f : fadeInAlpha) : fadeInAlpha;
	}
	
	public void setFadeInAlpha(Float alpha) {
		fadeInAlpha = alpha;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	/**
	 * Forgets the GL name without deleting it. Until generateTexture runs again, prepareTexture
	 * throws.
	 */
	void resetTextureId () {
		textureId = 0;
		texWidth = 0;
		texHeight = 0;
		isPrepared = false;
	}
	
	public int getTextureId () {
		return textureId;
	}
	
	public String getName () {
		return name;
	}
	
	private static void deleteTexture(int textureId) {
		idBuffer[0] = textureId;
        GLES10.glDeleteTextures(1, idBuffer, 0);
	}
	
	void generateTexture() {
		// Generates only when no name is held, so repeated calls keep the same texture.
		if (textureId == 0) {
			GLES10.glGenTextures(1, idBuffer, 0);
			textureId = idBuffer[0];
		}
	}
	
	public void prepareTexture() {
		if (!isPrepared) { 
			if (textureId == 0) {
				throw new IllegalStateException("textureId == 0");
			}

			// A camera-preview texture is only bound; no bitmap is uploaded.
			int textureTarget = isCameraPreview 
					? GLES11Ext.GL_TEXTURE_EXTERNAL_OES
					: GLES10.GL_TEXTURE_2D;
			
			GLES10.glBindTexture(textureTarget, textureId);
			
			if (!isCameraPreview) {
			    int tw = TextureManager.getInstance().textureSize(width);
			    int th = TextureManager.getInstance().textureSize(height);
	
			    // Scale the bitmap to the texture size
			    if (width != tw || height != th) {
			    	Bitmap oldbm = bitmap;
			    	bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
			    	// If scaling returned the same object there is nothing to free. A caller-owned
			    	// original is left alone, but the new copy belongs to this texture, so
			    	// recycleBitmap becomes true.
			    	if (bitmap != oldbm) {
			    		if (recycleBitmap) {
			    			oldbm.recycle();
			    		} else {
			    			recycleBitmap = true;
			    		}
			    	}
			    }
				
				// Reallocate the texture only when its size changed
				if (tw != texWidth || th != texHeight) {
					GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
					
					GLES10.glTexParameterx(textureTarget, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
					GLES10.glTexParameterx(textureTarget, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
					GLES10.glTexParameterx(textureTarget, GLES10.GL_TEXTURE_WRAP_S, 
							wrap ? GLES10.GL_REPEAT : GLES10.GL_CLAMP_TO_EDGE);
					GLES10.glTexParameterx(textureTarget, GLES10.GL_TEXTURE_WRAP_T, 
							wrap ? GLES10.GL_REPEAT : GLES10.GL_CLAMP_TO_EDGE);
					GLES10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
					
					texWidth = tw;
					texHeight = th;
				} else {
					GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
				}
			}

			isPrepared = true;
			
			// After the upload the bitmap is recycled if owned and always detached, so
			// isBitmapAttached returns false until a new one is set.
			if (recycleBitmap && bitmap != null) {
				bitmap.recycle();		
			}
			
			bitmap = null;
			recycleBitmap = false;
		}
	}

	void deleteTexture() {
		// Does nothing when no texture is held; clearing the id makes a second call harmless.
		if (textureId != 0) {
			deleteTexture(textureId);
			textureId = 0;
		}
	}
}
