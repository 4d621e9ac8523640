/*
 * Builds a tracker that also runs in-app surveys: it creates the QSI client, starts a background
 * thread that hands the client an ID once one is ready, creates a second SpringMobile under the
 * fixed SITE, registers app info, and then starts the OWASurveySession with the activity, client
 * and that second instance. setTracking and setDebug pass each flag to the superclass, the inner
 * instance, the client and the session so they all stay in step.
 */
package de.ixravan.mobile.survey;

import android.app.Activity;
import android.content.Context;

import de.peltezo.owa.lib.OWASurveySession;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;
import de.ixravan.mobile.qsi.QSIClientImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpringMobileSurvey extends SpringMobile{
	private static final String   SITE = "in-app";
	private final QSIClientImpl      qsiClient;
	private final SpringMobile       springMobile;

	public SpringMobileSurvey(String site, String appName, final Activity activity){
		super(site, appName, activity.getApplicationContext());
		final Context context = activity.getApplicationContext();

		qsiClient = new QSIClientImpl(context, appName, userAgentString);
		// The wait for an ID runs on its own thread so the constructor does not block; each round
		// checks androidId before gidDoneFlag.
		new Thread(new Runnable() {
			public void run() {
				for( int i=0; i<30; i++ ) {
					if( androidId!=null && androidId.length()>0 ) {
						debug("androidId set="+androidId);
						// A non-empty androidId is passed through encrypt before it is set.
						qsiClient.setAdvertId(encrypt(androidId));
						return;
					}
					if( gidDoneFlag ) {
						// Copying both fields into locals means the check and the set below read
						// the same values.
						String gid = advertisingId;
						String aid = androidId;
						debug("gid = " + gid + ", aid = " + aid);
						if( aid!=null && aid.length()>0 )
							qsiClient.setAdvertId(aid);
						else
							qsiClient.setAdvertId(gid);
						return;
					}
					try {
						// Sleeps 100 milliseconds per round, so the loop gives up after roughly 3
						// seconds if neither value is ready.
						TimeUnit.MILLISECONDS.sleep(100);
					} catch(InterruptedException e) {}
				}
			}
		}).start();

		// Supplies the library version and is handed to the survey session.
		springMobile = new SpringMobile(SITE, appName, context);
		try {
			// Any exception here, such as a missing package, skips setAppInfo entirely and is only
			// logged.
			appVersion = ""+(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionCode;
			this.appName = appName;

			qsiClient.setAppInfo(new QSIClient.AppInfo() {
				public String getLibraryVersion() {
					return springMobile.getVersion();
				}

				public String getAppVersion() {
					return appVersion;
				}

				public String getAppName() {
					return SpringMobileSurvey.this.appName;
				}

				public String getSiteName() {
					return site;
				}

				public String getProductName() {
					return (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
				}
			});

		} catch(Exception e) {
			debug("setAppInfo failed"+e);
		}
		// Session debugging starts off until setDebug turns it on.
		OWASurveySession.setDebuggingEnabled(false);
		OWASurveySession.initSession(activity, qsiClient, springMobile);
	}

	public void setTracking(boolean flag) {
		super.setTracking(flag);
		springMobile.setTracking(flag);
		qsiClient.setTracking(flag);
		// Turning tracking off ends the session; turning it back on does not restart it, which
		// checkSurvey does.
		if( !flag )
			OWASurveySession.terminateSession();
	}

	public void setDebug(boolean flag) {
		super.setDebug(flag);
		springMobile.setDebug(flag);
		qsiClient.setDebug(flag);
		OWASurveySession.setDebuggingEnabled(flag);
	}

	public void commit(Map<String,Object> parms){
		super.commit(parms);
	}

	public void checkSurvey() {
		if( !isTracking() ) return;
		OWASurveySession.startSession();
	}
}
