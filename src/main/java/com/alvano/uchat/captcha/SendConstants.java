package com.alvano.uchat.captcha;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alvano.uchat.application.UchatApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends the phone's numbers to the app's server, which answers which of them belong to app users
 * (a JSON object whose "contacts" field lists them, comma-separated). The server address is the
 * manifest's "sync_server" setting.
 */
public class SendConstants {

	/**
	 * Posts off the UI thread and reports on that thread: onSuccess with the reply text,
	 * onFail with the HTTP status and text, onException when the server can't be reached.
	 */
	public static void sendConstants(final ArrayList<String> numbers, final String uuid, final String pw,
			final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String body = "uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&pw=" + URLEncoder.encode(pw, "UTF-8")
							+ "&numbers=" + URLEncoder.encode(TextUtils.join(",", numbers), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(getServer()).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					String reply = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
					if (code == HttpURLConnection.HTTP_OK) {
						callback.onSuccess(reply);
					} else {
						callback.onFail(code, reply);
					}
				} catch (Exception e) {
					callback.onException(e);
				}
			}
		}).start();
	}

	private static String getServer() throws PackageManager.NameNotFoundException {
		Context ctx = UchatApp.getContext();
		return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("sync_server");
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
