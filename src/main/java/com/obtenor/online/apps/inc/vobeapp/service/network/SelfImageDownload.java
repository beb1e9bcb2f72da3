/*
 * Downloads the image for a given iid and saves it as the local file self.jpg; it runs as a
 * Runnable, for example on ImageDownloadExecutor. After a successful copy it records the time in
 * Settings and schedules release of the current user's image texture.
 */
package com.obtenor.online.apps.inc.vobeapp.service.network;

import android.content.Context;
import android.util.Base64;

import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class SelfImageDownload implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(SelfImageDownload.class);
	
	private Context context;
	private String iid;
	
	public SelfImageDownload(Context aContext, String aIid) {
		context = aContext;
		iid = aIid;
	}

	
	@Override
	public void run() {
		try {
			URL serverUrl = new URL(ImageUtils.getImageURLForIid(iid));
			HttpURLConnection con = (HttpURLConnection) serverUrl.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(60000);
			con.setRequestMethod("GET");
			String basicAuthLogin = "BASIC_AUTH_USER";
			String basicAuthPassword = "BASIC_AUTH_PASSWORD";
			String base64Auth = Base64.encodeToString((basicAuthLogin  + ":" + basicAuthPassword).getBytes(), Base64.NO_WRAP);
			String basicAuthString = "Basic " + base64Auth;
			// Same Basic authorization header as EndpointConnection, Base64 without line wraps.
			con.setRequestProperty("Authorization", basicAuthString);
	
			InputStream in = con.getInputStream();
			FileOutputStream fileOutputStream = null;
			byte[] buffer = new byte[4000];
			int len;
			try {
				fileOutputStream = ImageUtils.getFileOutputStream(context, "self.jpg");
				while (true) {
					len = in.read(buffer);
					if (len < 0)
						break;
					fileOutputStream.write(buffer, 0, len);
				}
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Exception e) {
						// ignore
					}
				}
				in.close();
			}
			// Reached only when the copy finished without exception; any failure, including
			// connection or HTTP errors, is just logged, and Settings and the texture stay
			// unchanged.
			Settings.getInstance().onSelfImageTaken(new Date());
			TextureManager.getInstance().scheduleTextureRelease(TextureManager.CURRENT_USER_IMAGE_TEXTURE_NAME);
		} catch (Exception e) {
			LOGGER.e("failed to download self image with iid " + iid, e);
		}
	}
	
}
