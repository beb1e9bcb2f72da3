/*
 * Extends the shared save-and-upload steps for the user's own picture: execute saves self.jpg,
 * then records the capture time, schedules the current user image texture for release and sends
 * "user_image_saved", and only then uploads. A returned image id becomes an "updateUser" command.
 * Without one, an unregistered user gets one static receiver that waits for "registration_success"
 * and then queues a fresh task reading self.jpg.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;
import java.util.Date;

/**
 * Saves the user's own picture as self.jpg, sends "user_image_saved", uploads it and queues
 * "updateUser" with the new image id. A picture taken before registration (onboarding) is uploaded
 * from self.jpg once the registration succeeds.
 */
public class SaveProfilePictureTask extends SavePictureTask {

    private static final Logger LOGGER = Logger.getLogger(SaveProfilePictureTask.class);

    /**
     * Shared by every instance and non-null only while a receiver is registered, so repeated saves
     * before registration register just one.
     */
    private static BroadcastReceiver uploadAfterRegistration;

    /**
     * A picture already cropped, turned by rotation + extraRotation degrees.
     */
    public SaveProfilePictureTask(Context context, Uri imageUri, int rotation, int extraRotation, int size) {
        // No crop rect, so the shared steps take the centre square of the rotated picture.
        super(context, imageUri, rotation + extraRotation, size, null);
    }

    public SaveProfilePictureTask(Context context, Uri imageUri, int size, RectF cropRectRelative) {
        // The media store orientation still applies; no rotation is added to it.
        super(context, imageUri, 0, size, cropRectRelative);
    }

    @Override
    public void execute() {
        byte[] jpeg;
        try {
            // On failure nothing follows: no broadcast, no upload, no command.
            jpeg = savePicture("self.jpg");
        } catch (IOException e) {
            LOGGER.e("unable to save profile picture", e);
            return;
        }
        Settings.getInstance().onSelfImageTaken(new Date());
        TextureManager.getInstance().scheduleTextureRelease(TextureManager.CURRENT_USER_IMAGE_TEXTURE_NAME);
        sendLocalBroadcast(createLocalBroadcast("user_image_saved"));

        // Null both when unregistered and when the upload failed; only the unregistered case waits
        // for registration.
        String iid = upload(jpeg);
        if (iid != null) {
            CommandQueueItem commandQueueItem = new CommandQueueItem("updateUser");
            commandQueueItem.setParameter("image", iid);
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        } else if (!Settings.getInstance().isRegistered() && uploadAfterRegistration == null) {
            uploadAfterRegistration = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Other messages on the same action leave the receiver registered.
                    if ("registration_success".equals(intent.getStringExtra("message"))) {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        // Cleared so that a later save before registration can register again.
                        uploadAfterRegistration = null;
                        // Size 512 with no crop: the centre square of self.jpg is taken and
                        // written back to self.jpg before upload.
                        TaskQueueManager.getInstance().addToQueue(new SaveProfilePictureTask(context,
                                Uri.fromFile(ImageUtils.getSelfImageFile(context)), 512, null));
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(uploadAfterRegistration, new IntentFilter("localBroadcast"));
        }
    }
}
