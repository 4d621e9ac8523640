/*
 * Tests the measurement side of the app. Google Analytics screens and events are seen through
 * ShadowLog lines, OEWA v1 hits reach the backend through SpringMobile, and OEWA v2 shows up as
 * session log lines. The survey invitation is driven by the backend's sample responses, and the
 * ring buffer and cookie store keep hits and cookies on disk. setUp fixes ANDROID_ID so device
 * identifiers in hits are stable. Most tests start through startWithCachedConfig, so the measured
 * start reads the config stored by an earlier one.
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import de.ixravan.mobile.SpringMobile;
import de.ixravan.util.android.PersistentCookieStore;
import de.ixravan.util.android.PersistentRingBuffer;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBackend;

/**
 * Jobs 14, 15 and 19: Google Analytics, OEWA v1 and v2, the survey invitation, and the
 * persistent buffers under SpringMobile.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    private StandInBackend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID; the did values checked later are 64 characters long.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a27c9d3b486");
    }

    private boolean logged(String tag, String text) {
        // True if any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private boolean hit(String key, String value) {
        // value.equals is called on the expected value, so a hit that lacks the key simply does
        // not match.
        return backend.measurementHits.stream().anyMatch(hit -> value.equals(hit.get(key)));
    }

    /** Downloads the config, then starts the app again the way it starts with a cached config. */
    private ActivityController<GSTabsActivity> startWithCachedConfig() {
        TestSupport.launch();
        TestSupport.restartProcess();
        ActivityController<GSTabsActivity> controller = TestSupport.start();
        // Waits until the home fragment is visible and the tab bar is shown, so each test starts
        // from a settled screen.
        idleUntil(() -> fragment(controller.get(), "home") != null && fragment(controller.get(), "home").isVisible()
                && controller.get().findViewById(R.id.gs__view_tab_navigation).isShown());
        return controller;
    }

    @Test
    public void googleAnalyticsTracksTabScreensAndEvents() {
        GSTabsActivity activity = startWithCachedConfig().get();
        View bar = activity.findViewById(R.id.gs__view_tab_navigation);
        TestSupport.tap(bar, "Sport");
        // The first showing of a tab logs its screen together with the tracking id.
        assertTrue("first showing", logged("GoogleAnalytics", "UA-000000-1 screen=/apps/sport"));
        TestSupport.tap(bar, "Start");
        assertTrue(logged("GoogleAnalytics", "UA-000000-1 screen=/apps/home"));
        GSManager.getInstance().trackGoogleAnalyticsEvent("video", "play", "clip", 3);
        assertTrue(logged("GoogleAnalytics", "ec=video"));
    }

    @Test
    public void withoutAnalyticsIdEventsAreDropped() {
        // Removing the id together with its trailing comma keeps the JSON valid. Without an id,
        // events produce no log line.
        backend.configJson = backend.configJson.replace("\"google_analytics_id\": \"UA-000000-1\",", "");
        TestSupport.launch();
        GSManager.getInstance().trackGoogleAnalyticsEvent("video", "play", "clip", 3);
        assertFalse(logged("GoogleAnalytics", "ec=video"));
    }

    @Test
    public void oewaV1TracksStartForegroundBackgroundCloseAndPages() {
        ActivityController<GSTabsActivity> controller = startWithCachedConfig();
        // The cp value is the part of the path after /cgi-bin/ivw/CP/, here home/artikel.
        GSManager.getInstance().trackOEWAPath("/cgi-bin/ivw/CP/home/artikel");
        // Pausing, stopping and destroying the activity produce the BACKGROUND and CLOSED hits.
        // All five hits must arrive before the wait ends.
        controller.pause().stop().destroy();
        idleUntil(() -> hit("ac", "spring.STARTED") && hit("ac", "spring.FOREGROUND") && hit("cp", "home/artikel")
                && hit("ac", "spring.BACKGROUND") && hit("ac", "spring.CLOSED"));
        // The first STARTED hit carries the site, the app name, the app version and a 64-character
        // device id.
        Map<String, String> start = backend.measurementHits.stream().filter(hit -> "spring.STARTED".equals(hit.get("ac"))).findFirst().get();
        assertEquals("glossyshell-app", start.get("s"));
        assertEquals("glossyshell", start.get("app"));
        assertEquals("2024051601", start.get("av"));
        assertEquals(64, start.get("did").length());
    }

    @Test
    public void oewaV2StartsTheSessionAndCountsTabImpressions() {
        // Switches to version 2 and supplies the IOMB base URL in the same replacement, since the
        // v2 log lines depend on it.
        backend.configJson = backend.configJson.replace("\"oewa_version\": 1,", "\"oewa_version\": 2, \"oewa_iomb_base_url\": \"http://127.0.0.1:8765/iomb\",");
        startWithCachedConfig();
        assertTrue(logged("IOLSession", "OEWA init glossyshell-app LIN"));
        assertTrue(logged("IOLSession", "OEWA start glossyshell-app"));
        assertTrue(logged("IOMB", "measurement created for glossyshell-app"));
        // The home tab's impression is logged as an Appeared event, and no v1 STARTED hit is sent.
        assertTrue(logged("IOLSession", "OEWA event Appeared home"));
        assertFalse("no OEWA v1 tracker", hit("ac", "spring.STARTED"));
    }

    private Dialog invitation() {
        // Waits for the newest AlertDialog and checks that it shows the German survey question.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(TestSupport.find(dialog.getWindow().getDecorView(), "Möchten Sie an einer kurzen Umfrage teilnehmen?"));
        return dialog;
    }

    private boolean measurePoint(String name) {
        // Survey measure points are sent as cp values that start with a brace and the point name,
        // for example "{Deliver : 1".
        return backend.measurementHits.stream().anyMatch(hit -> hit.get("cp") != null && hit.get("cp").startsWith("{" + name));
    }

    private long nextChecks() {
        // Counts backend sample requests without an nc parameter; the tests treat each of these as
        // one sample check.
        return backend.qsiRequests.stream().filter(request -> request.get("nc") == null).count();
    }

    @Test
    public void deviceInTheSampleIsInvitedAndTakingPartOpensTheSurvey() {
        startWithCachedConfig();
        android.app.AlertDialog dialog = (android.app.AlertDialog) invitation();
        // Once shown, the invitation sends Deliver and Show, and a sample request with nc 86400
        // follows.
        idleUntil(() -> measurePoint("Deliver : 1") && measurePoint("Show : 3"));
        idleUntil(() -> backend.qsiRequests.stream().anyMatch(request -> "86400".equals(request.get("nc"))));

        // Accepting opens the survey page in a browser, with sample_id, app and a 64-character did
        // as query parameters, and then sends Participate.
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Uri survey = TestSupport.startedActivity(Intent.ACTION_VIEW).getData();
        assertEquals("/www/survey.html", survey.getPath());
        assertEquals("oewa-2026-12", survey.getQueryParameter("sample_id"));
        assertEquals("glossyshell", survey.getQueryParameter("app"));
        assertEquals(64, survey.getQueryParameter("did").length());
        idleUntil(() -> measurePoint("Participate : 5"));
    }

    @Test
    public void decliningTheInvitationIsMeasured() {
        startWithCachedConfig();
        // Declining sends the Close measure point and starts no browser.
        TestSupport.click((android.app.AlertDialog) invitation(), DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> measurePoint("Close : 4"));
        assertNull(TestSupport.startedActivity(Intent.ACTION_VIEW));
    }

    @Test
    public void deviceOutsideTheSampleOrWithBadPayloadIsNotInvitedAndChecksAgain() {
        // With a sample of 0 percent the device is never invited, and each pause and resume makes
        // one more check: 1, then 2.
        backend.samplePercent = 0;
        ActivityController<GSTabsActivity> controller = startWithCachedConfig();
        idleUntil(() -> nextChecks() == 1);
        controller.pause().resume();
        idleUntil(() -> nextChecks() == 2);

        backend.samplePercent = 100;
        // A truncated JSON payload is also not an invitation, even at 100 percent. Checks continue
        // on each resume, no dialog appears and no Deliver is sent.
        backend.samplePayload = "{\"sample_id\": ";
        controller.pause().resume();
        idleUntil(() -> nextChecks() == 3);
        controller.pause().resume();
        idleUntil(() -> nextChecks() == 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(measurePoint("Deliver"));
    }

    @Test
    public void hitsSurviveAFailedSendAndARestartAndKeepTheirCookie() throws Exception {
        // SpringMobile is built directly, with the site name, app name and context, without
        // launching the app.
        SpringMobile first = new SpringMobile("glossyshell-app", "glossyshell", app);
        first.commit(new HashMap<>(Map.of("cp", "eins")));
        idleUntil(() -> hit("cp", "eins") && !backend.measurementHits.isEmpty());

        // While the backend is down, the "zwei" hit is not delivered within 300 ms but kept for
        // later.
        backend.measurementUp = false;
        first.commit(new HashMap<>(Map.of("cp", "zwei")));
        Thread.sleep(300);
        assertFalse(hit("cp", "zwei"));

        backend.measurementUp = true;
        // A new instance on the same context stands for a restart. Committing "drei" also delivers
        // the kept "zwei", which lands at index 1, right after "eins".
        SpringMobile afterRestart = new SpringMobile("glossyshell-app", "glossyshell", app);
        afterRestart.commit(new HashMap<>(Map.of("cp", "drei")));
        idleUntil(() -> hit("cp", "drei"));
        assertEquals("zwei", backend.measurementHits.get(1).get("cp"));
        // Two of the recorded requests carried a cookie, and the first of them is a uid cookie.
        assertEquals(2, backend.measurementCookies.size());
        assertTrue(backend.measurementCookies.get(0).startsWith("uid="));

        // With tracking off, a commit sends nothing.
        afterRestart.setTracking(false);
        afterRestart.commit(new HashMap<>(Map.of("cp", "vier")));
        Thread.sleep(300);
        assertFalse(hit("cp", "vier"));
    }

    @Test
    public void ringBufferAndCookieStoreKeepTheirContentsAcrossInstances() throws Exception {
        File dir = new File(app.getFilesDir(), "buffers");
        // A buffer that holds 3 entries. Pushing four evicts the oldest, "a".
        PersistentRingBuffer buffer = new PersistentRingBuffer(3, dir);
        for (String entry : new String[]{"a", "b", "c", "d"})
            buffer.push(entry);
        assertEquals(3, buffer.size());
        // A new instance on the same directory reads the three entries back, and pop returns the
        // oldest remaining one, "b".
        PersistentRingBuffer reread = new PersistentRingBuffer(3, dir);
        assertEquals(3, reread.size());
        assertEquals("b", reread.pop());

        PersistentCookieStore cookies = new PersistentCookieStore(dir);
        BasicClientCookie kept = new BasicClientCookie("uid", "42");
        kept.setDomain("127.0.0.1");
        BasicClientCookie expired = new BasicClientCookie("old", "1");
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        cookies.addCookie(kept);
        cookies.addCookie(expired);
        // Same name, same domain and no path: this replaces uid=42 instead of adding a third
        // cookie.
        BasicClientCookie replacing = new BasicClientCookie("uid", "43");
        replacing.setDomain("127.0.0.1");
        cookies.addCookie(replacing);
        PersistentCookieStore rereadCookies = new PersistentCookieStore(dir);
        // The re-read store holds uid=43 and the already-expired "old" cookie, so adding a cookie
        // does not drop expired ones.
        assertEquals("the same name, domain and path replaces", 2, rereadCookies.getCookies().size());
        // Returns true because one cookie was removed.
        assertTrue(rereadCookies.clearExpired(new Date()));
        // Each new store re-reads the directory, which shows the removal and the replacement were
        // written to disk.
        assertEquals("43", new PersistentCookieStore(dir).getCookies().get(0).getValue());
        assertEquals(1, new PersistentCookieStore(dir).getCookies().size());
    }
}
