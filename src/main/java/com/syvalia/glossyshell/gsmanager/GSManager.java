/*
 * A singleton that loads the app configuration from disk when it is built, refreshes it from a
 * remote zip archive with ETag checks, and sets up push, analytics and audience-measurement
 * libraries from that configuration. Builder.build creates the single instance that getInstance
 * returns, and every other call relies on the Builder's context and config URL. reloadConfig
 * downloads into a temporary directory and moves it onto the permanent config directory. It then
 * re-runs push and tracking setup on the main thread before calling back. Push payloads are routed
 * to the weakly held TabsController, either directly or through a confirmation dialog.
 */
package com.syvalia.glossyshell.gsmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.syvalia.glossyshell.GlossyShell;
import com.syvalia.glossyshell.GlossyShellHelper;
import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.common.DataRetrieveListener;
import com.syvalia.glossyshell.common.GSDialogFragment;
import com.syvalia.glossyshell.common.LocationUpdateListener;
import com.syvalia.glossyshell.common.NewsLocationModel;
import com.syvalia.glossyshell.dialog.PushChannelSelectDialog;
import com.syvalia.glossyshell.gspush.GSPushChannelsSubcriptionManager;
import com.syvalia.glossyshell.gspush.GSPushNotificationService;
import com.syvalia.glossyshell.gspush.onesignal.OneSignalPushWrapper;
import com.syvalia.glossyshell.tabactivity.TabsController;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.firebase.FirebaseApp;
import com.zalroto.oewa.OEWAWrapper;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;
import de.infonline.lib.iomb.IOMB;
import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup;
import de.ixravan.mobile.survey.SpringMobileSurvey;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSManager
{
    public static final String sGSManagerLogTag = "sGSManagerLOGTag";
    public static final String sGSManagerPreferences = "sGSManagerPreferences";
    /**
     * Preference key for the last accepted ETag, so conditional requests still work after a
     * restart.
     */
    public static final String sGSConfigETagKey = "sGSConfigETagKey";
    public static final String sGSConfigPushChannelsKey = "sGSConfigPushChannelsKey";
    public static final String sGSManagerSubscribedPushChannelIds = "sGSManagerSubscribedPushChannelIds";
    public static final String sGSManagerUnsubscribedPushChannelIds = "sGSManagerUnsubscribedPushChannelIds";

    /**
     * Directory names below the app's internal files directory; a download is extracted into the
     * tmp directory and only renamed onto the config directory once it parses as a valid config.
     */
    public static final String sConfigDirectoryPath = "config";
    public static final String sTmpConfigDirectoryPath = "tmp_config";
    /**
     * Only an archive entry with exactly this name, at the archive root, is parsed into a
     * GSConfig; other entries are extracted next to it.
     */
    private static final String sConfigJSONFileName = "config.json";
    /**
     * Assigned only by Builder.build, and each build replaces the previous instance.
     */
    private static GSManager sInstanceHolder;

    /**
     * Static, so it always holds the builder of the most recently constructed instance, which
     * supplies the context and config URL.
     */
    private static GSManager.Builder mBuilder;
    /**
     * Null when no valid config was found on disk and no reload has replaced it; most config
     * readers return early on null.
     */
    private GSConfig mConfig;
    /**
     * Kept so that a new reload can cancel one that is still running.
     */
    private AsyncTask<URL, Integer, GSManager.ReloadConfigTaskResult> mReloadConfigTask;
    /**
     * Cached ETag; while it is null, getConfigETag reads the stored value from preferences again.
     */
    private String mConfigETag;
    /**
     * Weak, so the manager does not keep the tab UI alive; every use checks for a missing or
     * cleared reference.
     */
    private WeakReference<TabsController> mTabController;
    /**
     * Pending push state, stored by pushNotificationReceived and read when the dialog's positive
     * button is clicked.
     */
    private String mPushCurrentTarget, mPushCurrentURL;
    private String mPushCurrentTitle, mPushCurrentText;
    /**
     * Set only by setupGoogleAnalytics; the tracking methods do nothing while it is null.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Private preferences file that holds the config ETag.
     */
    private SharedPreferences mPreferences;

    // Location
    private LocationRequest locationRequest;
    /**
     * Kept so that stopLocationUpdates can remove the same callback that was registered.
     */
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Atomic because IOMB.create delivers its measurement asynchronously through subscribe; once
     * one is stored, later startOEWA20 calls do not create another.
     */
    private AtomicReference<Measurement> measurement = new AtomicReference<>();

    /**
     * Throws until Builder.build has run at least once.
     */
    public static synchronized GSManager getInstance()
    {
        if (sInstanceHolder == null)
            throw new RuntimeException("It is required to build the manager instance before getInstance");

        return sInstanceHolder;
    }

    /**
     * Order matters here. Preferences and the location client need the builder's context, and push
     * setup needs the config that was just loaded from disk. On a first run nothing is on disk, so
     * push is not set up here; setupPush after a reload takes over that role.
     */
    private GSManager(GSManager.Builder builder)
    {
        mBuilder = builder;
        mPreferences = mBuilder.mContext.getSharedPreferences(sGSManagerPreferences, Context.MODE_PRIVATE);

        // WebView remote debugging is turned on only when the app is built as debuggable.
        if ((0 != (mBuilder.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Initialize location client
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(mBuilder.mContext);

        // Initialize AppendedUserAgentString here
        GlossyShell.setUserAgentAndAppendString(mBuilder.mContext, null);

        // Reads only the local copy; a fresh install gets null here.
        mConfig = loadExistingConfig();

        // Push-Frameworks initialisieren
        if (mBuilder.mContext != null && mConfig != null)
            initializePushNotificationFramework(mBuilder.mContext, mConfig);
    }

    /**
     * Firebase and OneSignal are each gated by their own config flag, and OneSignal also needs a
     * non-null app id. Its lifecycle and click listeners are registered after initialization.
     */
    private void initializePushNotificationFramework(Context context, GSConfig config)
    {
        // (Firebase initialisieren)
        if (config.isGoogleFirebaseEnabled())
            FirebaseApp.initializeApp(context);

        // OneSignal initialisieren
        if (config.isOneSignalEnabled() && config.getOneSignalAppId() != null)
        {
            OneSignalPushWrapper oneSignal = new OneSignalPushWrapper(new WeakReference<>(context));
            oneSignal.initializeOneSignal(context, getOneSignalAppId(config));
            oneSignal.setupForegroundLifecycleListener();
            oneSignal.setupPushNotificationClickListener();
        }
    }

    /**
     * Logs the configured OneSignal app id and returns it unchanged.
     */
    private String getOneSignalAppId(GSConfig config)
    {
        Log.d("GSManager", "BuildConfig: Release > APP_ID: " + config.getOneSignalAppId());

        return config.getOneSignalAppId();
    }

    /**
     * Requests high-accuracy updates every 10000 ms, accepting them as often as every 2000 ms.
     * Each result is forwarded to the listener. Each call replaces the stored request and
     * callback, so stopLocationUpdates removes only the most recent registration.
     */
    public void startLocationUpdates(LocationUpdateListener locationUpdateListener)
    {
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(2000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = new SettingsClient(mBuilder.mContext);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Forwards only the newest location of each delivered batch; a null listener is ignored.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult)
            {
                if (locationUpdateListener != null)
                    locationUpdateListener.onLocationUpdated(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability)
            {
            }
        };

        // Returns without registering when neither fine nor coarse location permission is granted,
        // so the caller must obtain one of them first.
        if (ActivityCompat.checkSelfPermission(mBuilder.mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mBuilder.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Looper.myLooper() delivers callbacks on the calling thread's looper, so this must be
        // called from a thread that has one, such as the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Does nothing before startLocationUpdates has created a callback.
     */
    public void stopLocationUpdates()
    {
        if (fusedLocationClient != null && locationCallback != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Returns null when no controller was set or when the weak reference has been cleared.
     */
    public TabsController getTabController()
    {
        if (mTabController == null)
            return null;

        return mTabController.get();
    }

    public void setTabController(WeakReference<TabsController> tabController)
    {
        mTabController = tabController;
    }

    /**
     * Reads the shell version from an integer resource.
     */
    public int getCurrentGlossyShellVersion()
    {
        return mBuilder.mContext.getResources().getInteger(R.integer.glossyshell__version);
    }

    public String getFileProviderAuthority()
    {
        return mBuilder.mFileProviderAuthority;
    }

    /**
     * Cancels any running reload, then fetches the config URL on the thread pool. The callback
     * runs on the main thread after the push and tracking setup has run again. Without a config
     * URL the callback fires at once with failure. A cancelled task does not reach onPostExecute,
     * so its callback is not called.
     */
    public void reloadConfig(GSManager.ReloadConfigCallback callback)
    {
        if (mBuilder != null && mBuilder.mConfigURL != null)
        {
            if (mReloadConfigTask != null)
                mReloadConfigTask.cancel(true);

            mReloadConfigTask = new AsyncTask<URL, Integer, GSManager.ReloadConfigTaskResult>()
            {
                protected GSManager.ReloadConfigTaskResult doInBackground(URL... urls)
                {
                    GSManager.ReloadConfigTaskResult taskResult = new GSManager.ReloadConfigTaskResult();
                    // Fails without an error message when no URL was passed.
                    if (urls.length < 1 || urls[0] == null)
                    {
                        taskResult.mSuccess = false;
                        return taskResult;
                    }

                    URL downloadURL = urls[0];
                    HttpURLConnection urlConnection = null;

                    try
                    {
                        urlConnection = (HttpURLConnection)downloadURL.openConnection();
                        // Caching is disabled so that the status code and ETag come from the
                        // server rather than a local cache.
                        urlConnection.setUseCaches(false);

                        // Conditional request: with a stored ETag the server can answer 304
                        // instead of sending the archive again.
                        if (getConfigETag() != null)
                            urlConnection.addRequestProperty("If-None-Match", getConfigETag());

                        urlConnection.connect();

                        int statusCodeValue = urlConnection.getResponseCode();
                        // The new ETag is read here but stored only after the extracted files have
                        // been moved into place.
                        String stringNewETag = urlConnection.getHeaderField("Etag");

                        // Check if config was not modified
                        if (statusCodeValue == 304)
                        {
                            taskResult.mSuccess = true;
                            taskResult.mError = null;
                            taskResult.mConfigChanged = false;
                            return taskResult;
                        }

                        // Check if config was updated
                        if (statusCodeValue == 200)
                        {
                            InputStream inputStream = urlConnection.getInputStream();

                            GSConfig updatedConfig = null;
                            if (inputStream != null)
                                updatedConfig = unpackAndParseConfig(inputStream);

                            // Check if config is valid
                            if (updatedConfig != null && updatedConfig.isValidConfig())
                            {
                                // mConfig is replaced before the move. If the move fails, the new
                                // config stays in memory while the stored ETag is cleared, so the
                                // next reload downloads in full.
                                mConfig = updatedConfig;
                                // Make the temp config files permanent
                                if (makeTmpConfigPermanent())
                                {
                                    // Only if the mover was succesfull save the new etag
                                    setConfigETag(stringNewETag);
                                }
                                taskResult.mSuccess = true;
                                taskResult.mError = null;
                                taskResult.mConfigChanged = true;
                                return taskResult;
                            }
                            // An empty, unparseable or invalid body gives failure with a null
                            // error.
                            taskResult.mSuccess = false;
                            taskResult.mError = null;
                            taskResult.mConfigChanged = false;
                            return taskResult;
                        }
                        // Unexpected status code
                        taskResult.mSuccess = false;
                        taskResult.mError = null;
                        taskResult.mConfigChanged = false;
                        return taskResult;
                    }
                    catch (Exception e)
                    {
                        // Only an exception supplies an error text to the callback.
                        taskResult.mSuccess = false;
                        taskResult.mError = e.getLocalizedMessage();
                        taskResult.mConfigChanged = false;
                        return taskResult;
                    }
                    finally
                    {
                        // The connection is released on every path, including the early returns.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }

                // Runs on the main thread whatever the result, so tracking and push are rebuilt
                // from whatever mConfig now holds before the caller is told.
                protected void onPostExecute(GSManager.ReloadConfigTaskResult result)
                {
                    super.onPostExecute(result);
                    // Update Whole Push Framework
                    setupPush();
                    // Tracking Framework
                    setupGoogleAnalytics();
                    setupOEWASpringMobile();
                    startOEWA20();
                    callback.onReloadConfig(result.mSuccess, result.mError, result.mConfigChanged);
                }
            };
            // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
            // behind them on the serial executor.
            mReloadConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[] {mBuilder.mConfigURL});
        }
        else
        {
            callback.onReloadConfig(false, null, false);
        }
    }

    /**
     * Fetches JSON from the config's marker list URL and turns each element of its "articles"
     * array into a NewsLocationModel. The listener is called on the main thread. mConfig must be
     * non-null when this is called. A fetch error, a null URL or a JSON error leads to
     * onDataRetreiveError.
     */
    public void loadListOfMarkersFromConfig(DataRetrieveListener dataRetrieveListener)
    {
        AsyncTask<String, String, JSONObject> task = new AsyncTask<String, String, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(String... strings)
            {
                if (strings.length < 1 || strings[0] == null)
                    return null;

                String url = strings[0];

                URLConnection urlConnection;
                BufferedReader reader = null;

                try
                {
                    URL markerListURL = new URL(url);

                    urlConnection = markerListURL.openConnection();

                    InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                    reader = new BufferedReader(inputStreamReader);

                    StringBuffer stringBuffer = new StringBuffer();
                    String line;

                    // readLine drops line breaks, which does not change JSON because newlines are
                    // only whitespace there.
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuffer.append(line);
                    }

                    // The whole body must be one JSON object; anything else throws and is reported
                    // as null.
                    return new JSONObject(stringBuffer.toString());
                }
                catch (Exception ex)
                {
                    Log.e(GSManager.class.getCanonicalName(), "loadListOfMarkersFromConfig", ex);
                    return null;
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                List<NewsLocationModel> list = new ArrayList<>();

                if (jsonObject != null)
                {
                    try
                    {
                        // A missing "articles" key throws and leads to the error callback; an
                        // empty array gives success with an empty list.
                        JSONArray array = jsonObject.getJSONArray("articles");
                        for (int i = 0; i < array.length(); i++)
                        {
                            // Get the JSON object representing the marker
                            JSONObject markerObject = (JSONObject) array.get(i);

                            JSONObject location = markerObject.optJSONObject("location");

                            // optDouble yields NaN when lat or lon is absent or not numeric.
                            double latitude = location.optDouble("lat");
                            double longitude = location.optDouble("lon");

                            // Missing text fields become empty strings through optString.
                            String title = markerObject.optString("title");
                            String articleUrl = markerObject.optString("article_url");
                            String teaserImageUrl = markerObject.optString("teaser_image_url");
                            String date = markerObject.optString("date");

                            // Create and add a NewsLocationModel object to the list
                            NewsLocationModel newsLocationModel = new NewsLocationModel(latitude, longitude, title, articleUrl, teaserImageUrl, date);
                            list.add(newsLocationModel);
                        }
                        // Success is reported only after every element has been parsed; a
                        // JSONException partway through discards the partial list.
                        if (dataRetrieveListener != null)
                        {
                            dataRetrieveListener.onDataRetreiveSuccess(list);
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(GSManager.class.getCanonicalName(), "Failure", e);
                        if (dataRetrieveListener != null)
                        {
                            dataRetrieveListener.onDataRetreiveError();
                        }
                    }
                }
                else // If something went wrong while retrieving the data, the parsing will be skipped
                {
                    if (dataRetrieveListener != null)
                    {
                        dataRetrieveListener.onDataRetreiveError();
                    }
                }
            }
        };

        // The marker URL is passed as the task's only parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mConfig.getMarkerListURL());
    }

    public GSConfig getConfig()
    {
        return mConfig;
    }

    /**
     * Both paths end with a separator so that file names can be appended directly.
     */
    private String getTmpConfigDirectoryPath()
    {
        return mBuilder.mContext.getFilesDir().getAbsolutePath() + "/" + sTmpConfigDirectoryPath + "/";
    }

    private String getConfigDirectoryPath()
    {
        return mBuilder.mContext.getFilesDir().getAbsolutePath() + "/" + sConfigDirectoryPath + "/";
    }

    /**
     * Also persists null; putString with a null value removes the key from preferences.
     */
    private void setConfigETag(String newtag)
    {
        mConfigETag = newtag;
        mPreferences.edit().putString(sGSConfigETagKey, mConfigETag).apply();
    }

    /**
     * Lazily loads the ETag from preferences the first time it is needed.
     */
    private String getConfigETag()
    {
        if (mConfigETag == null)
            mConfigETag = mPreferences.getString(sGSConfigETagKey, null);
        return mConfigETag;
    }

    /**
     * Deletes depth-first so that each directory is empty before File.delete runs on it. For a
     * path that does not exist, delete simply returns false, and the result is ignored.
     */
    private void deleteFileDirectory(String filePath)
    {
        File file = new File(filePath);

        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteFileDirectory(child.getAbsolutePath());
            }
        }

        file.delete();
    }

    private void createDirectory(String directoryPathName)
    {
        File dir = new File(directoryPathName);

        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * Replaces the config directory with the tmp directory by deleting the former and then
     * renaming the latter. If the rename fails, the ETag is cleared and the config directory is
     * removed. The next start then finds no config, and the next reload downloads unconditionally.
     */
    private boolean makeTmpConfigPermanent()
    {
        deleteFileDirectory(this.getConfigDirectoryPath());

        boolean isSuccess = new File(this.getTmpConfigDirectoryPath()).renameTo(new File(this.getConfigDirectoryPath()));

        if ( !isSuccess )
        {
            this.setConfigETag(null);
            deleteFileDirectory(this.getConfigDirectoryPath());
        }

        return isSuccess;
    }

    // Try to load an saved config from the disk
    private GSConfig loadExistingConfig()
    {
        String filePath = this.getConfigDirectoryPath() + sConfigJSONFileName;
        GSConfig config = parseDataFromDisk(filePath);

        if (config != null && config.isValidConfig()) {
            return config;
        }
        return null;
    }

    /**
     * Clears the tmp directory and extracts every entry of the archive into it. The result is the
     * config parsed from the root config.json, or null if that entry is absent. It is also null
     * when any write or zip error occurs.
     */
    private GSConfig unpackAndParseConfig(InputStream inputStream)
    {
        GSConfig config = null;
        deleteFileDirectory(this.getTmpConfigDirectoryPath());

        FileOutputStream fout = null;
        try
        {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null)
            {
                // Entry names are resolved against the tmp directory.
                File f = new File(this.getTmpConfigDirectoryPath(), ze.getName());
                // Skip entries that would be extracted outside the temporary directory
                if (!f.getCanonicalPath().startsWith(new File(this.getTmpConfigDirectoryPath()).getCanonicalPath() + File.separator))
                    continue;
                if (ze.isDirectory())
                {
                    if (!f.isDirectory())
                    {
                        f.mkdirs();
                    }
                }
                else
                {
                    // Parent directories are created because an archive may list a file without a
                    // preceding entry for its directory.
                    File parent = f.getParentFile();
                    if (parent != null && !parent.isDirectory())
                    {
                        parent.mkdirs();
                    }
                    try
                    {
                        fout = new FileOutputStream(f);
                        // Copies in 1024-byte chunks; zin.read returns -1 at the end of the
                        // current entry, not at the end of the archive.
                        final byte[] buffer = new byte[1024];
                        int count = 0;
                        while ( (count = zin.read(buffer)) != -1)
                        {
                            fout.write(buffer, 0, count);
                        }

                        // The entry is parsed from disk only after it has been fully written. A
                        // nested path such as "sub/config.json" does not match. If the name
                        // appears twice, the later entry's result is kept.
                        if (ze.getName().equals(sConfigJSONFileName))
                            config = parseDataFromDisk(this.getTmpConfigDirectoryPath() + ze.getName());

                        zin.closeEntry();
                    }
                    catch (IOException error)
                    {
                        // An incomplete config set is not used
                        Log.e(sGSManagerLogTag, error.getLocalizedMessage());
                        // A write failure abandons the whole archive. Partial files left in tmp
                        // are removed by the next call, which clears the directory first.
                        return null;
                    }
                    finally
                    {
                        if (fout != null)
                        {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            }
            // The streams are closed only on the success path.
            zin.close();
            inputStream.close();
        }
        catch (Exception error)
        {
            Log.e(sGSManagerLogTag, error.getLocalizedMessage());
            config = null;
        }

        return config;
    }

    /**
     * Reads the file as text and wraps it in a GSConfig. Returns null when the file is missing,
     * unreadable or not valid JSON, each case being logged. Any other exception from the GSConfig
     * constructor is caught by the inner handler and also gives null.
     */
    private GSConfig parseDataFromDisk(String filePath)
    {
        try
        {
            File file = new File(filePath);

            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                Log.e(sGSManagerLogTag, String.format("Couldn't load file: %s", filePath));
            }

            if (is == null)
                return null;

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                GSConfig config = null;
                StringBuilder jsonStringBuilder = new StringBuilder();
                String line;
                while ( (line = reader.readLine()) != null )
                    jsonStringBuilder.append(line).append("\n");
                try
                {
                    config = new GSConfig(new JSONObject(jsonStringBuilder.toString()));
                }
                catch (JSONException e)
                {
                    // Invalid JSON leaves config null; the streams are still closed and null is
                    // returned.
                    Log.e(sGSManagerLogTag, "Couldn't understand json: " + e.getLocalizedMessage());
                }
                reader.close();
                is.close();
                return config;
            }
            catch (Exception e)
            {
                Log.e(sGSManagerLogTag, "Couldn't parse json");
                is.close();
            }
        }
        catch (Exception e)
        {
            Log.e(sGSManagerLogTag, String.format("Couldn't load file: %s", filePath));
        }

        return null;
    }

    /**
     * Passes the current config, which may be null, to the channel subscription manager.
     */
    private void setupPush()
    {
        GSPushChannelsSubcriptionManager.getInstance().syncWithPushChannelsFromConfig(mConfig);
    }

    /**
     * Uses execute(), so the send queues on the default serial executor; its boolean result is
     * discarded.
     */
    public void sendRegistrationIdToBackendInBackground(final String registrationId)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... arg0)
            {
                sendRegistrationIdToBackend(registrationId);
                return null;
            }
        }.execute();
    }

    /*
        Return true if the registration was successfully sent to the backend, false if not.
    */
    protected boolean sendRegistrationIdToBackend(String registrationId)
    {
        if (mConfig == null)
        {
            return false;
        }
        if (mConfig.getProductionPushKey() == null)
        {
            return false;
        }

        String urlString = mBuilder.mContext.getString(R.string.push_register_url);
        HttpURLConnection httpConnection = null;

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", registrationId);
            jsonObject.put("platform", "gcm");
            jsonObject.put("application_key", this.mConfig.getProductionPushKey());

            String jsonString = jsonObject.toString();

            URL url = new URL(urlString);
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setDoOutput(true);

            httpConnection.connect();

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpConnection.getOutputStream());
            outputStreamWriter.write(jsonString, 0, jsonString.length());
            // Flushing sends the body; getResponseCode then waits for the server's answer.
            outputStreamWriter.flush();

            int responseCode = httpConnection.getResponseCode();
            if (responseCode == 200 || responseCode == 201 || responseCode == 304)
            {
                return true;
            }
            return false;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // The connection is released on every path.
            if (httpConnection != null) {
              httpConnection.disconnect();
            }
        }
    }

    /**
     * Runs only for OEWA version 2 or higher and only when a site exists for this device type. The
     * measurement is created only while none has been delivered yet. The session is initialized
     * and started again on each call from onCreate or a reload.
     */
    private void startOEWA20()
    {
        if (mConfig == null)
        {
            return;
        }
        if (mConfig.getOewaVersion() < 2)
        {
            // No OEWA Version 2.x enabled -> don't use spring mobile 2.x
            return;
        }

        String springSite = getSpringSite();

        if (springSite == null)
        {
            return;
        }

        // Without a base URL only the session below is set up, not the measurement.
        if (mConfig.getOewaIOMbBaseUrl() != null)
        {
            if (measurement.get() == null)
            {
                IOMB.create(
                        new IOMBATSetup(mConfig.getOewaIOMbBaseUrl(), springSite, null, null)
                ).subscribe(m -> measurement.set(m));
            }
        }

        IOLSession.getSessionForType(IOLSessionType.OEWA).initIOLSession(
                mBuilder.mContext,
                springSite,
                false,
                IOLSessionPrivacySetting.LIN
        );

        IOLSession.getSessionForType(IOLSessionType.OEWA).startSession();
    }

    /*
        Sets up Google Analytics (if configured). Reads Tracking ID from the config.
    */
    private void setupGoogleAnalytics()
    {
        if (mConfig == null)
        {
            return;
        }
        if (mConfig.getGoogleAnalyticsId() == null)
        {
            return;
        }

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(mBuilder.mContext);

        mAnalyticsTracker = analytics.newTracker(mConfig.getGoogleAnalyticsId());
        analytics.setAppOptOut(false);
    }

    /*
        Starts SpringMobile session to concrete INFOnline endpoint. Reads Application- and Spring-Site from config.
    */
    private void setupOEWASpringMobile()
    {
            if (mConfig == null)
            {
                return;
            }
            if (mConfig.getOewaVersion() >= 2)
            {
                // No OEWA Version 1.x enabled -> don't use spring mobile 1.x
                return;
            }

            String springSite = getSpringSite();
            String springApplication = getOewaApplication();

            if (springSite == null || springApplication == null)
            {
                return;
            }

            if (springSite.isEmpty() || springApplication.isEmpty())
            {
                return;
            }

            //get the OEWAWrapper instance
            OEWAWrapper oewa = OEWAWrapper.instance();

            //initialize it with site and application
            oewa.initialize(springSite, springApplication, mBuilder.mContext);
    }

    /**
     * Chooses the tablet or phone site depending on the device.
     */
    private String getSpringSite()
    {
        if (mConfig == null)
        {
            return null;
        }

        if (GlossyShellHelper.isTablet(mBuilder.mContext))
        {
            return mConfig.getOewaTabletSite();
        }
        return mConfig.getOewaPhoneSite();
    }

    private String getOewaApplication()
    {
        if (mConfig == null)
        {
            return null;
        }
        return mConfig.getOewaApplication();
    }

    /*
        Returns SpringMobile instance for custom surveys if surveys are enabled in the config.
        The returned object can then be used to fetch and show the surveys.
    */
    public SpringMobileSurvey createOEWASpringSurveyInstance(Activity activity)
    {
        SpringMobileSurvey survey = null;
        if (mConfig == null)
        {
            return null;
        }
        if (!mConfig.isOewaSurveyEnabled())
        {
            // Surveys are disabled in the config
            return null;
        }

        String springSite = getSpringSite();
        String springApplication = getOewaApplication();

        if (springSite == null || springApplication == null)
        {
            return null;
        }

        survey = new SpringMobileSurvey(springSite, springApplication, activity);
        survey.setDebug(false);

        return survey;
    }

    /**
     * Sets the screen name on the tracker, then sends a screen view hit.
     */
    public void trackGoogleAnalyticsScreen(String name)
    {
        if (mAnalyticsTracker == null)
        {
            return;
        }

        mAnalyticsTracker.setScreenName(name);
        mAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Does nothing until setupGoogleAnalytics has created a tracker.
     */
    public void trackGoogleAnalyticsEvent(String category, String action, String label, int value)
    {
        if (mAnalyticsTracker == null)
        {
            return;
        }

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * replaceAll removes the prefix wherever it occurs, not only at the start. For example,
     * "/cgi-bin/ivw/CP/news" becomes "news". The pattern contains no regex metacharacters, so it
     * matches literally.
     */
    public void trackOEWAPath(String path)
    {
        if (path == null)
        {
            return;
        }

        // Strip OEWA prefix from path
        String strippedPath = path.replaceAll("/cgi-bin/ivw/CP/", "");

        //track page
        OEWAWrapper.instance().trackPage(strippedPath);
    }

    /**
     * Looks up the tab's config for the current device type and logs an Appeared view event with
     * its impression category. Requires a non-null config. Unknown tabs and tabs without a
     * category are ignored.
     */
    public void trackOEWAPageImpressionForTabWithId(String tabId)
    {
        boolean isTablet = GlossyShellHelper.isTablet(mBuilder.mContext);
        GSTabConfig config = getConfig().getTabConfig(tabId, isTablet);
        if (config == null)
        {
            // No or unknown tab id
            return;
        }
        if (config.getOewaPageImpressionCategory() == null)
        {
            // Tracking not set up for this tab
            return;
        }

        // Log an Appeared view event for the tab's category
        IOLViewEvent event = new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, config.getOewaPageImpressionCategory(), null);
        IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(event);
    }

    /**
     * Sets up tracking, starts the session and records the app start, then syncs push. After that
     * it handles a push payload carried in the launch intent. The payload extra is removed from
     * the intent when it is read, so passing the same Intent again does not handle it twice.
     */
    public void onCreate(Intent intent)
    {
        setupGoogleAnalytics();
        setupOEWASpringMobile();
        startOEWA20();

        // Started here for every OEWA version, in addition to the start inside startOEWA20.
        IOLSession.getSessionForType(IOLSessionType.OEWA).startSession();
        //use this event in Activity.onCreate to track an app start
        OEWAWrapper.instance().trackAppStart();

        setupPush();

        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(GSPushNotificationService.ORPUSH_JSON_STRING))
        {
            try
            {
                JSONObject orPushJson = extractAndRemoveORPushJson(intent);
                // A "url" extra on the intent overrides any url inside the payload. A missing or
                // invalid payload makes put throw, which is caught below.
                if (extras.containsKey("url")) {
                    orPushJson.put("url", extras.getString("url"));
                }
                if (orPushJson != null)
                {
                    // A non-null intent makes pushNotificationReceived open the tab directly
                    // instead of showing a dialog.
                    pushNotificationReceived(orPushJson, intent);
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Records a foreground event with the OEWA wrapper.
     */
    public void onStart()
    {
        String label = "spring.FOREGROUND";

        // Track an action event called "spring.FOREGROUND"
        OEWAWrapper.instance().trackAction(label);
    }

    /**
     * Records a background event with the OEWA wrapper.
     */
    public void onStop()
    {
        String label = "spring.BACKGROUND";

        // Track an action event called "spring.BACKGROUND"
        OEWAWrapper.instance().trackAction(label);
    }

    /**
     * Records the app close and ends the OEWA session.
     */
    public void onDestroy()
    {
        //use this event in Activity.finish() to track an app close
        OEWAWrapper.instance().trackAppClose();
        IOLSession.getSessionForType(IOLSessionType.OEWA).terminateSession();

    }

    /**
     * Ignores messages without a "url". While the app is running (intent null) and a title or text
     * is present, the push is stored and a confirmation dialog is shown. In every other case the
     * target and url open directly. Nothing happens without a live tab controller.
     */
    public void pushNotificationReceived(JSONObject message, Intent intent)
    {
        Log.d(sGSManagerLogTag, String.format("RECEIVED PUSH Notification: %s",  message != null ? message.toString() : "message:null"));

        if (message != null)
        {
            try
            {
                if (message.has("url"))
                {
                    // Message "Title", "Text" can be nil
                    String title = message.has("title") ? message.getString("title") : null;
                    String text = message.has("text") ? message.getString("text") : null;
                    String url = message.getString("url");
                    // Target is optional.
                    String target = message.has("target") ? message.getString("target") : null;

                    if (text != null || title != null)
                    {
                        if (intent == null)
                        {
                            // Push Notification whilst running.
                            mPushCurrentTarget = target;
                            mPushCurrentURL = url;

                            // org.json returns the text "null" for a JSON null value, so such a
                            // title is shown as empty; text gets no such handling.
                            if (title != null && title.equalsIgnoreCase("null"))
                            {
                                title = "";
                            }

                            mPushCurrentTitle = title;
                            mPushCurrentText = text;

                            showPushDialog();
                        }
                        else
                        {
                            // Notification open by pressing the push notification.
                            if (mTabController == null || mTabController.get() == null)
                                return;
                            mTabController.get().openTab(target, url);
                        }
                    }
                    else
                    {
                        if (mTabController == null || mTabController.get() == null)
                            return;

                        mTabController.get().openTab(target, url);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a dialog with the stored title and text. The positive button opens the stored target
     * and url and then clears all four fields. The negative button leaves them until the next push
     * overwrites them. Without a live tab controller the dialog is not shown.
     */
    private void showPushDialog()
    {
        GSDialogFragment dialog;

        dialog = GSDialogFragment.createInstance(mPushCurrentTitle, mPushCurrentText, "Abbrechen", "Öffnen");
        dialog.setButtonClickDelegate(new GSDialogFragment.ButtonClickDelegate()
        {
            @Override
            public void onPositiveButtonClick()
            {
                if (mTabController != null && mTabController.get() != null)
                    mTabController.get().openTab(mPushCurrentTarget, mPushCurrentURL);

                mPushCurrentURL = null;
                mPushCurrentTarget = null;

                mPushCurrentTitle = null;
                mPushCurrentText = null;
            }

            @Override
            public void onNegativeButtonClick()
            {

            }
        });

        if (mTabController != null && mTabController.get() != null)
            mTabController.get().showDialogFragment(dialog, GSDialogFragment.sGSDialogFragmentTag);
    }

    /**
     * Shows the push channel selection dialog only when a live tab controller exists.
     */
    public void showPushChannelSelectDialog()
    {
        PushChannelSelectDialog pushChannelSelectDialog = PushChannelSelectDialog.newInstance();

        if (mTabController != null && mTabController.get() != null)
            mTabController.get().showDialogFragment(pushChannelSelectDialog, PushChannelSelectDialog.TAG);
    }

    /**
     * Returns null when there is no intent, no extras, no payload key or the JSON is invalid. The
     * extra is removed before parsing, so it is consumed even when parsing fails.
     */
    private JSONObject extractAndRemoveORPushJson(Intent intent)
    {
        if (intent == null || intent.getExtras() == null)
            return null;
        if ( !intent.getExtras().containsKey(GSPushNotificationService.ORPUSH_JSON_STRING) )
            return null;
        String messageJsonString = intent.getExtras().getString(GSPushNotificationService.ORPUSH_JSON_STRING);
        intent.removeExtra(GSPushNotificationService.ORPUSH_JSON_STRING);
        try {
            return new JSONObject(messageJsonString);
        } catch (JSONException err) {
            Log.d(GSManager.class.getCanonicalName(), err.toString());
            return null;
        }
    }

    /**
     * Collects the context and config URL that build requires, plus the optional FileProvider
     * authority returned by getFileProviderAuthority.
     */
    public static class Builder
    {
        private Context mContext;
        private URL mConfigURL;
        private String mFileProviderAuthority;

        public Builder(Context context)
        {
            mContext = context;
        }

        /**
         * A malformed URL fails immediately with a RuntimeException instead of at build time.
         */
        public GSManager.Builder setConfigURL(String configURL)
        {
            try
            {
                mConfigURL = new URL(configURL);
            }
            catch (MalformedURLException e)
            {
                throw new RuntimeException(e);
            }

            return this;
        }

        public GSManager.Builder setFileProviderAuthority(String fileProviderAuthority)
        {
            mFileProviderAuthority = fileProviderAuthority;
            return this;
        }

        /**
         * Each call builds a new instance and replaces the singleton. The constructor reads the
         * config from disk and initializes the SDKs on the calling thread.
         */
        public GSManager build()
        {
            if (mContext == null)
            {
                throw new RuntimeException("The context is null. Please specify a not null context");
            }
            else if (mConfigURL == null)
            {
                throw new RuntimeException("You have to setConfigURL:defaultConfigPath: before build");
            }
            else
            {
                sInstanceHolder = new GSManager(this);
                return sInstanceHolder;
            }
        }
    }

    /**
     * success and configChanged are both true only after a 200 response with a valid config; error
     * is non-null only when an exception occurred.
     */
    public interface ReloadConfigCallback
    {
        void onReloadConfig(boolean success, String error, boolean configChanged);
    }

    /**
     * Result passed from the background download to onPostExecute; mError is set only in the
     * exception path.
     */
    private static class ReloadConfigTaskResult
    {
        public boolean mSuccess;
        public String mError;
        public boolean mConfigChanged;

        private ReloadConfigTaskResult()
        {
        }
    }

}
