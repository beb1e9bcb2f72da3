/*
 * Loads a user image bitmap by iid and schedules it for texture preparation under the texture name
 * derived from that iid; a null bitmap schedules nothing.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class LoadUserImageForOpenGLRunnable implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(LoadUserImageForOpenGLRunnable.class);
  private Context context;
  private String iid;

  public LoadUserImageForOpenGLRunnable(Context context, String iid) {
    this.context = context;
    this.iid = iid;
  }

  @Override
  public void run() {
    Bitmap bitmap = ImageUtils.loadUserImageBitmapForOpenGL(context, iid);
    if (bitmap != null) {
      String name = TextureManager.getImageTextureName(iid);
      TextureManager.getInstance().scheduleTexturePrepare(name, bitmap);
    }
  }
}
