/*
 * Static entry point that owns at most one OWAService for the whole process. initSession checks
 * its three dependencies and drops any previous service, clearing its stored data. It then creates
 * an OWAServiceImpl. startSession only works after that: it asks the service to run its invitation
 * check. terminateSession and destroySession both clear the stored data and leave the field null,
 * so startSession then needs a new initSession.
 */
package de.peltezo.owa.lib;

import android.content.Context;

import de.peltezo.owa.lib.service.OWAService;
import de.peltezo.owa.lib.service.OWAServiceImpl;
import de.peltezo.owa.lib.utils.OWALogger;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

public class OWASurveySession {

    private static final String TAG = OWASurveySession.class.getName();

    /**
     * Shared by all static methods; null means no session is initialized.
     */
    private static OWAService mService;

    private OWASurveySession() {
        // no instance
    }

    /**
     * If any argument is null, the method logs and returns early, and the current session stays
     * unchanged.
     */
    public static void initSession(Context context, QSIClient qsiClient, SpringMobile springMobile) {
        if(context == null) {
            OWALogger.logDebugMessage(TAG, "Missing ApplicationContext.");
            return;
        }
        if(springMobile == null) {
            OWALogger.logDebugMessage(TAG, "Missing Spring Library Client.");
            return;
        }
        if(qsiClient == null) {
            OWALogger.logDebugMessage(TAG, "Missing QSI.");
            return;
        }
        // The old service's clear() runs before it is replaced, so data stored for the old session
        // does not carry over.
        clearSession();
        mService = new OWAServiceImpl(context, qsiClient, springMobile);
        OWALogger.logDebugMessage(TAG, "Session initialized.");
    }

    public static void startSession() {
        if(mService == null) {
            OWALogger.logDebugMessage(TAG, "Initialize the session first.");
        } else {
            // The log below is written once the check has been requested, not when the check
            // finishes.
            mService.checkUserInvitation();
            OWALogger.logDebugMessage(TAG, "Session started.");
        }
    }

    public static void terminateSession() {
        if(mService == null) {
            OWALogger.logDebugMessage(TAG, "Initialize the session first.");
        } else {
            OWALogger.logDebugMessage(TAG, "Terminating Session.");
            // clearSession already sets mService to null, so after this the session must be
            // initialized again.
            clearSession();
            OWALogger.logDebugMessage(TAG, "Session terminated.");
        }
    }

    public static void destroySession() {
        if(mService == null) {
            OWALogger.logDebugMessage(TAG, "Session already destroyed.");
        } else {
            OWALogger.logDebugMessage(TAG, "Destroying Session.");
            clearSession();
            mService = null;
            OWALogger.logDebugMessage(TAG, "Session destroyed - Initialize a new session to get started again.");
        }
    }

    public static void setDebuggingEnabled(boolean debuggingEnabled) {
        // Sets the mode on OWALogger's static field, which affects logging everywhere, not only
        // this session.
        OWALogger.mode = debuggingEnabled ? DebugMode.ON : DebugMode.OFF;
    }

    private static void clearSession() {
        if(mService != null) {
            // clear() runs before the reference is dropped so the service can wipe its DataStorage
            // entries.
            mService.clear();
            mService = null;
        }
    }
}
