/*
 * Sends JSON POST requests to the app server and returns the reply as a string or as an object.
 * The typed postRequest serializes the entity with the shared Genson instance, postRequestBody
 * performs the HTTP exchange, and readValue deserializes the reply.
 */
package com.obtenor.online.apps.inc.vobeapp.service.network;

import android.util.Base64;

import com.owlike.genson.Genson;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.MapperUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EndpointConnection {

	private static final Logger LOGGER = Logger.getLogger(EndpointConnection.class);

	private static final Genson GENSON = MapperUtils.getGenson();

	public <T> T postRequest(String aPath, Object aEntity, Class<T> aResponseClass) throws IOException {
		String response = postRequest(aPath, aEntity);
		return readValue(response, aResponseClass);
	}
	
	public String postRequest(String aPath, Object aEntity) throws IOException {
		String payload = GENSON.serialize(aEntity);
		return postRequestBody(aPath, payload);
	}
	
	public static <T> T readValue(String aJson, Class<T> aValueType) throws IOException {
		return GENSON.deserialize(aJson, aValueType);
	}

	public String postRequestBody(String aPath, String aJsonBody) throws IOException {

		// aPath is appended as is to the configured server address, as with "/api/getUsers".
		URL serverUrl = new URL(BubblesApp.getInstance().getServerAddress() + aPath);

		HttpURLConnection con = (HttpURLConnection) serverUrl.openConnection();

		// Connecting may take 5 seconds and each read may wait up to 60 seconds; exceeding either
		// raises an IOException to the caller.
		con.setConnectTimeout(5000);
		con.setReadTimeout(60000);

		con.setRequestMethod("POST");

		con.setRequestProperty("Content-Type", "application/json");

		// basic auth
		String basicAuthLogin = "BASIC_AUTH_USER";
		String basicAuthPassword = "BASIC_AUTH_PASSWORD";
		// NO_WRAP keeps the Base64 value on one line, as a header value must not contain line
		// breaks.
		String base64Auth = Base64.encodeToString((basicAuthLogin  + ":" + basicAuthPassword).getBytes(), Base64.NO_WRAP);
		String basicAuthString = "Basic " + base64Auth;
		con.setRequestProperty("Authorization", basicAuthString);

		con.setDoOutput(true);
		byte[] jsonBodyBytes = aJsonBody.getBytes("UTF-8");

		try {
			OutputStream os = con.getOutputStream();
			os.write(jsonBodyBytes);
			os.close();

			// For an error status getInputStream throws IOException, so non-success replies reach
			// the caller as exceptions; disconnect in finally runs on both paths.
			InputStream inputStream = con.getInputStream();

			String responseBody = readStream(inputStream);

			return responseBody;
		} finally {
			con.disconnect();
		}
	}
	
	private String readStream(InputStream aInputStream) throws IOException {

		StringBuilder stringBuilder = new StringBuilder();

		// Reads 4000-char chunks until the reader returns -1, decoding as UTF-8 to match the
		// request encoding.
		char[] tmpBuffer = new char[4000];

		InputStreamReader inputStreamReader = new InputStreamReader(aInputStream, "UTF-8");
		while (true) {

			int len = inputStreamReader.read(tmpBuffer);

			if (len < 0)
				break;

			stringBuilder.append(tmpBuffer, 0, len);
		}

		inputStreamReader.close();

		return stringBuilder.toString();
	}

	
}
