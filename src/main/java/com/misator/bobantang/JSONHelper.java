/*
 * Fetches a URL with an HTTP GET under 10-second connect and read timeouts, reads the whole body
 * into memory and parses it as one UTF-8 JSON object.
 */
package com.misator.bobantang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads JSON from the app's servers. */
public class JSONHelper {

	/** The JSONObject that an HTTP GET of url answers. */
	public static JSONObject getJSONObject(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			// This runs on success and on any exception, so the connection is released even when
			// reading or parsing fails.
			conn.disconnect();
		}
	}
}
