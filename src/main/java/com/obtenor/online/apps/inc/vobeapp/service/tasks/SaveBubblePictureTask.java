/*
 * Stores a bubble picture on the device, records it on the bubble in the local store, then uploads
 * it and queues a server command. The constructors decide from a null bid whether the bubble is
 * new and, if so, give it a local id. execute writes the JPEG, saves the bubble in one
 * transaction, announces the saved image, uploads it and queues createBubble or updateBubble. The
 * file name, bubble record and queued command all use the same pid and bid, so the bid must be
 * settled before execute runs.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;

import java.io.IOException;
import java.util.Date;

/**
 * Saves the picture of a bubble as pid@bid@bubble.jpg and uploads it. Without a bid a new bubble
 * with the given state and title is created with it, as CreateBubbleTask does, and "createBubble"
 * is queued with the image id; otherwise "updateBubble" is. Sends "bubble_image_saved" with the
 * bid as "savebubblebid".
 */
public class SaveBubblePictureTask extends SavePictureTask {

    private static final Logger LOGGER = Logger.getLogger(SaveBubblePictureTask.class);

    private final String pid;
    private final String bid;
    private final boolean newBubble;
    private final BubbleState bubbleState;
    private final String title;

    /**
     * A picture already cropped, turned by rotation + extraRotation degrees.
     */
    public SaveBubblePictureTask(Context context, String pid, String bid, Uri imageUri, int rotation, int extraRotation,
                                 int size, BubbleState bubbleState, String title) {
        // The two rotations are added and no crop rectangle is passed. Example: rotation 90 and
        // extraRotation 180 give 270.
        this(context, pid, bid, imageUri, rotation + extraRotation, size, null, bubbleState, title);
    }

    public SaveBubblePictureTask(Context context, String pid, String bid, Uri imageUri, int size, RectF cropRectRelative,
                                 BubbleState bubbleState, String title) {
        // A crop rectangle is passed together with rotation 0.
        this(context, pid, bid, imageUri, 0, size, cropRectRelative, bubbleState, title);
    }

    private SaveBubblePictureTask(Context context, String pid, String bid, Uri imageUri, int rotation, int size,
                                  RectF cropRectRelative, BubbleState bubbleState, String title) {
        super(context, imageUri, rotation, size, cropRectRelative);
        this.pid = pid;
        // Whether the bubble is new must be decided from the original bid, before the line below
        // replaces a null bid.
        this.newBubble = bid == null;
        // A new bubble gets a locally generated id, which then serves as the file name part, the
        // record bid and the command parameter.
        this.bid = newBubble ? IdUtils.generateLocalID() : bid;
        this.bubbleState = bubbleState;
        // A null title becomes an empty string and any other is trimmed, so "  Beach " becomes
        // "Beach".
        this.title = title != null ? title.trim() : "";
    }

    @Override
    public void execute() {
        byte[] jpeg;
        try {
            // savePicture writes the file and returns the JPEG bytes that are uploaded below.
            jpeg = savePicture(ImageUtils.getBubbleFileName(pid, bid));
        } catch (IOException e) {
            LOGGER.e("unable to save bubble picture", e);
            // When the write fails, nothing is stored, broadcast, uploaded or queued.
            return;
        }

        // One timestamp serves both as the created time of a new bubble and as the image update
        // time.
        final Date now = new Date();
        // The bubble changes run in one transaction, so a new bubble's fields, image time and
        // state are saved together.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                BubbleRecord bubbleRecord;
                if (newBubble) {
                    bubbleRecord = new BubbleRecord();
                    bubbleRecord.setPid(pid);
                    bubbleRecord.setBid(bid);
                    bubbleRecord.setTitle(title);
                    // Can be null when the current user is not found among the participants; the
                    // bubble is then created without a creator aid.
                    bubbleRecord.setCreatoraid(getOwnAid());
                    bubbleRecord.setCreated(now);
                    bubbleRecord.setState(bubbleState);
                } else {
                    // An existing bubble is fetched for update, and the texture named after its
                    // old image is scheduled for release.
                    bubbleRecord = Cache.getInstance().getBubbleForUpdate(pid, bid);
                    TextureManager.getInstance().scheduleTextureRelease(TextureManager.getImageTextureName(bubbleRecord.getImage()));
                }
                bubbleRecord.setImageUpdate(now);
                // A bubble without a state keeps none; only an existing state is marked as having
                // an image.
                if (bubbleRecord.getState() != null) {
                    bubbleRecord.getState().setHasImage(true);
                }
                Cache.getInstance().saveBubble(bubbleRecord);
            }
        });
        // Sent after the transaction and before the upload, so listeners learn of the stored
        // picture without waiting for the network.
        sendLocalBroadcast(createLocalBroadcast("bubble_image_saved").putExtra("savebubblebid", bid));

        // Can return null. For an existing bubble the picture then stays stored only locally,
        // because no command is queued.
        String iid = upload(jpeg);
        CommandQueueItem commandQueueItem = new CommandQueueItem(newBubble ? "createBubble" : "updateBubble");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("bid", bid);
        if (newBubble) {
            commandQueueItem.setParameter("title", title);
        }
        if (iid != null) {
            commandQueueItem.setParameter("bgimage", iid);
        }
        // A new bubble is queued even without an image id, with its pid, bid and title. An
        // existing bubble is queued only when the upload returned an id.
        if (newBubble || iid != null) {
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }
    }

    /**
     * The aid of the current user in the poll, or null.
     */
    private String getOwnAid() {
        // Looks up the current user among the poll's participants, using the uid from Settings.
        ParticipantRecord participantRecord = PollUtils.getParticipantByUid(pid, Settings.getInstance().getUid());
        if (participantRecord == null) {
            LOGGER.e("users aid not found for poll " + pid);
            return null;
        }
        return participantRecord.getAid();
    }
}
