/*
 * Each public method that answers through a Callback queues a task on one static worker thread, so
 * calls from all instances run one at a time in submission order, and every callback runs on that
 * thread. getDeviceIdentifier waits on a one-shot latch that setAdvertId opens. getNextCheck and
 * setNextCheck go through request, and any exception it throws reaches the caller as
 * callback.error.
 */
package de.ixravan.mobile.qsi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Talks to the QSI endpoint (the string resource "qsi_url") over HTTP on a worker thread.
 */
public class QSIClientImpl implements QSIClient {

	private static final String TAG = "QSIClient";

	/**
	 * Shared and single-threaded, so the up to 4 s wait in getDeviceIdentifier also delays every
	 * task queued behind it.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final String appName;
	private final String userAgent;
	private final String baseUrl;
	private volatile AppInfo appInfo;
	private volatile String advertId;
	/**
	 * Opened by the first setAdvertId; later calls change only the value.
	 */
	private final CountDownLatch advertIdHanded = new CountDownLatch(1);
	private volatile boolean tracking = true;
	private boolean debug = false;

	public QSIClientImpl(Context context, String appName, String userAgent) {
		this.appName = appName;
		this.userAgent = userAgent;
		int urlId = context.getResources().getIdentifier("qsi_url", "string", context.getPackageName());
		// Id 0 means the app has no "qsi_url" string; every request then fails.
		baseUrl = urlId != 0 ? context.getString(urlId) : null;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setAdvertId(String advertId) {
		this.advertId = advertId;
		advertIdHanded.countDown();
	}

	public void setTracking(boolean flag) {
		tracking = flag;
	}

	public void setDebug(boolean flag) {
		debug = flag;
	}

	public void getAppInfo(final Callback<AppInfo> callback) {
		executor.execute(() -> {
			if (appInfo != null)
				callback.success(appInfo);
			else
				callback.error(new IllegalStateException("no app info set"));
		});
	}

	public void getDeviceIdentifier(final Callback<String> callback) {
		executor.execute(() -> {
			try {
				// SpringMobileSurvey hands the id from its own thread, polling for about 3 s
				advertIdHanded.await(4, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then falls through to the same null check as a
				// timeout.
				Thread.currentThread().interrupt();
			}
			// After a timeout advertId is still null, so the caller gets an error; a later call
			// sees any id set in between.
			if (advertId != null)
				callback.success(advertId);
			else
				callback.error(new IllegalStateException("no device identifier set"));
		});
	}

	public void getNextCheck(final Callback<Nextcheck> callback) {
		executor.execute(() -> {
			try {
				// A null nextCheck means request adds no "nc" parameter.
				final JSONObject answer = new JSONObject(request("nextcheck", null));
				callback.success(new Nextcheck() {
					public String getPayLoad() {
						// Read from the parsed answer on each call. A missing "payload" gives ""
						// and a missing "delta" gives 0, which the interface reads as "ask now".
						return answer.optString("payload", "");
					}

					public long getDelta() {
						return answer.optLong("delta", 0L);
					}
				});
			} catch (Exception e) {
				callback.error(e);
			}
		});
	}

	public void setNextCheck(final String nextCheck, final Callback<Void> callback) {
		executor.execute(() -> {
			try {
				// The body is ignored; success only means the server answered 2xx.
				request("setnextcheck", nextCheck);
				callback.success(null);
			} catch (Exception e) {
				callback.error(e);
			}
		});
	}

	private String request(String path, String nextCheck) throws IOException {
		if (!tracking)
			throw new IllegalStateException("tracking is off");
		if (baseUrl == null)
			throw new IllegalStateException("no QSI endpoint set");
		// For path "nextcheck", this appends /nextcheck and adds the app and device parameters,
		// each value encoded by Uri.Builder.
		Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendPath(path)
				.appendQueryParameter("app", appName)
				.appendQueryParameter("device", advertId);
		if (nextCheck != null)
			uri.appendQueryParameter("nc", nextCheck);
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
		try {
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			int status = connection.getResponseCode();
			if (debug)
				Log.d(TAG, path + ": " + status);
			// A non-2xx status throws before the body is read.
			if (status < 200 || status >= 300)
				throw new IOException("QSI answered " + status);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// All bytes are collected first and decoded once, so a UTF-8 character split across
			// two 1024-byte chunks still decodes correctly.
			for (int n; (n = in.read(chunk)) != -1; )
				body.write(chunk, 0, n);
			return body.toString("UTF-8");
		} finally {
			// Runs on every path, including an exception thrown by getResponseCode.
			connection.disconnect();
		}
	}
}
