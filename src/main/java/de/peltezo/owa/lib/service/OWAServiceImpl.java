/*
 * Runs the survey invitation as a chain of asynchronous QSI callbacks: app info, then device id,
 * then next check. Each step starts only from the previous step's success callback, and an error
 * at any step logs and ends the chain. DataStorage keys ("appIdentifier", "deviceId", "site",
 * "an", and others) are the state shared between steps, and buildSurveyURL and sendMeasurePoint
 * read values that earlier steps wrote. If the next check allows it, the code parses a sample,
 * sends INVITATION and SHOW measure points and shows a dialog on the main thread.
 */
package de.peltezo.owa.lib.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.adapter.OWAServiceVendorAdapter;
import de.peltezo.owa.lib.utils.DataStorage;
import de.peltezo.owa.lib.utils.JSONParser;
import de.peltezo.owa.lib.utils.OWALogger;
import de.peltezo.owa.lib.utils.URLBuilder;
import de.peltezo.owa.lib.view.DialogBuilder;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class OWAServiceImpl implements OWAService, OWAServiceVendorAdapter {

    private static final String TAG = OWAServiceImpl.class.getName();

    private final Context context;
    private final QSIClient qsiClient;
    private final SpringMobile springMobile;

    /**
     * ncBusy guards setNextCheck and gncBusy guards getNextCheck; each is taken with
     * compareAndSet, so of two callers arriving at once only one passes.
     */
    private AtomicBoolean ncBusy;
    private AtomicBoolean gncBusy;

    public OWAServiceImpl(final Context context, final QSIClient qsiClient, final SpringMobile springMobile) {
        this.context = context;
        this.qsiClient = qsiClient;
        this.springMobile = springMobile;
        // Both flags start released; each is set back to false in every callback of the request it
        // guards.
        this.ncBusy = new AtomicBoolean(false);
        this.gncBusy = new AtomicBoolean(false);
    }

    public void clear() {
        // Wipes only the DataStorage data; the busy flags and the injected clients stay as they
        // are.
        DataStorage.clearData(context);
    }

    public void checkUserInvitation() {
        // First we need to get the identifier of the app from QSI
        requestAppInfo();
    }

    private void requestNextCheck() {
        // If a getNextCheck request is still outstanding, a new call returns without doing
        // anything.
        if (!gncBusy.compareAndSet(false, true)) {
            return;
        }

        // getNextcheck Check for Sample to get Data
        qsiClient.getNextCheck(new QSIClient.Callback<QSIClient.Nextcheck>() {
            public void success(QSIClient.Nextcheck nextcheck) {
                // Release LOCK for GNC: the request is answered, whichever way the payload goes.
                gncBusy.set(false);
                final String response = nextcheck.getPayLoad();
                OWALogger.logDebugMessage(TAG, "Response: " + response);
                // A null or empty payload, or a positive delta, means nothing is shown now, and
                // the else branch logs it.
                if (response != null && !response.equals("") && isAllowedToAsk(nextcheck)) {
                    SampleConfiguration sample = null;
                    try {
                        sample = JSONParser.parseSamplePayload(context, response);
                        // Number of unit from GNC
                        sample.setAn(DataStorage.getStringValue(context, "an"));
                    } catch (JSONException e) {
                        OWALogger.logErrorMessage(TAG, e.getMessage());
                        return;
                    } catch (Exception e) {
                        // Other exceptions fall through with sample possibly null.
                        OWALogger.logErrorMessage(TAG, e.getMessage());
                    }

                    if (sample != null) {
                        // When setNextCheck is still busy, the whole invitation is dropped: no
                        // measure point and no dialog.
                        if (!ncBusy.compareAndSet(false, true)) {
                            OWALogger.logDebugMessage(TAG, "SetNextcheck is currently busy");
                            return;
                        }
                        // Send measure point for Invitation
                        sendMeasurePoint(MeasurePointType.INVITATION, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getAn());

                        qsiClient.setNextCheck(sample.getNc(), new QSIClient.Callback<Void>() {

                            public void success(Void response) {
                                ncBusy.set(false);
                                OWALogger.logDebugMessage(TAG, "Success setNextcheck");
                            }

                            public void error(Throwable e) {
                                ncBusy.set(false);
                                OWALogger.logErrorMessage(TAG, "Failed setNextcheck");
                            }
                        });
                        // buildSurveyURL uses the sample's current surveyUrl as the base URL, and
                        // this line overwrites it with the full URL.
                        sample.setSurveyUrl(buildSurveyURL(sample));
                        // Send measure point for dialog shown
                        sendMeasurePoint(MeasurePointType.SHOW, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getAn());

                        // The anonymous Runnable needs an effectively final reference, and sample
                        // is assigned inside the try.
                        final SampleConfiguration uiSample = sample;
                        // Posting to the main looper makes the dialog get created and shown on the
                        // UI thread, whatever thread this callback runs on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Create Dialog and show
                                    Dialog dialog = DialogBuilder.createInstance(context, OWAServiceImpl.this).createAlertDialog(uiSample);
                                    OWALogger.logDebugMessage(TAG, "Showing dialogRunnable...");
                                    dialog.show();
                                } catch (Exception e) {
                                    OWALogger.logErrorMessage(TAG, e.getMessage());
                                }
                            }
                        });

                    }
                } else {
                    OWALogger.logDebugMessage(TAG, "User is locked or not in the sample.");
                }
            }

            public void error(Throwable e) {
                OWALogger.logErrorMessage(TAG, "An error occurred while connecting to QSI: " + e.getMessage());
                gncBusy.set(false);
            }
        });
    }

    private void requestAppInfo() {
        qsiClient.getAppInfo(new QSIClient.Callback<QSIClient.AppInfo>() {
            public void success(QSIClient.AppInfo response) {
                // Five values are saved, with the product name stored as "an", before
                // requestDeviceInfo is called, because later steps read them from DataStorage.
                OWALogger.logDebugMessage(TAG, "Successfully retrieved app info with identifier: " + response.getAppName() + " - library version: " + response.getLibraryVersion() + " - site: " + response.getSiteName());
                // Save application name on memory
                DataStorage.setValue(context, "appIdentifier", response.getAppName());
                DataStorage.setValue(context, "libVersion", response.getLibraryVersion());
                DataStorage.setValue(context, "appVersion", response.getAppVersion());
                DataStorage.setValue(context, "site", response.getSiteName());
                // Unit number from QSI
                DataStorage.setValue(context, "an", response.getProductName());

                requestDeviceInfo();
            }

            public void error(Throwable e) {
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving application name: " + e.getMessage());
            }
        });
    }

    private void requestDeviceInfo() {
        qsiClient.getDeviceIdentifier(new QSIClient.Callback<String>() {
            public void success(String response) {
                OWALogger.logDebugMessage(TAG, "save device identifier: " + response);
                // Save deviceid on memory
                DataStorage.setValue(context, "deviceId", response);

                // The next check starts only after deviceId is stored, because buildSurveyURL and
                // sendMeasurePoint read it.
                requestNextCheck();
            }

            public void error(Throwable e) {
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving device id: " + e.getMessage());
            }
        });
    }

    private String buildSurveyURL(SampleConfiguration sample) {
        final String appName = DataStorage.getStringValue(context, "appIdentifier");
        final String deviceId = DataStorage.getStringValue(context, "deviceId");
        final String libVersion = DataStorage.getStringValue(context, "libVersion");
        final String site = DataStorage.getStringValue(context, "site");

        // Each setter returns the builder, so all fields are set in one chain.
        URLBuilder urlBuilder = new URLBuilder()
                .setLibVersion(libVersion)
                .setAppName(appName)
                .setDeviceId(deviceId)
                .setSite(site)
                .setSampleID(sample.getSampleId())
                .setTimeStamp(sample.getTimestamp())
                .setBaseUrl(sample.getSurveyUrl())
                .setAn(sample.getAn());

        final String backLinkSchema = appName.toLowerCase() + "://back";
        if (backLinkIntentAvailable(backLinkSchema)) {
            urlBuilder.setBackLink(backLinkSchema);
        }

        return urlBuilder.build();
    }

    private boolean backLinkIntentAvailable(String urlSchema) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent webviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSchema));
        // With flags 0, the query returns every activity that resolves the VIEW intent; a
        // non-empty list counts as available.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(webviewIntent, 0);
        return list.size() > 0;
    }

    private boolean isAllowedToAsk(QSIClient.Nextcheck nextcheck) {
        // If is after timestamp to ask
        return nextcheck.getDelta() <= 0L;
    }

    // Send Measure Event
    public void sendMeasurePoint(MeasurePointType type, String ts, String role, String id, String an) {
        final String deviceId = DataStorage.getStringValue(context, "deviceId");
        final String libVersion = DataStorage.getStringValue(context, "libVersion");
        final String siteName = DataStorage.getStringValue(context, "site");
        // ts and deviceId become "" when null, while other null values are written as "null". The
        // same string is built twice: once for the log and once as the "cp" value passed to
        // commit.
        ts = (ts == null) ? "" : ts;
        String nonNullDeviceId = (deviceId == null) ? "" : deviceId;
        OWALogger.logInfoMessage(TAG, "Measure Event: " + type.toString(ts, nonNullDeviceId, libVersion, siteName, role, id, an));
        final HashMap<String, Object> springData = new HashMap<>();
        springData.put("cp", type.toString(ts, nonNullDeviceId, libVersion, siteName, role, id, an));
        springMobile.commit(springData);
    }

    @Override
    public Context getContext() {
        // These three getters serve OWAServiceVendorAdapter, through which DialogBuilder receives
        // this service.
        return context;
    }

    @Override
    public QSIClient getQsiClient() {
        return qsiClient;
    }

    @Override
    public SpringMobile getSpringMobile() {
        return springMobile;
    }
}
