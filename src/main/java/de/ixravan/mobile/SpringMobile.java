/*
 * commit merges the caller's parameters with the site, app name, version, hashed device id and
 * time, stores the result in the buffer and queues sendBuffered on the shared sender thread.
 * sendBuffered hands the oldest hit to send, which turns its non-null entries into a GET query,
 * attaches the stored cookies and passes every Set-Cookie of the answer to keepCookie. The buffer
 * and the cookie store share one directory per site.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import de.ixravan.util.android.PersistentCookieStore;
import de.ixravan.util.android.PersistentRingBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * OEWA v1 tracker. Every committed hit is first stored in a persistent ring buffer, then the
 * buffer is sent in order to the measurement endpoint; a hit leaves the buffer only once the
 * server accepted it, so hits survive a failed send and a restart.
 */
public class SpringMobile {

	private static final String TAG = "SpringMobile";
	private static final String VERSION = "1.0";
	/**
	 * Capacity in hits handed to PersistentRingBuffer.
	 */
	private static final int BUFFER_SIZE = 200;
	/**
	 * One sender for all instances keeps the hits of each buffer in order.
	 */
	private static final ExecutorService sSender = Executors.newSingleThreadExecutor();

	protected String userAgentString;
	protected String androidId;
	protected String advertisingId;
	protected volatile boolean gidDoneFlag;
	protected String appVersion;
	protected String appName;

	private final String site;
	private final String endpoint;
	private boolean debug = false;
	private boolean tracking = true;
	private PersistentRingBuffer buffer;
	private PersistentCookieStore cookieStore;

	public SpringMobile(String site, String appName, Context context) {
		this.site = site;
		this.appName = appName;
		// May be null; send then sets no User-Agent header.
		userAgentString = System.getProperty("http.agent");
		// Never sent as is; commit sends only its SHA-256 hash.
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// versionCode as a decimal string. On failure it stays null, and send then leaves "av"
			// out of the query.
			appVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			debug("no app version: " + e);
		}
		// No advertising-id service is asked, so the attempt is over at once and advertisingId stays
		// null.
		gidDoneFlag = true;

		// Looked up by name. Id 0 means the app has no such string: endpoint is then null and
		// sendBuffered returns at once, so hits only pile up in the buffer.
		int endpointId = context.getResources().getIdentifier("oewa_measurement_url", "string", context.getPackageName());
		endpoint = endpointId != 0 ? context.getString(endpointId) : null;

		// For site "abc" this is files/spring/abc, so each site keeps its own buffer and its own
		// cookies.
		File dir = new File(context.getFilesDir(), "spring" + File.separator + site);
		try {
			buffer = new PersistentRingBuffer(BUFFER_SIZE, dir, (a, b) -> a.equals(b) ? 0 : 1);
			cookieStore = new PersistentCookieStore(dir);
		} catch (IOException e) {
			// buffer then stays null, and commit drops every hit.
			Log.e(TAG, "cannot open buffer: " + e);
		}
	}

	public String getVersion() {
		return VERSION;
	}

	public void setDebug(boolean flag) {
		debug = flag;
	}

	public void setTracking(boolean flag) {
		tracking = flag;
	}

	public boolean isTracking() {
		return tracking;
	}

	protected void debug(String message) {
		if (debug)
			Log.d(TAG, message);
	}

	/**
	 * One-way hash (SHA-256, hex) of an id, so the id itself never leaves the device.
	 */
	protected String encrypt(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With tracking off or no buffer, the hit is dropped and nothing is stored. The five keys are
	 * put after the copy, so they replace any caller entries with the same names.
	 */
	public void commit(Map<String, Object> parms) {
		if (!tracking || buffer == null)
			return;
		// The copy keeps the caller's map unchanged.
		HashMap<String, Object> hit = new HashMap<>(parms);
		hit.put("s", site);
		hit.put("app", appName);
		hit.put("av", appVersion);
		// advertisingId is never set in this class, so without an ANDROID_ID the value is null and
		// send skips "did".
		hit.put("did", androidId != null ? encrypt(androidId) : advertisingId);
		hit.put("ts", System.currentTimeMillis());
		buffer.push(hit);
		debug("committed " + hit);
		// Each commit queues a full drain. A drain that finds the buffer already empty does
		// nothing, and hits left by a failed send are tried again only on the next commit.
		sSender.execute(this::sendBuffered);
	}

	private void sendBuffered() {
		if (endpoint == null)
			return;
		// Stops at the first failure, so later hits never overtake an unsent earlier one.
		while (buffer.size() > 0) {
			Object hit = buffer.peek();
			if (!send((Map<?, ?>) hit))
				return;
			// peek left the hit in place; it is removed only now, after the server accepted it.
			buffer.pop(hit);
		}
	}

	private boolean send(Map<?, ?> hit) {
		HttpURLConnection connection = null;
		try {
			// For hit {s=abc, ts=5} and an endpoint without "?", the URL becomes
			// endpoint?s=abc&ts=5&, with pairs in map order and each key and value URL-encoded.
			StringBuilder query = new StringBuilder(endpoint).append(endpoint.contains("?") ? "&" : "?");
			for (Map.Entry<?, ?> entry : hit.entrySet()) {
				if (entry.getValue() != null)
					query.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append('&');
			}
			// Drops the trailing '&', or the lone '?' or '&' when every value was null.
			connection = (HttpURLConnection) new URL(query.substring(0, query.length() - 1)).openConnection();
			if (userAgentString != null)
				connection.setRequestProperty("User-Agent", userAgentString);
			// Expired cookies are removed first, so they are never sent.
			cookieStore.clearExpired(new Date());
			StringBuilder cookieHeader = new StringBuilder();
			// Pairs are joined as "a=1; b=2".
			for (Cookie cookie : cookieStore.getCookies())
				cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
			if (cookieHeader.length() > 0)
				connection.setRequestProperty("Cookie", cookieHeader.toString());

			// This call performs the request; the headers read below belong to the answer.
			int status = connection.getResponseCode();
			// The header name is matched without regard to case, and one value may hold several
			// cookies, which HttpCookie.parse splits apart.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
					for (String value : header.getValue())
						for (HttpCookie httpCookie : HttpCookie.parse(value))
							keepCookie(httpCookie, connection.getURL().getHost());
			debug("sent " + hit + ": " + status);
			// Only a 2xx status counts as accepted; any other status, a redirect included, keeps
			// the hit buffered.
			return status >= 200 && status < 300;
		} catch (IOException e) {
			debug("send failed, hit stays buffered: " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A cookie whose name and value are both already stored is not added again.
	 */
	private void keepCookie(HttpCookie httpCookie, String host) {
		for (Cookie cookie : cookieStore.getCookies())
			if (cookie.getName().equals(httpCookie.getName()) && cookie.getValue().equals(httpCookie.getValue()))
				return;
		BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
		// Without a Domain attribute, the cookie belongs to the host that set it.
		cookie.setDomain(httpCookie.getDomain() != null ? httpCookie.getDomain() : host);
		cookie.setPath(httpCookie.getPath());
		// A max age of -1 (no Max-Age or Expires) sets no expiry date. Max-Age=3600 expires now +
		// 3,600,000 ms, and 0 expires at once, so the next clearExpired removes it.
		if (httpCookie.getMaxAge() >= 0)
			cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
		cookieStore.addCookie(cookie);
	}
}
