package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.network.ImageDownloadExecutor;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleFocusType;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class TextureManager {

    /** The logger */
    private static final Logger LOGGER = Logger.getLogger(TextureManager.class);

    /** A singleton instance of this class */
    private static final TextureManager INSTANCE = new TextureManager();

    /** The paint to use for drawing the user bubble */
    private static Paint s_bubblePaint;

    /** The paint to use for drawing the user bubble ring */
    private static Paint s_bubbleRingPaint;

    /** the list of texture resources that must be available at boot time */
    public static final String[] TEXTURES_FROM_RESOURCES = { "user_halo_small", "user_halo_online", "ic_chat_overlay", "ic_circle", "ic_leftpoll_overlay", "swipe_dot", "ic_participant_list", "ic_invite" };

    /** the fraction of bubble radius that is used as a maximum width of the bubble title */
    public static final float BUBBLE_LABEL_FRACTION_OF_RADIUS = (float) Math.sqrt(0.5);

    /** the texture name that corresponds to the self iid */
    public static final String CURRENT_USER_IMAGE_TEXTURE_NAME = TextureManager.getImageTextureName("self.jpg");

    /**
     * This method returns the Paint object which is used for rendering user bubbles. The object is created on demand.
     * 
     * @return
     */
    private static Paint getBubblePaint() {
        if (s_bubblePaint == null) {
            s_bubblePaint = new Paint();
            s_bubblePaint.setColor(0xffffffff);
            s_bubblePaint.setStyle(Paint.Style.FILL);
            s_bubblePaint.setAntiAlias(true);
        }
        return s_bubblePaint;
    }

    /**
     * This method returns the Paint object which is used for rendering user bubble rings. The object is created on demand.
     * 
     * @return
     */
    private static Paint getBubbleRingPaint() {
        if (s_bubbleRingPaint == null) {
            s_bubbleRingPaint = new Paint();
            s_bubbleRingPaint.setColor(0xffffffff);
            s_bubbleRingPaint.setStrokeWidth(10);
            s_bubbleRingPaint.setStyle(Paint.Style.STROKE);
            s_bubbleRingPaint.setAntiAlias(true);
        }
        return s_bubbleRingPaint;
    }

    /**
     * This method returns the only instance of the TextureManager.
     * 
     * @return
     */
    public static TextureManager getInstance() {
        return INSTANCE;
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a drawable resource
     * 
     * @param resourceFileName
     * @return
     */
    public static String getStaticResourceTextureName(String resourceFileName) {
        // The "static/" prefix is what releaseTexture and preparePreloadedTextures test for.
        return "static/" + resourceFileName;
    }

    /**
     * This method returns the name used to identify a texture that corresponds to an image with an Id given by parameter
     * 
     * @param iid
     * @return
     */
    public static String getImageTextureName(String iid) {
        return "iid/" + iid;
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a user initials
     * 
     * @param uid
     * @return
     */
    public static String getUserInitialsTextureName(String uid) {
        return "initials/" + uid;
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a given the background image
     * 
     * @param bgimage
     * @return
     */
    public static String getBackgroundImageTextureName(String bgimage) {
        // cachedBgImageMap is keyed by the raw bgimage, while textureNameMap uses this derived
        // name.
        return "bg/" + BackgroundManager.fixExtension(bgimage);
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a bubble title
     * 
     * @param pid
     * @param bid
     * @return
     */
    public static String getBubbleTitleTextureName(String pid, String bid) {
        return pid + "/" + bid;
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a poll title
     * 
     * @param pid
     * @return
     */
    public static String getPollTitleTextureName(String pid) {
        return pid + "/title";
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a collapsed poll number
     * 
     * @param pid
     * @return
     */
    public static String getCollapsedCounterTextureName(String pid) {
        return pid + "/collapsed";
    }

    /**
     * This method returns the name used to identify a texture that corresponds to a participant name
     * 
     * @param pid
     * @param aid
     * @return
     */
    public static String getParticipantNameTextureName(String pid, String aid) {
        return pid + "/" + aid;
    }

    /**
     * When release is true, the other fields are ignored. Otherwise a bitmap takes precedence over
     * initials.
     */
    public static class TextureTask {
        public boolean release;
        public String textureName;
        public String initials;
        public Bitmap bitmap;
    }

    /**
     * Filled by getUserImageTexture. Either field may be null.
     */
    public static class TextureWithFallback {
        public Texture finalTexture;
        public Texture fallbackTexture;
    }

    /** the limit for texture size */
    private int maxTextureSize = 1024;

    /** a flag indicating if the textures can have non-power-of-two sizes */
    private boolean npotTexturesEnabled = false;

    /** a lock for access to the map of textures */
    private final ReentrantLock lock = new ReentrantLock();

    /** a map containing all allocated textures indexed by textureName */
    private final Map<String, Texture> textureNameMap = new HashMap<String, Texture>();

    /** the set of the currently-required background images */
    private final Set<String> requiredBgImageSet = new HashSet<String>();

    /** a map translating the background image name to a texture object */
    private final Map<String, Texture> cachedBgImageMap = new HashMap<String, Texture>();

    /** the queue of all texture requests for download and/or upload */
    private final LinkedBlockingQueue<TextureTask> queueOfTexturesToHandle = new LinkedBlockingQueue<TextureTask>();

    /**
     * The private constructor
     */
    private TextureManager() {
    }

    /**
     * This method records the capabilities of the GPU
     * 
     * @param maxTextureSize
     * @param npotTexturesEnabled
     */
    public void setTextureCapabilities(int maxTextureSize, boolean npotTexturesEnabled) {
        // Until this is called, textureSize assumes a limit of 1024 and no non-power-of-two
        // support. Static bubble sizes depend on the values set before
        // preloadTexturesFromStaticResources.
        LOGGER.i("maxTextureSize=" + maxTextureSize + ", npotTexturesEnabled=" + npotTexturesEnabled);
        this.maxTextureSize = maxTextureSize;
        this.npotTexturesEnabled = npotTexturesEnabled;
    }

    /**
     * This method locks the TextureManager
     */
    public void lock() {
        // The lock is reentrant, so a holder may call methods that lock again.
        lock.lock();
    }

    /**
     * This method unlocks the TextureManager
     */
    public void unlock() {
        lock.unlock();
    }

    /**
     * A convenience method which returns a texture from the map of textures
     * 
     * @param textureName
     * @return
     */
    public Texture getTexture(String textureName) {
        // This reads the map without locking. Callers that need consistency with download threads
        // wrap calls in lock() and unlock().
        return this.textureNameMap.get(textureName);
    }

    /**
     * This method returns the texture which represents the background image. This method must only be called from the rendering thread. If
     * this method is called for the first time with a particular bgimage, the method returns <null>, it will schedule a loading task (download
     * + prepare for OpenGL). This method is called multiple times until it returns the texture, which indicates that the texture has been
     * properly prepared and can be used.
     * 
     * @param bgimage
     * @return
     */
    public Texture getBackgroundTexture(Context context, String bgimage) {
        // On the first call for a bgimage, an empty texture is registered and a download is
        // queued, and null is returned. Later calls return the texture once it is prepared. If the
        // bitmap has arrived but is not uploaded yet, it is uploaded on this thread. While the
        // download is still running, null is returned.
        Texture result = null;
        String textureName = getBackgroundImageTextureName(bgimage);
        Texture texture = this.textureNameMap.get(textureName);
        if (texture == null) {
            // Marking the image as required keeps releaseUnusedBackgroundTextures from dropping it
            // before the download completes.
            this.requiredBgImageSet.add(bgimage);

            // schedule the background image download
            texture = new Texture(textureName);
            this.textureNameMap.put(textureName, texture);
            this.cachedBgImageMap.put(bgimage, texture);
            ImageDownloadExecutor.getInstance().submit(new LoadBackgroundImageForOpenGLRunnable(context, bgimage));

        } else {
            // texture exists, check if prepared
            if (texture.isPrepared()) {
                // yes, the texture is already prepared => return it for usage
                result = texture;

            } else {
                if (texture.isBitmapAttached()) {
                    long start = System.currentTimeMillis();
                    // The effect has to be prepared. Do it right now.
                    texture.generateTexture();
                    texture.prepareTexture();
                    result = texture;

                    long end = System.currentTimeMillis();
                    LOGGER.i("preparation of texture " + textureName + " took " + (end - start) + " ms");
                }
            }
        }
        return result;
    }

    /**
     * This method must be called by the rendering thread. It updates requiredBgImageSet with the new set of requiredBgImage. If there is an
     * image that we don't have in cache, we download it
     * 
     * @param newRequiredBgImages
     */
    public void updateRequiredBgImages(Context context, Set<String> newRequiredBgImages) {
        // The lock is held because setBitmapOfBackgroundTexture takes the same lock from the
        // download side.
        lock.lock();
        try {
            // first download the new background images
            for (String bgImage : newRequiredBgImages) {
                // Only images without a cached texture trigger a download. The preload also does
                // nothing when textureNameMap already holds the name.
                if (!this.cachedBgImageMap.containsKey(bgImage)) {
                    this.preloadBitmapForBackgroundTexture(context, bgImage);
                }
            }

            // The set is replaced only after downloads are scheduled. Images missing from the new
            // set become eligible for releaseUnusedBackgroundTextures.
            this.requiredBgImageSet.clear();
            this.requiredBgImageSet.addAll(newRequiredBgImages);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This method schedules a download of a particular bgimage in a separate thread.
     * 
     * @param context
     * @param bgimage
     */
    private void preloadBitmapForBackgroundTexture(Context context, String bgimage) {
        String textureName = getBackgroundImageTextureName(bgimage);
        Texture texture = this.textureNameMap.get(textureName);
        if (texture == null) {
            // download background not present. download now.
            texture = new Texture(textureName);
            this.textureNameMap.put(textureName, texture);
            this.cachedBgImageMap.put(bgimage, texture);
            ImageDownloadExecutor.getInstance().submit(new LoadBackgroundImageForOpenGLRunnable(context, bgimage));
        }
    }

    /**
     * This method is called when a background image has been successfully downloaded. It attaches the bitmap to the texture if the texture is
     * neither prepared nor already has a bitmap.
     * 
     * @param bgimage
     * @param bitmap
     */
    void setBitmapOfBackgroundTexture(String bgimage, Bitmap bitmap) {
        lock.lock();

        try {
            String textureName = getBackgroundImageTextureName(bgimage);
            Texture texture = this.textureNameMap.get(textureName);
            // A bitmap is attached only to a registered texture that has neither a bitmap nor an
            // upload. A result for a released texture is dropped, and a second delivery is
            // ignored.
            if (texture != null && !texture.isPrepared() && !texture.isBitmapAttached()) {
                // attach Bitmap for further upload
                texture.setBitmap(bitmap);
            } else {
                if (texture == null) {
                    LOGGER.i("not setting because texture for " + bgimage + " is <null>");
                } else {
                    // this is good if this function is called twice.
                    LOGGER.i("not setting bitmap for " + bgimage + ": isPrepared=" + texture.isPrepared() + ", isBitmapAttached="
                            + texture.isBitmapAttached());
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This method fetches all the unused background images and releases them.
     */
    public void releaseUnusedBackgroundTextures() {
        // Released names are collected first and removed after the loop. Removing from
        // cachedBgImageMap while iterating its keySet would throw ConcurrentModificationException.
        // releaseTexture itself only removes from textureNameMap.
        List<String> releasedBgImages = null;
        for (String bgImage : this.cachedBgImageMap.keySet()) {
            if (!this.requiredBgImageSet.contains(bgImage)) {
                // release the texture
                Texture texture = cachedBgImageMap.get(bgImage);
                this.releaseTexture(texture);
                LOGGER.i("texture for background image " + bgImage + " has been released");

                // add bgImage to list of released bg images
                if (releasedBgImages == null) {
                    releasedBgImages = new ArrayList<String>();
                }
                releasedBgImages.add(bgImage);
            }
        }

        if (releasedBgImages != null) {
            // fix the map: remove released BgImages from cachedBgImageMap
            for (String bgImage : releasedBgImages) {
                this.cachedBgImageMap.remove(bgImage);
            }
        }
    }

    /**
     * This method returns the texture corresponding to a bubble title. Depending on whether the bubble is focused, decided, and
     * ellipsized, the textures have different paints and wrap settings
     * 
     * @param textureName
     * @param bubbleState
     * @param title
     * @param mode
     * @return
     */
    public Texture getBubbleTitleTextureWithCaching(String textureName, BubbleState bubbleState, String title, PollActivity.Mode mode) {
        Texture texture = this.textureNameMap.get(textureName);
        // The diameter times sqrt(0.5) is the side of the square that fits inside the circle. For
        // a target radius of 100 this gives 200 * 0.7071, which truncates to 141.
        int maxWidth = (int) (bubbleState.getTargetRadius() * 2.0f * BUBBLE_LABEL_FRACTION_OF_RADIUS);
        PaintUtils.TextSize textSize = bubbleState.isDecided() ? PaintUtils.TextSize.BIG : PaintUtils.TextSize.NORMAL;

        if (texture != null && texture instanceof TextTexture) {
            final TextTexture textTexture = (TextTexture) texture;

            // A focused, non-ellipsised title in DEFAULT mode keeps the width it was fitted with.
            // Without this, a change in target radius alone would rebuild a title that already
            // fits.
            if (!bubbleState.isEllipsised() && bubbleState.isFocused() && mode == PollActivity.Mode.DEFAULT && textSize == textTexture.textSize) {
                // we are in a situation when a title has been carefully fitted into the bubble => just take its previous maxWidth
                maxWidth = textTexture.getMaxWidth();
            }

            // The texture is reused only when text, width and text size all match. The ellipsis
            // state is copied back to bubbleState even when null is returned because the texture
            // is not prepared yet.
            if (title.equals(textTexture.getText()) && maxWidth == textTexture.getMaxWidth() && textSize == textTexture.textSize) {
                // The title of the bubble has not changed, so we don't have to regenerate the texture
                // remember ellipsisLine
                bubbleState.setEllipsised(textTexture.isWithEllipsisLine());

                if (texture.isPrepared()) {
                    return texture;
                } else {
                    LOGGER.i("return nothing");
                    return null;
                }
            } else if (maxWidth != textTexture.getMaxWidth() || textSize != textTexture.textSize) {
                // enforce texture re-creation when maxWidth or text size has changed
                this.releaseTexture(texture);
                texture = null;
            }
        } else if (texture != null) {
            // something different has been registered under the same name => enforce recreation
            this.releaseTexture(texture);
            texture = null;
        }

        // A non-null texture here is a TextTexture whose text changed but whose maxWidth and text size did not.
        // It is kept and updated through setText instead of being rebuilt.
        if (texture == null) {
            // An ELLIPSIS_ZOOM focus allows up to 100 lines so that the whole title can show.
            // Every other state allows 3.
            int maxLines = (bubbleState.isFocused() && bubbleState.getFocusType() == BubbleFocusType.ELLIPSIS_ZOOM) ? 100 : 3;
            texture = new TextTexture(textureName, title, textSize, null, PaintUtils.TextSize.BIG_EMOJI, maxWidth, maxLines, true, 3.0f, 3.0f);
        } else {
            // TODO add support for emojies
            ((TextTexture) texture).setText(title);
        }

        this.textureNameMap.put(textureName, texture);

        // The next call reads this flag in the check above, so it must reflect the texture's
        // current ellipsis state.
        bubbleState.setEllipsised(((TextTexture) texture).isWithEllipsisLine());

        // Titles start at full alpha. animateTextureFadeIn skips textures at 1.0, so titles never
        // fade in.
        texture.setFadeInAlpha(1.0f);
        texture.generateTexture();
        texture.prepareTexture();
        return texture;
    }

    public Texture getPollTitleTextureWithCaching(String textureName, String title, String subline, int pollColor) {
        Texture texture = this.textureNameMap.get(textureName);

        int maxWidth = (int) PollGeometry.getInstance().getTitleWidth();

        // TODO remove color from key
        if (texture instanceof PollTitleTexture) {
            final PollTitleTexture pollTitleTexture = (PollTitleTexture) texture;

            // Reuse requires the same title, subline and color. maxWidth is not part of this
            // check.
            if (title.equals(pollTitleTexture.getText()) && VobeTextUtils.equals(subline, pollTitleTexture.getSubline())
                    && pollTitleTexture.getPollColor() == pollColor) {
                // The title of the poll has not changed, so we don't have to regenerate the texture
                return texture;
            } else if (maxWidth != pollTitleTexture.getMaxWidth()) {
                // release the texture when maxWidth has changed
                this.releaseTexture(texture);
                texture = null;
            }
        } else if (texture != null) {
            // something different has been registered under the same name => enforce recreation
            this.releaseTexture(texture);
            texture = null;
        }

        // An existing PollTitleTexture reaching this point is updated in place rather than
        // recreated.
        if (texture == null) {
            texture = new PollTitleTexture(textureName, title, subline, PaintUtils.TextSize.BIG, PaintUtils.TextSize.BIG_2LINES,
                    PaintUtils.TextSize.SMALL, maxWidth, 3, pollColor);
        } else {
            // TODO add support for emojies
            PollTitleTexture pollTitleTexture = (PollTitleTexture) texture;
            pollTitleTexture.setText(title);
            pollTitleTexture.setSubline(subline);
            pollTitleTexture.setPollColor(pollColor);
        }

        texture.generateTexture();
        texture.prepareTexture();

        this.textureNameMap.put(textureName, texture);
        return texture;
    }

    public Texture getCounterTextureWithCaching(String textureName, String prefix, int counter) {
        Texture texture = this.textureNameMap.get(textureName);

        // With prefix "+" and counter 5 the text is "+5". With a null prefix it is "5".
        final String title = (prefix != null) ? prefix + counter : Integer.toString(counter);
        // A TextTexture with different text is kept and updated with setText. Any other texture
        // type under this name is released.
        if (texture != null) {
            if ((texture instanceof TextTexture) && title.equals(((TextTexture) texture).getText())) {
                return texture;
            } else if (!(texture instanceof TextTexture)) {
                this.releaseTexture(texture);
                texture = null;
            }
        }

        if (texture == null) {
            // The cast truncates the radius before doubling, so a radius of 20.7 gives a width of
            // 40.
            int maxWidth = (int) StateInitializer.getParticipantRadius(false) * 2;
            texture = new TextTexture(textureName, title, PaintUtils.TextSize.INITIALS, null, null, maxWidth, 1, false, 0, 0);
        } else {
            ((TextTexture) texture).setText(title);
        }

        texture.generateTexture();
        texture.prepareTexture();
        this.textureNameMap.put(textureName, texture);
        return texture;
    }

    /**
     * This method returns the label texture containing the name of a participant, or null if no name is given and no texture exists yet
     * 
     * @param textureName
     * @param name
     * 
     * @return
     */
    public Texture getParticipantNameTextureWithCaching(String textureName, String name) {
        // An existing texture is returned whatever name is passed. With a null name and no
        // texture, nothing is created or registered.
        Texture texture = this.textureNameMap.get(textureName);
        if (texture == null) {
            if (name == null) {
                texture = null;
            } else {
                texture = new LabelTexture(textureName, name, 3, false);
                texture.generateTexture();
                texture.prepareTexture();
                this.textureNameMap.put(textureName, texture);
            }
        }
        return texture;
    }

    /**
     * This method returns a pair of textures containing the picture of the user, or - if not possible - the initials texture
     * 
     * @param context
     * @param uid
     * @param iid
     * @param name
     * @param result
     */
    public void getUserImageTexture(Context context, String uid, String iid, String name, TextureWithFallback result) {
        // Both fields are reset, so anything not ready reaches the caller as null.
        result.finalTexture = null;
        result.fallbackTexture = null;

        if (iid != null) {
            // we have iid for the user

            String finalTextureName = getImageTextureName(iid);
            Texture finalImageTexture = this.textureNameMap.get(finalTextureName);
            if (finalImageTexture == null) {
                // this is a brand-new iid for which we don't have any texture
                finalImageTexture = new Texture(finalTextureName);
                this.textureNameMap.put(finalTextureName, finalImageTexture);
                // The placeholder is registered before the download is submitted, so each iid is
                // downloaded at most once while its texture stays in the map.
                ImageDownloadExecutor.getInstance().submit(new LoadUserImageForOpenGLRunnable(context, iid));
            }

            if (finalImageTexture.isPrepared()) {
                result.finalTexture = finalImageTexture;

                // With no fade alpha, only the final texture is returned and the initials texture
                // is left untouched.
                final Float fadeInAlpha = finalImageTexture.getFadeInAlpha(false);
                if (fadeInAlpha == null) {
                    return;
                }

                // Once the fade completes, the initials are no longer needed and are released.
                // Until then, execution falls through so that both textures are returned for
                // blending.
                if (fadeInAlpha.equals(1.0f)) {
                    // fade has finished

                    // Ok, we have a valid image and we don't need to return initials to the caller. However, we have to release the initials
                    // texture
                    String initialsTextureName = getUserInitialsTextureName(uid);
                    Texture initialsTexture = this.textureNameMap.get(initialsTextureName);
                    if (initialsTexture != null) {
                        this.releaseTexture(initialsTexture);
                    }

                    return;
                }

                // fade has just started but not finished -> return the initials texture as well
            } else {
                // iid texture not ready yet. Fall-back to initials
            }
        } else {
            // no iid available. Fall-back to initials
        }

        // Having fallen through to these lines we now paint with the initials of the user
        String initialsTextureName = getUserInitialsTextureName(uid);
        Texture initialsTexture = this.textureNameMap.get(initialsTextureName);
        // Initials are created once per uid. The bitmap is built later on the rendering thread in
        // handleNextTextureTaskFromQueue.
        if (initialsTexture == null) {
            // this is a brand-new uid for which we don't have any initials texture
            final String initials = ImageUtils.getInitials(name);
            initialsTexture = new Texture(initialsTextureName);
            this.textureNameMap.put(initialsTextureName, initialsTexture);
            this.scheduleInitialsTexturePrepare(initialsTextureName, initials);
        }

        // The fallback is set only once it is prepared, so both results may be null on early
        // frames.
        if (initialsTexture.isPrepared()) {
            result.fallbackTexture = initialsTexture;
        }
    }

    /**
     * This method returns the texture containing the image of a bubble, scheduling its download if it does not exist yet, or null if the
     * bubble has no image
     * 
     * @param context
     * @param bubbleRecord
     * 
     * @return
     */
    public Texture getBubbleImageTexture(Context context, BubbleRecord bubbleRecord) {
        Texture texture = null;

        // A null record or one without an image yields null. A returned texture may still be
        // unprepared.
        if (bubbleRecord != null && bubbleRecord.hasImage()) {
            String bubbleTextureName = getImageTextureName(bubbleRecord.getImage());
            texture = this.textureNameMap.get(bubbleTextureName);
            if (texture == null) {
                // this is brand-new bubble for which we don't have any texture
                texture = new Texture(bubbleTextureName);
                this.textureNameMap.put(bubbleTextureName, texture);
                ImageDownloadExecutor.getInstance().submit(new LoadBubbleImageForOpenGLRunnable(context, bubbleRecord));
            }
        }

        return texture;
    }

    /**
     * This method schedules the execution of the texture prepare step
     * 
     * @param textureName
     * @param userImageBitmap
     */
    public void scheduleTexturePrepare(String textureName, Bitmap userImageBitmap) {
        // The queue is a LinkedBlockingQueue, so tasks can be added from any thread. They are
        // consumed one per handleNextTextureTaskFromQueue call.
        final TextureTask textureTask = new TextureTask();
        textureTask.release = false;
        textureTask.textureName = textureName;
        textureTask.bitmap = userImageBitmap;
        queueOfTexturesToHandle.add(textureTask);
    }

    /**
     * This method schedules the execution of the initials texture prepare step
     * 
     * @param textureName
     * @param initials
     */
    public void scheduleInitialsTexturePrepare(String textureName, String initials) {
        final TextureTask textureTask = new TextureTask();
        textureTask.release = false;
        textureTask.textureName = textureName;
        textureTask.initials = initials;
        queueOfTexturesToHandle.add(textureTask);
    }

    /**
     * This method schedules the execution of the texture release step
     * 
     * @param textureName
     */
    public void scheduleTextureRelease(String textureName) {
        final TextureTask textureTask = new TextureTask();
        textureTask.release = true;
        textureTask.textureName = textureName;
        queueOfTexturesToHandle.add(textureTask);
    }

    /**
     * This method deletes the underlying texture in OpenGL, and deallocates it.
     * 
     * @param texture
     */
    public void releaseTexture(Texture texture) {
        // Names starting with "static/" are created once by preloadTexturesFromStaticResources and
        // are not recreated on demand, so releasing them is rejected.
        if (texture.getName().startsWith("static/")) {
            throw new IllegalArgumentException("releaseTexture() must not be called for static resources");
        }

        // The GL texture is deleted before the name is unregistered.
        texture.deleteTexture();
        this.textureNameMap.remove(texture.getName());
    }

    /**
     * This method releases all textures that have been allocated and are currently handled by the texture manager.
     */
    public void releaseAllTextures() {
        LOGGER.i("releaseAllTextures");
        lock.lock();

        try {
            // Textures get resetTextureId instead of going through releaseTexture. Static textures
            // are therefore dropped too, without the exception. Static textures stay absent until
            // preloadTexturesFromStaticResources runs again, and any pending queued tasks are
            // discarded.
            for (String textureName : this.textureNameMap.keySet()) {
                Texture texture = this.textureNameMap.get(textureName);
                texture.resetTextureId();
            }

            this.textureNameMap.clear();
            this.cachedBgImageMap.clear();
            this.requiredBgImageSet.clear();
            this.queueOfTexturesToHandle.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This method loads statically defined textures (drawables which have their own icon) and creates (does not prepare, since it may not have
     * an OpenGL context available) the corresponding texture objects.
     * 
     * @param resources
     */
    public void preloadTexturesFromStaticResources(Resources resources) {
        LOGGER.i("preloadTexturesFromStaticResources()");
        lock.lock();

        try {
            // loop over TEXTURES_FROM_RESOURCES
            for (String resourceName : TextureManager.TEXTURES_FROM_RESOURCES) {
                String textureName = TextureManager.getStaticResourceTextureName(resourceName);
                Texture texture = this.textureNameMap.get(textureName);
                if (texture == null) {
                    // look for drawable
                    final int resourceId = resources.getIdentifier(resourceName, "drawable", "com.obtenor.online.apps.inc.vobeapp");
                    if (resourceId != 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
                        texture = new Texture(textureName, bitmap);
                        // Only swipe_dot is set to wrap.
                        if ("swipe_dot".equals(resourceName)) {
                            texture.setWrap(true);
                        }
                        this.textureNameMap.put(textureName, texture);
                    } else {
                        LOGGER.e("failed to get resourceId for resource: " + resourceName);
                    }
                }
            }

            // bubble
            String textureName = TextureManager.getStaticResourceTextureName("bubble");
            Texture bubbleTexture = this.textureNameMap.get(textureName);
            if (bubbleTexture == null) {
                // Example: a bubble radius of 100.4 truncates to 100, giving size 200. Without
                // non-power-of-two support this becomes 256, so the circle is drawn with radius
                // 127 about center 128.
                int size = 2 * (int) StateInitializer.getBubbleRadius(30);
                size = textureSize(size);
                int radius = size / 2;

                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // draw a bubble of the size (size-1) x (size-1) to ensure smooth circle around he bounds
                canvas.drawCircle(radius, radius, radius - 1, TextureManager.getBubblePaint());

                bubbleTexture = new Texture(textureName, bitmap);

                this.textureNameMap.put(textureName, bubbleTexture);
            }

            // bubble ring
            textureName = TextureManager.getStaticResourceTextureName("bubbleRing");
            Texture bubbleRingTexture = this.textureNameMap.get(textureName);
            if (bubbleRingTexture == null) {
                int size = 2 * (int) StateInitializer.getBubbleRadius(15);
                size = textureSize(size);
                // The stroke of width 10 is centered on radius - 5, so it covers radius - 10 up to
                // radius and ends at the bitmap edge.
                int radius = size / 2;

                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // decrease (size) by 5 to give some space around the ring
                canvas.drawCircle(radius, radius, radius - 5, TextureManager.getBubbleRingPaint());
                bubbleRingTexture = new Texture(textureName, bitmap);
                this.textureNameMap.put(textureName, bubbleRingTexture);
            }

            // label nose
            textureName = TextureManager.getStaticResourceTextureName("nose");
            Texture texture = this.textureNameMap.get(textureName);
            if (texture == null) {
                Bitmap bitmap = LabelTexture.createLabelNoseBitmap();
                texture = new Texture(textureName, bitmap);
                this.textureNameMap.put(textureName, texture);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * This method prepares all the statically-initialized textures in the context of OpenGL.
     */
    public void preparePreloadedTextures() {
        LOGGER.i("preparePreloadedTextures()");
        lock.lock();

        try {
            Set<String> keySet = this.textureNameMap.keySet();
            for (String textureName : keySet) {
                // only process textures which are static resources
                if (textureName.startsWith("static/")) {
                    Texture texture = this.textureNameMap.get(textureName);
                    texture.generateTexture();
                    texture.prepareTexture();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This method handles (releases, or uploads to OpenGL) the next texture task on the queue. In order not to disturb the rendering of the
     * frame, it must be called from the rendering thread.
     * 
     * @return the TextureTask which has been handled (poll() has been run)
     */
    public TextureTask handleNextTextureTaskFromQueue() {
        TextureTask textureTask = this.queueOfTexturesToHandle.poll();
        if (textureTask != null) {
            if (textureTask.release) {
                Texture texture = this.textureNameMap.get(textureTask.textureName);
                if (texture != null) {
                    this.releaseTexture(texture);
                }
            } else {
                // we are in the upload mode
                Texture texture = this.textureNameMap.get(textureTask.textureName);
                // Tasks for names that are no longer registered, for example after a release or
                // releaseAllTextures, are dropped without effect.
                if (texture != null) {
                    // A prepared texture cannot take a new bitmap in place. It is released, and a
                    // fresh Texture is registered under the same name.
                    if (texture.isPrepared()) {
                        // texture already prepared. We have to replace the texture with a different one
                        this.releaseTexture(texture);
                        texture = new Texture(textureTask.textureName);
                        this.textureNameMap.put(textureTask.textureName, texture);
                    }

                    // Initials are used only when no bitmap is given. A supplied bitmap always
                    // wins.
                    if (textureTask.initials != null && textureTask.bitmap == null) {
                        texture.setBitmap(ImageUtils.createUserInitialsBitmap(textureTask.initials));
                    } else {
                        if (textureTask.bitmap != null) {
                            texture.setBitmap(textureTask.bitmap, false);
                        }
                    }
                    texture.generateTexture();

                    // TODO unmap the bitmap in texture -> set null
                    texture.prepareTexture();
                }
            }
        }

        // This returns null when the queue is empty, so callers can loop until null.
        return textureTask;
    }

    /**
     * This method triggers fade-in updates of all Textures. Make sure to call this method only in the RenderThread
     * 
     * @param timeDelta
     */
    public void animateTextureFadeIn(float timeDelta) {
        Texture texture;
        for (String name : this.textureNameMap.keySet()) {
            texture = this.textureNameMap.get(name);
            // Null alphas and unprepared textures are skipped.
            if (texture.isPrepared()) {
                Float alpha = texture.getFadeInAlpha(false);
                if (alpha != null && !alpha.equals(1.0f)) {
                    // Alpha rises by 5 per unit of timeDelta. With timeDelta 0.05, each call adds
                    // 0.25, so a fade from 0 reaches 1.0 in four calls. It is clamped at 1.0,
                    // after which it is skipped.
                    alpha += 5.0f * timeDelta;
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }

                    texture.setFadeInAlpha(alpha);
                }
            }
        }
    }

    /**
     * This method returns a correct texture size, depending on whether non-power-of-two textures can be used, and what is the maximum texture
     * size
     * 
     * @param size
     * @return
     */
    public int textureSize(int size) {
        // Without non-power-of-two support the size is rounded up to the next power of two,
        // starting at 2. For example, 300 becomes 512 and 1 becomes 2. With that support the size
        // is kept as given, so 300 stays 300. Either result is then capped at maxTextureSize: with
        // the default of 1024, a request of 1500 rounds to 2048 and is cut to 1024.
        int result;

        if (!this.npotTexturesEnabled) {
            // first round up to power of 2
            result = 2;
            while (result < size) {
                result = result << 1;
            }
        } else {
            result = size;
        }

        // cut down to maximum size if necessary
        if (result > this.maxTextureSize) {
            result = this.maxTextureSize;
        }

        return result;
    }

}
