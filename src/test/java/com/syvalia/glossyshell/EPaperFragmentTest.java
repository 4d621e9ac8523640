/*
 * Drives the e-paper tab of a launched GSTabsActivity against the local backend. It covers the
 * first load, keeping or reloading the page when the tab is shown again, routing of target URLs,
 * and OEWA links caught by the WebView client. The config's reload interval is cut from 600 to 1
 * before launch, so the stale case can be reached with a short sleep.
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static com.syvalia.glossyshell.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvalia.glossyshell.gsepaperfragment.GSEPaperFragment;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBackend;

/**
 * Job 9: the e-paper tab.
 */
@RunWith(RobolectricTestRunner.class)
public class EPaperFragmentTest {

    @Test
    public void ePaperLoadsReloadsWhenStaleRoutesTargetsAndTracksOewa() throws Exception {
        StandInBackend backend = TestSupport.backend();
        // The replace only takes effect if the backend config holds exactly this text. Otherwise
        // the interval stays 600 and the stale-reload assertion fails.
        backend.configJson = backend.configJson.replace("\"reload_after_interval\": 600", "\"reload_after_interval\": 1");
        GSTabsActivity activity = TestSupport.launch();
        View bar = activity.findViewById(R.id.gs__view_tab_navigation);
        tap(bar, "E-Paper");
        GSEPaperFragment ePaper = (GSEPaperFragment) fragment(activity, "epaper");
        // Showing the tab for the first time logs a screen view for /apps/epaper under the
        // GoogleAnalytics tag.
        assertTrue("GA screen on first showing", ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(item -> item.msg.contains("screen=/apps/epaper")));
        WebView web = TestSupport.webView(ePaper);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("http://127.0.0.1:8765/www/epaper.html", shadowOf(web).getLastLoadedUrl());

        // The first page is reported as finished before a later page is loaded, as a real WebView
        // would do.
        client.onPageFinished(web, "http://127.0.0.1:8765/www/epaper.html");
        web.loadUrl("http://127.0.0.1:8765/www/epaper-seite-2.html");
        tap(bar, "Start");
        tap(bar, "E-Paper");
        // Leaving the tab and coming back within the interval keeps page 2.
        assertEquals("fresh page kept", "http://127.0.0.1:8765/www/epaper-seite-2.html", shadowOf(web).getLastLoadedUrl());
        // 1100 ms exceeds the one-second interval, so the next showing counts as stale and reloads
        // the start URL.
        Thread.sleep(1100);
        tap(bar, "Start");
        tap(bar, "E-Paper");
        assertEquals("stale page reloaded", "http://127.0.0.1:8765/www/epaper.html", shadowOf(web).getLastLoadedUrl());

        // Another e-paper page loads in the same WebView, while the home page URL is handed to an
        // ACTION_VIEW activity instead.
        ePaper.openTargetURL("http://127.0.0.1:8765/www/epaper-seite-5.html");
        assertEquals("http://127.0.0.1:8765/www/epaper-seite-5.html", shadowOf(web).getLastLoadedUrl());
        ePaper.openTargetURL("http://127.0.0.1:8765/www/home.html");
        assertEquals("http://127.0.0.1:8765/www/home.html", TestSupport.startedActivity(Intent.ACTION_VIEW).getDataString());

        // Ordinary pages return false and load in the WebView. The heuteoewa scheme is consumed
        // with true and becomes a measurement hit whose cp is the path after CP/.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/epaper-seite-6.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "heuteoewa://heute.oewabox.at/cgi-bin/ivw/CP/epaper/seite6"));
        // The hit reaches the backend asynchronously, so the test polls for it.
        idleUntil(() -> backend.measurementHits.stream().anyMatch(hit -> "epaper/seite6".equals(hit.get("cp"))));
    }
}
