package de.ixravan.mobile.qsi;

/**
 * Client of the QSI survey service: knows the app and the device, and asks the service when the
 * device may be invited next. Every answer comes through a Callback, off the main thread.
 */
public interface QSIClient {

	/**
	 * Each request is answered once, with either success or error.
	 */
	interface Callback<T> {
		void success(T response);
		void error(Throwable e);
	}

	interface AppInfo {
		String getLibraryVersion();
		String getAppVersion();
		String getAppName();
		String getSiteName();
		String getProductName();
	}

	interface Nextcheck {
		/**
		 * The sample payload (JSON) for a device in the sample, empty otherwise.
		 */
		String getPayLoad();

		/**
		 * Milliseconds until the device may be asked again; zero or less means now.
		 */
		long getDelta();
	}

	void setAppInfo(AppInfo appInfo);

	void setAdvertId(String advertId);

	void setTracking(boolean flag);

	void setDebug(boolean flag);

	void getAppInfo(Callback<AppInfo> callback);

	void getDeviceIdentifier(Callback<String> callback);

	void getNextCheck(Callback<Nextcheck> callback);

	/**
	 * success carries null, since this request has no answer value.
	 */
	void setNextCheck(String nextCheck, Callback<Void> callback);
}
