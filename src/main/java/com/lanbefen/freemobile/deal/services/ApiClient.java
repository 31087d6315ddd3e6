/*
 * Runs every request on a shared pool of four threads and posts the outcome back through a
 * main-looper Handler, so callbacks run on the UI thread in the order requests finish. Form posts,
 * the login-then-signup post, the GET and the multipart upload all use open for the timeouts and
 * read for the status check and body. Any exception on the way becomes a null reply. uploadImage
 * builds its session from the context stored by the latest getInstance call, so getInstance must
 * have been called first.
 */
package com.lanbefen.freemobile.deal.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanbefen.freemobile.deal.utils.UserSession;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's HTTP requests off the main thread and hands each reply's body to its
 * ApiCallback on the main thread; null for a network failure or a non-2xx status.
 */
public class ApiClient {

	/**
	 * Connect and read timeout in milliseconds, set on every connection by open.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Separator between the multipart parts in uploadImage. It must not occur inside any field
	 * value or in the image bytes.
	 */
	private static final String BOUNDARY = "----MojoBoundary7MA4YWxkTrZu0gW";

	private static ApiClient instance;

	private Context context;
	/**
	 * Up to four requests run at once and further ones wait in the queue, so callbacks can arrive
	 * out of call order.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(4);

	private ApiClient() {
	}

	/**
	 * The one client; it keeps the latest caller's application context (read by uploadImage).
	 */
	public static synchronized ApiClient getInstance(Context context) {
		if (instance == null)
			instance = new ApiClient();
		// Falls back to the given context when it has no application context.
		instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	/**
	 * POSTs the params form-encoded (UTF-8) to url.
	 */
	public void post(final String url, final Map<String, ?> params, final ApiCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// postForm returns null on any failure, so the callback always fires and gets null
				// in that case.
				deliver(callback, postForm(url, params));
			}
		});
	}

	/**
	 * POSTs the params to loginUrl; when the reply's status is "3" (no such account) the same
	 * params are posted to signupUrl and that reply is handed on.
	 */
	public void post(final String loginUrl, final String signupUrl, final Map<String, String> params,
			final ApiCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String response = postForm(loginUrl, params);
				// Only a reply that parses with status "3" triggers the second post. A failed
				// login (null) or an unparsable body is delivered as it is.
				if (response != null) {
					try {
						if ("3".equals(new JSONObject(response).optString("status")))
							response = postForm(signupUrl, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				deliver(callback, response);
			}
		});
	}

	/**
	 * GETs url.
	 */
	public void get(final String url, final ApiCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					// An exception while opening or reading leaves the response null.
					HttpURLConnection connection = open(url);
					connection.setRequestMethod("GET");
					response = read(connection);
				} catch (Exception e) {
					e.printStackTrace();
				}
				deliver(callback, response);
			}
		});
	}

	/**
	 * Uploads the picture as a PNG (multipart part "image") with the session's user id and tokens
	 * to the upload path.
	 */
	public void uploadImage(final Bitmap bitmap, final ApiCallback callback) {
		// The session is read on the calling thread when the upload is queued, not when it runs.
		UserSession session = new UserSession(context);
		final String url = session.getBaseUrl() + session.getUploadPicturePath();
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("user_id", session.getUserId());
		// The user id is sent under both field names.
		fields.put("userId", session.getUserId());
		fields.put("token", session.getToken());
		fields.put("auth_token", session.getAuthToken());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					// The quality value has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

					HttpURLConnection connection = open(url);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					for (Map.Entry<String, String> field : fields.entrySet()) {
						// Each field becomes one part: the boundary line, its name header, a blank
						// line, then the value. A null value is sent empty.
						out.write(("--" + BOUNDARY + "\r\n"
								+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
								+ (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes("UTF-8"));
					}
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\n"
							+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
					out.write(png.toByteArray());
					// The closing boundary has two trailing dashes, which ends the body.
					out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
					out.flush();
					out.close();
					response = read(connection);
				} catch (Exception e) {
					e.printStackTrace();
				}
				deliver(callback, response);
			}
		});
	}

	private String postForm(String url, Map<String, ?> params) {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, ?> param : params.entrySet()) {
					// Pairs are joined with '&' and both key and value are URL-encoded, e.g. {a="x
					// y", b=null} gives "a=x+y&b=".
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue().toString(), "UTF-8"));
				}
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			HttpURLConnection connection = open(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known beforehand, so the request is streamed with a fixed
			// Content-Length.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			return read(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	/**
	 * The body of a 2xx reply; null for any other status.
	 */
	private String read(HttpURLConnection connection) throws Exception {
		try {
			int code = connection.getResponseCode();
			// e.g. 200 or 204 have their body read, while 404 or 500 give null.
			if (code < 200 || code > 299)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Disconnect runs on every path, including the early null return and read errors.
			connection.disconnect();
		}
	}

	private void deliver(final ApiCallback callback, final String response) {
		// A fresh main-looper Handler is used for each reply, which puts the callback on the UI
		// thread. With a null callback the reply is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onResponse(response);
			}
		});
	}
}
