/*
 * Loads user and bubble images through Glide, either into ImageViews or as blocking,
 * circle-cropped Bitmaps sized for OpenGL textures, and draws initials avatars as a fallback. Each
 * loader first works out where an image lives. The own image and bubble images are files in the
 * app's internal files directory, other images come from the server URL built by
 * getImageURLForIid, and users without an image id get an initials avatar. Local files are wrapped
 * in LocalFileGlideModel objects that carry a version-like id, and initials go through
 * InitialsGlideModel. The two initials paints are created lazily on first use and then reused, and
 * icon sizes derive from the PollGeometry width.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.glide.InitialsGlideModel;
import com.obtenor.online.apps.inc.vobeapp.util.glide.InitialsGlideModelLoader;
import com.obtenor.online.apps.inc.vobeapp.util.glide.LocalFileGlideModel;
import com.obtenor.online.apps.inc.vobeapp.util.glide.LocalFileGlideModelLoader;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class ImageUtils {
    private static final Logger LOGGER = Logger.getLogger(ImageUtils.class);

    /**
     * Separators for getInitials: any run of spaces, dots, hyphens, apostrophes or double quotes
     * counts as one break, so "anna-lena  smith" splits into anna, lena and smith.
     */
    private static final Pattern NAME_SPLIT_PATTERN = Pattern.compile("[ .\\-'\"]+");

    /**
     * Created on first use by getInitialsBgPaint and getInitialsTextPaint and reused for every
     * initials bitmap after that.
     */
    private static Paint initialsBgPaint;
    private static TextPaint initialsTextPaint;

    /**
     * Icon edge in pixels is ceil(width × 0.1416); for a poll width of 540 this gives ceil(76.46)
     * = 77.
     */
    public static int getUserImageIconSize() { return (int)Math.ceil(PollGeometry.getInstance().getWidth() * 2.0f * 0.0708f); }

    public static void initGlide(Context context) {
    }

    /**
     * Light grey, filled, anti-aliased paint for the initials circle, built once on the first
     * call.
     */
    private static Paint getInitialsBgPaint() {
        if (initialsBgPaint == null) {
            initialsBgPaint = new Paint();
            initialsBgPaint.setColor(0xffc0c0c0);
            initialsBgPaint.setStyle(Paint.Style.FILL);
            initialsBgPaint.setAntiAlias(true);
        }
        return initialsBgPaint;
    }

    /**
     * Initials text paint in the INITIALS style from PaintUtils, recoloured dark grey; it is built
     * once, so it keeps the pixel size computed from the dpi at that moment.
     */
    private static TextPaint getInitialsTextPaint() {
        if (initialsTextPaint == null ) {
            initialsTextPaint = PaintUtils.createTextPaint(PaintUtils.TextSize.INITIALS);
            initialsTextPaint.setColor(0xff404040);
        }
        return initialsTextPaint;
    }


    /**
     * Draws a square ARGB bitmap of icon size, with a grey circle filling it and the given
     * initials centred on top.
     */
    public static Bitmap createUserInitialsBitmap(String initials) {
        final int userImageIconSize = getUserImageIconSize();
        // The integer division runs before the float conversion, so an odd size such as 77 gives a
        // centre and radius of 38.
        final float centerXY = userImageIconSize / 2;

        Bitmap bitmap;

        bitmap = Bitmap.createBitmap(userImageIconSize, userImageIconSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerXY, centerXY, centerXY, getInitialsBgPaint());

        // The layout is as wide as the icon and centre-aligned, so text wider than the icon wraps
        // onto further lines.
        final StaticLayout layout = new StaticLayout(initials, getInitialsTextPaint(), userImageIconSize,
                Layout.Alignment.ALIGN_CENTER, 1.0f,0f, false);

        // The horizontal offset is zero because the layout already spans the icon width; the
        // vertical offset centres the text block, e.g. size 77 and text height 30 shift it down by
        // 23.5.
        canvas.translate((userImageIconSize - layout.getWidth()) / 2f, (userImageIconSize - layout.getHeight()) / 2f);

        layout.draw(canvas);

        return bitmap;
    }

    /**
     * Null or blank gives "?", one word gives up to two letters (first upper-case, second
     * lower-case, e.g. "anna" gives "An"), and several words give the upper-cased first letters of
     * the first three, e.g. "mary-jane o'neil smith" gives "MJO".
     */
    public static String getInitials(String userName) {
        if (userName == null) {
            return "?";
        }
        userName = userName.trim();
        String[] parts = NAME_SPLIT_PATTERN.split(userName);
        // With no separator the single part is the whole trimmed name, so the name itself is
        // sliced; an empty name also lands here because splitting "" yields one empty part.
        if (parts.length == 1) {
            // one part, take up to the first two chars, first one capitalized
            return userName.length() == 0 ? "?" : (userName.length() == 1 ? userName.substring(0, 1).toUpperCase() : userName.substring(0, 1).toUpperCase() + userName.substring(1,2).toLowerCase());
        }
        StringBuilder sb = new StringBuilder();
        // take first char of the first three parts + capitalize
        for (int i = 0; i < parts.length && i < 3; i++) {
            // Empty parts are skipped, such as the leading empty part produced when a name starts
            // with an apostrophe.
            if (parts[i].length() > 0) sb.append(Character.toUpperCase(parts[i].charAt(0)));
        }
        return sb.toString();
    }

    /**
     * Opens a file in private mode in the app's internal files directory, which is where the self
     * and bubble image paths point; an existing file is replaced, and the caller must close the
     * stream.
     */
    public static FileOutputStream getFileOutputStream(Context context, String name) throws IOException {
        return context.openFileOutput(name, Context.MODE_PRIVATE);
    }

    /**
     * Points at self.jpg in the internal files directory and uses the self-image version from
     * Settings as the model's id.
     */
    public static LocalFileGlideModel getGlideModelForSelfImage(Context context) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        final String filename = filesDir+"/self.jpg";
        final String id = Settings.getInstance().getSelfImageVersion();

        return new LocalFileGlideModel(filename, id);
    }

    public static LocalFileGlideModel getGlideModelForBubbleImage(Context context, BubbleRecord bubble) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        final String filename = filesDir+"/"+ getBubbleFileName(bubble.getPid(), bubble.getBid());
        // The id is the image-update time in epoch milliseconds, or the creation time when no
        // update is recorded.
        final String id =  (bubble.getImageUpdate() != null) ? String.valueOf(bubble.getImageUpdate().getTime()) : String.valueOf(bubble.getCreated().getTime());

        return new LocalFileGlideModel(filename, id);
    }

    public static String getImageURLForIid(String iid) {
        return (iid == null || !iid.startsWith("https://")) ? BubblesApp.getInstance().getServerAddress() + "/images/original/" + iid : iid;
    }

    public static File getSelfImageFile(Context context) {
        final LocalFileGlideModel model = getGlideModelForSelfImage(context);
        return new File(model.getFilename());
    }

    public static boolean selfImageExists(Context context) {
        final File file = getSelfImageFile(context);
        return file.exists();
    }

    /**
     * Uses the application context, so callers need not supply a Context.
     */
    public static boolean ownBubbleImageExists(BubbleRecord bubble) {
        final Context context = BubblesApp.getInstance().getApplicationContext();
        final LocalFileGlideModel model = getGlideModelForBubbleImage(context, bubble);
        return new File(model.getFilename()).exists();
    }

    public static String getBubbleFileName(String pid, String bid) {
        return pid + "@" + bid + "@bubble.jpg";
    }

    /**
     * Prefers the local bubble file and falls back to the remote image; when neither the file nor
     * an image id exists, the target is left unchanged.
     */
    public static void loadBubbleImageByIidInto(BubbleRecord bubble, ImageView target ) {
        String iid = bubble.getImage();
        final Context context = BubblesApp.getInstance().getApplicationContext();
        LocalFileGlideModel model = ImageUtils.getGlideModelForBubbleImage(context, bubble);

        if (new File(model.getFilename()).exists()) {
            Glide.with(context)
                    .using(new LocalFileGlideModelLoader())
                    .load(model)
                    .asBitmap()
                    .placeholder(R.drawable.bubble_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(target);
        }
        else if (iid != null) {
            // load remote image
            Glide
                    .with(context)
                    .load(ImageUtils.getImageURLForIid(iid))
                    .placeholder(R.drawable.bubble_icon)
                    .error(R.drawable.bubble_red_exclamation)
                    .into(target);
        }
    }

    /**
     * The id "self.jpg" marks the own user: the local self image is shown if present, otherwise
     * initials of the own Settings name, not the userName argument. Any other id is fetched
     * remotely, and the user's initials drawable is shown if that fails.
     */
    public static void loadUserImageByIidInto(Context context, String iid, String userName, ImageView target ) {
        if ("self.jpg".equals(iid)) {
            LocalFileGlideModel model = getGlideModelForSelfImage(context);
            if (new File(model.getFilename()).exists()) {
                Glide.with(context).using(new LocalFileGlideModelLoader())
                        .load(model)
                        .asBitmap()
                        .transform(new GlideCircleTransform(context))
                        .into(target);
            }
            else {
                loadUserInitialsImageInto(context, Settings.getInstance().getName(), target);
            }
        }
        else {
            Glide.with(context)
                    .load(ImageUtils.getImageURLForIid(iid))
                    .transform(new GlideCircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(new UserInitialsDrawable(target.getResources(), userName))
                    .into(target);
        }
    }

    /**
     * Shows the no-connection drawable cropped to a circle; it is used when no user record is
     * cached for a uid.
     */
    private static void loadDummyUserImageInto(Context context, ImageView target) {
        Glide.with(context)
                .load(R.drawable.no_connection)
                .transform(new GlideCircleTransform(context))
                .into(target);
    }

    /**
     * Initials come from getInitials, so a null name renders as "?".
     */
    public static void loadUserInitialsImageInto(Context context, String userName, ImageView target) {
        String initials = ImageUtils.getInitials(userName);
        InitialsGlideModel model = new InitialsGlideModel(initials);

        Glide.with(context).using(new InitialsGlideModelLoader())
                .load(model)
                .transform(new GlideCircleTransform(context))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(target);
    }

    /**
     * A user without an image id gets an initials avatar; otherwise loadUserImageByIidInto handles
     * both the local self id and remote ids.
     */
    public static void loadUserImageInto(Context context, UserRecord userRecord, ImageView target) {
        String iid = userRecord.getImage();
        if (iid == null) {
            loadUserInitialsImageInto(context, userRecord.getName(), target);
        }
        else {
            loadUserImageByIidInto(context, iid, userRecord.getName(), target);
        }
    }

    /**
     * Same branching as the UserRecord overload, for callers that hold the id and name directly.
     */
    public static void loadUserImageInto(Context context, String iid, String name, ImageView target) {
        if (iid == null) {
            loadUserInitialsImageInto(context, name, target);
        }
        else {
            loadUserImageByIidInto(context, iid, name, target);
        }
    }

    /**
     * The own uid maps to the self image, a cached user to that user's image or initials, and an
     * unknown uid to the no-connection placeholder after an error is logged.
     */
    public static void loadUserImageByUidInto(Context context, String uid, ImageView target) {
        // the own user is always loaded from the local self image
        if (Settings.getInstance().getUid().equals(uid)) {
            loadUserImageByIidInto(context, "self.jpg", Settings.getInstance().getName(), target);
            return;
        }

        // Only the local cache is consulted; nothing is fetched when the record is missing.
        final UserRecord userRecord = Cache.getInstance().getUser(uid);
        if (userRecord != null) {
            loadUserImageInto(context, userRecord, target);
        }
        else {
            LOGGER.e("no user record for uid " + uid);
            loadDummyUserImageInto(context, target);
        }
    }

    public static void loadImageCircleTransformedInto(Context context, String url, ImageView target) {
        Glide.with(context)
                .load(url)
                .transform(new GlideCircleTransform(context))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(target);
    }

    /**
     * Blocks the calling thread until Glide delivers a circle-cropped bitmap of texture size. The
     * own image starts from 512 pixels and others from the icon size, before TextureManager
     * adjusts the size.
     */
    public static Bitmap loadUserImageBitmapForOpenGL(Context context, String iid) {
        final boolean selfImage = "self.jpg".equals(iid);
        int targetIconSize = selfImage ? 512 : getUserImageIconSize();

        // adjust to a size usable as an OpenGL texture
        targetIconSize = TextureManager.getInstance().textureSize(targetIconSize);

        FutureTarget<Bitmap> futureTarget;
        if (selfImage) {
            final LocalFileGlideModel model = getGlideModelForSelfImage(context);
            futureTarget = Glide.with(context)
                    .using(new LocalFileGlideModelLoader())
                    .load(model)
                    .asBitmap()
                    .transform(new GlideCircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(targetIconSize, targetIconSize);
        }
        else {
            futureTarget = Glide.with(context)
                    .load(ImageUtils.getImageURLForIid(iid))
                    .asBitmap()
                    .transform(new GlideCircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(targetIconSize, targetIconSize);
        }

        Bitmap bitmap = null;
        try {
            // get() waits for the request; any exception, including a failed load, is logged and
            // the method returns null.
            bitmap = futureTarget.get();
        }
        catch (Exception e) {
            LOGGER.e("could not load user image bitmap for iid "+iid+", "+e.toString());
        }

        return bitmap;
    }

    /**
     * A bubble without an image returns null at once. A local file is decoded at a texture size
     * derived from 512; otherwise the remote image is sized from twice the bubble radius for its
     * voter count. If that load fails, the red exclamation drawable is loaded at the same size,
     * and null comes back only if both fail.
     */
    public static Bitmap loadBubbleImageBitmapForOpenGL(Context context, BubbleRecord bubble) {
        Bitmap bitmap = null;

        if (!bubble.hasImage()) {
            return bitmap;
        }
        // Both branches assign this, so the placeholder fallback reuses the size of the request
        // that failed.
        int targetIconSize = 0;

        LocalFileGlideModel model = getGlideModelForBubbleImage(context, bubble);

        FutureTarget<Bitmap> futureTarget;
        if (new File(model.getFilename()).exists()) {
            targetIconSize = TextureManager.getInstance().textureSize(512);
            futureTarget = Glide.with(context).
                    using(new LocalFileGlideModelLoader()).
                    load(model).
                    asBitmap().
                    transform(new GlideCircleTransform(context)).
                    into(targetIconSize, targetIconSize);
        }
        else {
            // A missing voters list counts as zero voters for the radius.
            int voterCount = bubble.getState().getVoters() != null ? bubble.getState().getVoters().size() : 0;
            float bubbleRadius = StateInitializer.getBubbleRadius(voterCount);

            // adjust to a size usable as an OpenGL texture
            targetIconSize = TextureManager.getInstance().textureSize((int)(2.0f * bubbleRadius));

            futureTarget = Glide.with(context)
                    .load(ImageUtils.getImageURLForIid(bubble.getImage()))
                    .asBitmap()
                    .transform(new GlideCircleTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(targetIconSize, targetIconSize);

        }
        try {
            bitmap = futureTarget.get();
        }
        catch (Exception e) {
            LOGGER.e("could not load bubble image bitmap for iid "+bubble.getImage()+", "+e.toString());
            // fall back to the broken image placeholder
            try {
                bitmap = Glide.with(context)
                        .load(R.drawable.bubble_red_exclamation)
                        .asBitmap()
                        .transform(new GlideCircleTransform(context))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(targetIconSize, targetIconSize).get();
            }
            catch (Exception e2) {
                LOGGER.e("could not load bubble image broken placeholder for iid "+bubble.getImage()+", "+e2.toString());
            }
        }
        return bitmap;
    }

    /**
     * Queries the MediaStore orientation column for the image and returns 0 when the query gives
     * no cursor or not exactly one row; otherwise it returns the value from that row.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        final Cursor cursor = context.getContentResolver().query(
                imageUri,
                new String[]{ MediaStore.Images.ImageColumns.ORIENTATION },
                null, null, null);

        if (cursor == null) {
            return 0;
        }

        if (cursor.getCount() != 1) {
            cursor.close();
            return 0;
        }

        // The finally block closes the cursor on the success path; the early return above closes
        // it itself.
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

}
