/*
 * Robolectric tests of app start and of the config download. Each test gets its backend from
 * TestSupport, turns configUp off or edits configJson to make downloads fail or change, starts
 * GSTabsActivity through TestSupport, and polls with idleUntil until fragments, dialogs or
 * callbacks appear. Fragments and dialogs are found by their manager tags, such as "home" or
 * "sGSDialogFragmentTag".
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.dialog;
import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.syvalia.glossyshell.common.GSIconHelper;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gswebfragment.GSWebFragment;
import com.syvalia.glossyshell.gswebfragment.GSWebNavFragment;
import com.syvalia.glossyshell.splashscreen.SplashScreenFragment;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLegacyBitmap;

import standin.StandInBackend;

/**
 * Jobs 1, 2 and 18: start, config download and its trouble, the user agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Switched per test: configUp false makes downloads fail, and edits to configJson change what
     * the next download returns.
     */
    private StandInBackend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Calls reloadConfig and waits until its callback has set success, so the result is never read
     * while still null. It returns the success flag and writes the config-changed flag into
     * changed for the caller to assert.
     */
    private boolean reload(AtomicReference<Boolean> changed) {
        AtomicReference<Boolean> success = new AtomicReference<>();
        GSManager.getInstance().reloadConfig((ok, error, configChanged) -> {
            success.set(ok);
            changed.set(configChanged);
        });
        idleUntil(() -> success.get() != null);
        return success.get();
    }

    @Test
    public void startShowsSplashThenTabBarAndFirstTab() {
        // The default notification channel must already exist at application start, before any
        // activity is launched.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("gs_default_channel_id"));
        GSTabsActivity activity = TestSupport.start().get();
        // Right after start, before any download has finished, the splash fragment is the one
        // shown.
        assertTrue(fragment(activity, "sSplashScreenFragmentTag") instanceof SplashScreenFragment);

        View bar = activity.findViewById(R.id.gs__view_tab_navigation);
        // Waits for all three conditions, since the bar is shown only after the config arrives.
        idleUntil(() -> fragment(activity, "home") != null && fragment(activity, "home").isVisible() && bar.isShown());
        // "Mehr" is the entry that opens the More list.
        for (String title : new String[]{"Start", "Sport", "Info", "E-Paper", "Mehr"})
            assertNotNull(title, TestSupport.find(bar, title));
        // Robolectric's default screen is not large, so isTablet is false and tabs for tablets
        // stay hidden.
        assertNull("tablet tab on a phone", TestSupport.find(bar, "Tablet"));
        // Tabs beyond number_of_tab_items do not get their own button in the bar.
        assertNull("over number_of_tab_items", TestSupport.find(bar, "Video"));
        assertTrue(fragment(activity, "home") instanceof GSWebFragment);
        // The first tab loads its URL from the downloaded config.
        assertEquals("http://127.0.0.1:8765/www/home.html", TestSupport.loadedUrl(fragment(activity, "home")));
        // The downloaded config is cached at files/config/config.json.
        assertTrue(new java.io.File(app.getFilesDir(), "config/config.json").exists());
    }

    @Test
    public void configDownloadKeepsEtagAndOnlyValidConfigs() {
        AtomicReference<Boolean> changed = new AtomicReference<>();
        // The first download is new, so it counts as a change.
        assertTrue(reload(changed));
        assertTrue(changed.get());

        // The second request sends the stored ETag; the backend answers 304, which succeeds with
        // changed false.
        assertTrue("304 keeps the cached config", reload(changed));
        assertFalse(changed.get());

        // Renaming every "name" key to "title" leaves no tab the app keeps, so the whole config is
        // refused and the old one stays in use.
        backend.configJson = backend.configJson.replace("\"name\": \"", "\"title\": \"");
        assertFalse("a config without a kept tab is refused", reload(changed));
        assertEquals("home", GSManager.getInstance().getConfig().getTabConfigs().get(0).getIdentifier());

        // A failed download keeps the cached file, which a fresh process then loads from disk.
        backend.configUp = false;
        assertFalse(reload(changed));
        TestSupport.restartProcess();
        assertNotNull("the cached config survives", GSManager.getInstance().getConfig());
    }

    @Test
    public void failedFirstDownloadShowsRetryDialogWhoseButtonRetries() {
        // With no cache and no download, the start can only offer the retry dialog.
        backend.configUp = false;
        GSTabsActivity activity = TestSupport.start().get();
        idleUntil(() -> dialog(activity, "sGSDialogFragmentTag") != null);
        AlertDialog retry = dialog(activity, "sGSDialogFragmentTag");
        // The dialog cannot be dismissed, so retrying is the only way on.
        assertFalse(((androidx.fragment.app.DialogFragment) fragment(activity, "sGSDialogFragmentTag")).isCancelable());

        backend.configUp = true;
        // The neutral button starts a new download, which now succeeds and builds the home tab.
        TestSupport.click(retry, DialogInterface.BUTTON_NEUTRAL);
        idleUntil(() -> fragment(activity, "home") != null);
    }

    @Test
    public void beforeAnyConfigTheChannelDialogAndAWebTabStillBuild() {
        // No config is ever loaded in this test; the push channel dialog and a GSWebNavFragment
        // must still build without one.
        backend.configUp = false;
        GSTabsActivity activity = TestSupport.start().get();
        idleUntil(() -> dialog(activity, "sGSDialogFragmentTag") != null);
        GSManager.getInstance().showPushChannelSelectDialog();
        idleUntil(() -> fragment(activity, "PushChannelSelectDialog") != null);

        // Added by hand, because no tab setup has run without a config.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.gs_tabsactivity__fragment_container,
                GSWebNavFragment.createInstance("http://127.0.0.1:8765/www/home.html", "home"), "web").commitNow();
        assertEquals("http://127.0.0.1:8765/www/home.html", TestSupport.loadedUrl(fragment(activity, "web")));
    }

    @Test
    public void cachedConfigIsUsedWhenDownloadFailsAndSplashIsKept() {
        AtomicReference<Boolean> changed = new AtomicReference<>();
        // Fills the cache first; the restart then forces the next start to rely on it.
        reload(changed);
        backend.configUp = false;
        TestSupport.restartProcess();

        GSTabsActivity activity = TestSupport.start().get();
        // With a cached config the splash is kept for its configured interval instead of being
        // dropped at once.
        assertTrue("splash_screen_interval keeps the splash", TestSupport.visibleFragment(activity) instanceof SplashScreenFragment);
        long shown = System.currentTimeMillis();
        idleUntil(() -> fragment(activity, "home") != null && fragment(activity, "home").isVisible());
        assertTrue(System.currentTimeMillis() - shown >= 900);
        // A usable cache means no error dialog appears, although the download failed.
        assertNull(fragment(activity, "sGSDialogFragmentTag"));
    }

    @Test
    public void tooOldAppShowsBlockingUpdateDialogOpeningUpdateUrl() {
        // Raising the minimum from 30 to 41 makes this build too old.
        backend.configJson = backend.configJson.replace("\"minimum_app_version_android\": 30", "\"minimum_app_version_android\": 41");
        GSTabsActivity activity = TestSupport.start().get();
        idleUntil(() -> dialog(activity, "sGSDialogFragmentTag") != null);
        assertFalse(((androidx.fragment.app.DialogFragment) fragment(activity, "sGSDialogFragmentTag")).isCancelable());
        // The blocking dialog keeps the tabs from being built.
        assertNull(fragment(activity, "home"));

        TestSupport.click(dialog(activity, "sGSDialogFragmentTag"), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the update URL from the config in another app through
        // ACTION_VIEW.
        Intent update = TestSupport.startedActivity(Intent.ACTION_VIEW);
        assertEquals("http://127.0.0.1:8765/www/update.html", update.getDataString());
    }

    @Test
    public void webViewsSendAndStoreTheAppUserAgent() {
        GSTabsActivity activity = TestSupport.launch();
        String agent = TestSupport.webView(fragment(activity, "home")).getSettings().getUserAgentString();
        // The web view's default agent is kept, and " GlossyShell/40" is appended to it.
        assertTrue(agent, agent.endsWith(" GlossyShell/40"));
        // Guards against the default part being empty.
        assertFalse(agent.startsWith(" GlossyShell"));
        // The same agent string is stored under "sUserAgentKey" in the app's preferences.
        assertEquals(agent, app.getSharedPreferences(GlossyShell.sGlossyShellPreferences, Context.MODE_PRIVATE).getString("sUserAgentKey", null));
    }
}
