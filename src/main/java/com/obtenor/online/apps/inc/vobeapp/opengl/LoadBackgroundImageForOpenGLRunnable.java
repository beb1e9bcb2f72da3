/*
 * Loads a background drawable by name on whatever thread runs it, and hands the decoded bitmap to
 * TextureManager. The name is fixed by BackgroundManager, then looked up as a drawable in the app
 * package, where id 0 means no match. Bitmaps are stored under the unaltered bgimage name, not the
 * fixed one. A missing resource is only logged, and no bitmap is handed over.
 */
package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;

public class LoadBackgroundImageForOpenGLRunnable implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(LoadBackgroundImageForOpenGLRunnable.class);

  private Context context;
  private String bgimage;

  public LoadBackgroundImageForOpenGLRunnable(Context context, String bgimage) {
    this.context = context;
    this.bgimage = bgimage;
  }

  @Override
  public void run() {
    long timeStart = System.currentTimeMillis();
    Resources resources = context.getResources();
    String fixedbg = BackgroundManager.fixExtension(bgimage);
    int resourceId = resources.getIdentifier(fixedbg, "drawable", "com.obtenor.online.apps.inc.vobeapp");
    if (resourceId != 0) {
      Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
      long timeStop = System.currentTimeMillis();
      LOGGER.i("loading of " + fixedbg + " took " + (timeStop - timeStart) + " ms");
      TextureManager.getInstance().setBitmapOfBackgroundTexture(bgimage, bitmap);
    } else {
      LOGGER.e("failed to get resourceId for resource: " + fixedbg);
    }
  }
}
