/*
 * Stand-in for the INFOnline measurement SDK's IOLSession (OEWA v2), which is not served from a
 * package registry. Called members only; each call is logged under the tag "IOLSession".
 */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class IOLSession {

    private static final String TAG = "IOLSession";
    private static final Map<IOLSessionType, IOLSession> sSessions = new EnumMap<>(IOLSessionType.class);

    private final IOLSessionType type;
    private String offerIdentifier;
    private boolean running;

    private IOLSession(IOLSessionType type) {
        this.type = type;
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sSessions.get(type);
        if (session == null) {
            session = new IOLSession(type);
            sSessions.put(type, session);
        }
        return session;
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
        this.offerIdentifier = offerIdentifier;
        Log.i(TAG, type + " init " + offerIdentifier + " " + privacySetting);
    }

    public void startSession() {
        running = true;
        Log.i(TAG, type + " start " + offerIdentifier);
    }

    public void terminateSession() {
        running = false;
        Log.i(TAG, type + " terminate " + offerIdentifier);
    }

    public void logEvent(IOLViewEvent event) {
        Log.i(TAG, type + " event " + event.getType() + " " + event.getCategory() + (running ? "" : " (no session)"));
    }
}
