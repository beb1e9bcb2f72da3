package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;
import java.util.Date;

/**
 * Saves the user's own picture as self.jpg, sends "user_image_saved", uploads it and queues
 * "updateUser" with the new image id. Before registration the picture is only saved.
 */
public class SaveProfilePictureTask extends SavePictureTask {

    private static final Logger LOGGER = Logger.getLogger(SaveProfilePictureTask.class);

    /**
     * A picture already cropped, turned by rotation + extraRotation degrees.
     */
    public SaveProfilePictureTask(Context context, Uri imageUri, int rotation, int extraRotation, int size) {
        super(context, imageUri, rotation + extraRotation, size, null);
    }

    public SaveProfilePictureTask(Context context, Uri imageUri, int size, RectF cropRectRelative) {
        super(context, imageUri, 0, size, cropRectRelative);
    }

    @Override
    public void execute() {
        byte[] jpeg;
        try {
            jpeg = savePicture("self.jpg");
        } catch (IOException e) {
            LOGGER.e("unable to save profile picture", e);
            return;
        }
        Settings.getInstance().onSelfImageTaken(new Date());
        TextureManager.getInstance().scheduleTextureRelease(TextureManager.CURRENT_USER_IMAGE_TEXTURE_NAME);
        sendLocalBroadcast(createLocalBroadcast("user_image_saved"));

        String iid = upload(jpeg);
        if (iid != null) {
            CommandQueueItem commandQueueItem = new CommandQueueItem("updateUser");
            commandQueueItem.setParameter("image", iid);
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }
    }
}
