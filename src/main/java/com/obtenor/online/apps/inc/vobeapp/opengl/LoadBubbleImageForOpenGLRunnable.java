/*
 * Loads a bubble's image bitmap through ImageUtils and schedules it for texture preparation. The
 * texture is named after the bubble's image id. A null bitmap schedules nothing.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class LoadBubbleImageForOpenGLRunnable implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(LoadBubbleImageForOpenGLRunnable.class);
  private Context context;
  private BubbleRecord bubbleRecord;

  public LoadBubbleImageForOpenGLRunnable(Context context, BubbleRecord bubbleRecord) {
    this.context = context;
    this.bubbleRecord = bubbleRecord;
  }

  @Override
  public void run() {
    Bitmap bitmap = ImageUtils.loadBubbleImageBitmapForOpenGL(context, bubbleRecord);
    if (bitmap != null) {
      String name = TextureManager.getImageTextureName(bubbleRecord.getImage());
      TextureManager.getInstance().scheduleTexturePrepare(name, bitmap);
    }
  }
}
