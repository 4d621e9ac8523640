/*
 * Keeps HTTP cookies in a list and mirrors it in a file named ".cookie.ser" under the given
 * directory. The constructor loads that file, and every change rewrites the whole file, with each
 * cookie wrapped in SerializableCookie. All access locks on the list, so the nested calls to
 * writeCookies from inside a lock are fine because Java locks are reentrant. I/O errors are
 * printed, not thrown.
 */
package de.ixravan.util.android;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class PersistentCookieStore implements CookieStore {
	private List<Cookie> cookies;
	private File cookieFile;

	public PersistentCookieStore(File cookieDir) throws IOException {
		cookies = new ArrayList<Cookie>();
		cookieDir.mkdirs();
		cookieFile = new File(cookieDir.getAbsolutePath() + File.separator + ".cookie.ser");
		// A new file gets an empty stream header written first, so readCookies can open it as an
		// object stream.
		if (!cookieFile.exists()) {
			cookieFile.createNewFile();
			writeCookies();
		}
		readCookies();
	}

	protected void writeCookies() {
		try {
			synchronized(cookies) {
				// FileOutputStream truncates the file, so it ends up holding exactly the current
				// list.
				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cookieFile))) {
					for (Cookie cookie : cookies)
						oos.writeObject(new SerializableCookie(cookie));
					oos.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void readCookies() {
		if (!cookieFile.exists())
			return;
		synchronized(cookies) {
			cookies.clear();
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(cookieFile));
				// The loop ends when readObject throws EOFException at the end of the stream,
				// which is caught below as the normal exit.
				while (true) {
					SerializableCookie cookie = (SerializableCookie) ois.readObject();
					if (cookie == null)
						break;
					cookies.add(cookie.getCookie());
				}
				} catch (EOFException eofe) {
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (ois != null)
						try {
							ois.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
		}
	}

	@Override
	public void addCookie(Cookie cookie) {
		if (cookie == null)
			throw new NullPointerException("parameter cookie may not be null");
		synchronized(cookies) {
			// A cookie with the same name, domain and path replaces the stored one
			for (int i = 0; i < cookies.size(); i++) {
				Cookie stored = cookies.get(i);
				// Adding ("sid", "a.com", "/") removes a stored ("sid", "a.com", "/") but keeps
				// ("sid", "a.com", "/x"); null domains or paths match only each other.
				if (stored.getName().equals(cookie.getName()) && Objects.equals(stored.getDomain(), cookie.getDomain()) && Objects.equals(stored.getPath(), cookie.getPath()))
					cookies.remove(i--);
			}
			cookies.add(cookie);
			writeCookies();
		}
	}

	@Override
	public void clear() {
		synchronized(cookies) {
			cookies.clear();
			writeCookies();
		}
	}


	@Override
	public boolean clearExpired(Date date) {
		// A null date removes nothing and returns false.
		if (date == null)
			return false;
		synchronized(cookies) {
			boolean removed = false;
			for (int i = 0; i < cookies.size(); i++) {
				Date expirationDate = cookies.get(i).getExpiryDate();
				// Cookies with no expiry date are never removed here.
				if (expirationDate != null && expirationDate.before(date)) {
						cookies.remove(i);
						// stay on this index, the next cookie has moved into it
						i--;
						removed = true;
					}
				}
				// The file is rewritten only if at least one cookie was removed.
				if (removed)
					writeCookies();
			return removed;
		}
	}

	@Override
	public List<Cookie> getCookies() {
		synchronized(cookies) {
			// Returns a copy, so callers can iterate without the lock and changes to it do not
			// touch the store.
			return new ArrayList<Cookie>(cookies);
		}
	}
}
