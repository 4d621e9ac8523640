/*
 * Tests the web tab by calling the callbacks of the WebViewClient and WebChromeClient that the
 * home fragment installs, as the WebView itself would. setUp launches the tabs activity and keeps
 * the home fragment, its WebView and both clients. The tests cover which URLs stay in the tab and
 * which leave as ACTION_VIEW intents, tab targets, new windows, the progress and error views, the
 * navigation bar, file upload through a bottom sheet, and the storage, camera and geolocation
 * permission flows. Answers to the page arrive in the uploads list through the upload callback.
 * Permission results are simulated by calling onRequestPermissionsResult on the activity with the
 * request codes the app used.
 */
package com.syvalia.glossyshell;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static com.syvalia.glossyshell.TestSupport.startedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvalia.glossyshell.common.ExternalUrlDelegate;
import com.syvalia.glossyshell.common.GSProgressBar;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gsnavigationbar.WebNavigationView;
import com.syvalia.glossyshell.gswebfragment.GSWebFragment;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;
import com.syvalia.glossyshell.tabactivity.TabsController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInBackend;

/**
 * Jobs 5 to 8: the web tab's URL rules, its states, file upload and geolocation, on the fragments
 * the tab controller makes.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    private StandInBackend backend;
    private GSTabsActivity activity;
    private GSWebFragment home;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Each value the page is given back, in order. A null entry means the page was told that
     * nothing was chosen.
     */
    private final List<Uri[]> uploads = new ArrayList<>();
    /**
     * Passed as the file chooser's callback, so every answer is appended to uploads.
     */
    private final ValueCallback<Uri[]> upload = uploads::add;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before launch so the app loads the sample config with its
        // tabs and URL lists.
        backend = TestSupport.backend();
        activity = TestSupport.launch();
        home = (GSWebFragment) fragment(activity, "home");
        web = TestSupport.webView(home);
        // The shadows return the clients the fragment installed, so tests call their callbacks
        // directly without loading any pages.
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * Takes started intents until an ACTION_VIEW one appears, and consumes them on the way. null
     * means nothing was opened outside the app, so each URL is checked right after its own call.
     */
    private String externalUrl() {
        Intent intent = startedActivity(Intent.ACTION_VIEW);
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void urlRulesDecideInTabOrExternal() {
        // false means the WebView loads the URL in the tab itself; this backend page is allowed to
        // stay in.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/video.html"));
        assertNull(externalUrl());

        // true means the app took the URL, and each such URL is expected to leave as an
        // ACTION_VIEW intent with an unchanged data string.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/blocked.html"));
        assertEquals("blacklisted", "http://127.0.0.1:8765/www/blocked.html", externalUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/article"));
        assertEquals("not whitelisted", "https://news.example/article", externalUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/v/abc"));
        assertEquals("https://www.youtube.com/v/abc", externalUrl());
        // Non-http schemes such as mailto also go out unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:redaktion@news.example"));
        assertEquals("mailto:redaktion@news.example", externalUrl());
    }

    @Test
    public void urlTargetOpensItsTabWithTheUrl() {
        // A URL matching another tab's target switches to that tab, which loads the full URL
        // including its query.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/sport.html?id=7"));
        idleUntil(() -> fragment(activity, "sport") != null && fragment(activity, "sport").isVisible());
        assertEquals("http://127.0.0.1:8765/www/sport.html?id=7", TestSupport.loadedUrl(fragment(activity, "sport")));
        // As the message says, a URL whose target tab lives in More is not switched to, and the
        // URL lists then let it load in the current tab.
        assertFalse("a More tab refuses it, the lists let it load here", client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/video.html?id=8"));
    }

    @Test
    public void aFactoryGivingTheBareWebFragmentGetsItsLinksOpenedOutside() {
        TabsController tabs = GSManager.getInstance().getTabController();
        // Registered under the web type, this factory builds the fragments for web tabs made
        // later. The bare fragment gets no tab config, only the controller as its external URL
        // delegate.
        tabs.register((config, existing) -> {
            GSWebFragment bareFragment = GSWebFragment.createInstance();
            bareFragment.setExternalUrlDelegate((ExternalUrlDelegate) tabs);
            return bareFragment;
        }, "web");
        // Sport is a web tab that has not been created yet, so tapping it builds its fragment with
        // the registered factory.
        TestSupport.tap(activity.findViewById(R.id.gs__view_tab_navigation), "Sport");
        WebView bare = TestSupport.webView(fragment(activity, "sport"));
        // Even a page that the home tab keeps is handed out here, since without a tab config no
        // URL list lets it stay in.
        assertTrue(shadowOf(bare).getWebViewClient().shouldOverrideUrlLoading(bare, "http://127.0.0.1:8765/www/video.html"));
        assertEquals("without a tab config nothing is whitelisted", "http://127.0.0.1:8765/www/video.html", externalUrl());
    }

    @Test
    public void whatsAppLinksShareOrExplainWhatsAppIsMissing() {
        // With no app resolving the share intent, the link is taken and a dialog fragment under
        // the common tag says the app is missing.
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Hallo"));
        idleUntil(() -> TestSupport.dialog(activity, "sGSDialogFragmentTag") != null);
        assertNotNull(TestSupport.find(TestSupport.dialog(activity, "sGSDialogFragmentTag").getWindow().getDecorView(), "WhatsApp nicht installiert"));

        // Registers an activity for a text/plain ACTION_SEND to that package, so the package
        // manager resolves it and the second tap shares instead of showing the dialog.
        Intent share = new Intent(Intent.ACTION_SEND).setPackage("com.whatsapp").setType("text/plain");
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new android.content.pm.ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, whatsApp);
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Hallo"));
        Intent sent = startedActivity(Intent.ACTION_SEND);
        assertEquals("com.whatsapp", sent.getPackage());
        // The link's text parameter, here Hallo, becomes the share intent's EXTRA_TEXT.
        assertEquals("Hallo", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void oewaPseudoUrlsAreTrackedAndNotLoaded() {
        // The heuteoewa scheme is taken and turned into a measurement hit, and nothing opens
        // outside. Here the hit's cp is home/artikel, the part of the path after CP/.
        assertTrue(client.shouldOverrideUrlLoading(web, "heuteoewa://heute.oewabox.at/cgi-bin/ivw/CP/home/artikel"));
        // The hit reaches the backend later, so the test polls the recorded hits.
        idleUntil(() -> backend.measurementHits.stream().anyMatch(hit -> "home/artikel".equals(hit.get("cp"))));
        assertNull(externalUrl());
    }

    @Test
    public void windowsAPageOpensGoExternal() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The transport travels in the Message the WebView would normally send on. Returning true
        // means the client put a new WebView into it.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView window = transport.getWebView();
        // The new window's first URL goes out even though the same page would stay in the tab.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://127.0.0.1:8765/www/video.html");
        assertEquals("whitelisted, but from a new window", "http://127.0.0.1:8765/www/video.html", externalUrl());
        // The main client is not affected, and the same URL still loads in the tab.
        assertFalse("only the window's first URL", client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/video.html"));

        WebView.WebViewTransport mail = web.new WebViewTransport();
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, mail));
        // A mailto URL as a window's first URL also goes out, and afterwards the main client still
        // keeps the allowed page in.
        shadowOf(mail.getWebView()).getWebViewClient().shouldOverrideUrlLoading(mail.getWebView(), "mailto:redaktion@news.example");
        assertEquals("mailto:redaktion@news.example", externalUrl());
        assertFalse("a window's URL that is not http(s)", client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/www/video.html"));
    }

    @Test
    public void progressErrorViewAndPullToRefresh() throws Exception {
        // onPageStarted shows the progress bar, and onProgressChanged passes its value through
        // unchanged, 40 here.
        client.onPageStarted(web, "http://127.0.0.1:8765/www/home.html", null);
        chrome.onProgressChanged(web, 40);
        GSProgressBar progress = TestSupport.find(home.getView(), GSProgressBar.class);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());

        // A host lookup error makes the WebView INVISIBLE and shows the error view with its two
        // buttons.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:8765/www/gone.html");
        assertNotNull(TestSupport.find(home.getView(), "Die Seite konnte nicht geladen werden"));
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Loading another page first proves that Zur Startseite goes to the tab's base page and
        // not to the current one.
        web.loadUrl("http://127.0.0.1:8765/www/video.html");
        TestSupport.tap(home.getView(), "Zur Startseite");
        assertEquals("http://127.0.0.1:8765/www/home.html", shadowOf(web).getLastLoadedUrl());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:8765/www/gone.html");
        web.loadUrl("http://127.0.0.1:8765/www/video.html");
        // Neu laden loads the page that was current when it was tapped, here the video page.
        TestSupport.tap(home.getView(), "Neu laden");
        assertEquals("current page again", "http://127.0.0.1:8765/www/video.html", shadowOf(web).getLastLoadedUrl());
        // The next page start clears the error view and makes the WebView visible again.
        client.onPageStarted(web, "http://127.0.0.1:8765/www/video.html", null);
        assertNull(TestSupport.find(home.getView(), "Die Seite konnte nicht geladen werden"));
        assertEquals(View.VISIBLE, web.getVisibility());

        SwipeRefreshLayout swipe = TestSupport.find(home.getView(), SwipeRefreshLayout.class);
        assertTrue(swipe.isEnabled());
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection fetches it
        // to fire a refresh, which reloads the WebView exactly once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void navigationBarActsOnTheWebView() {
        TestSupport.tap(activity.findViewById(R.id.gs__view_tab_navigation), "Sport");
        Fragment sport = fragment(activity, "sport");
        WebView sportWeb = TestSupport.webView(sport);
        WebNavigationView bar = TestSupport.find(sport.getView(), WebNavigationView.class);
        // The Sport tab shows a web navigation bar pinned to the bottom, and its pull-to-refresh
        // is disabled, unlike the home tab's.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue("anchored at the bottom", ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);
        assertFalse(TestSupport.find(home.getView(), SwipeRefreshLayout.class) == null);
        assertFalse(TestSupport.find(sport.getView(), SwipeRefreshLayout.class).isEnabled());

        WebViewClient sportClient = shadowOf(sportWeb).getWebViewClient();
        // onPageFinished updates the buttons, and with no history the back button stays disabled.
        sportClient.onPageFinished(sportWeb, "http://127.0.0.1:8765/www/sport.html");
        View back = bar.findViewById(R.id.gs__web_navigation_back_button);
        assertFalse(back.isEnabled());
        // Two history entries give a page to go back to, so the next finished page enables back.
        shadowOf(sportWeb).pushEntryToHistory("http://127.0.0.1:8765/www/sport.html");
        shadowOf(sportWeb).pushEntryToHistory("http://127.0.0.1:8765/www/video.html");
        sportClient.onPageFinished(sportWeb, "http://127.0.0.1:8765/www/video.html");
        assertTrue(back.isEnabled());

        // Each button maps to exactly one WebView call.
        back.performClick();
        bar.findViewById(R.id.gs__web_navigation_forward_button).performClick();
        bar.findViewById(R.id.gs__web_navigation_refresh_button).performClick();
        assertEquals(1, shadowOf(sportWeb).getGoBackInvocations());
        assertEquals(1, shadowOf(sportWeb).getGoForwardInvocations());
        assertEquals(1, shadowOf(sportWeb).getReloadInvocations());
    }

    private DialogFragment openUploadSheet() {
        // Returning true means the app kept the callback, and the sheet then appears as a dialog
        // fragment under this tag.
        assertTrue(chrome.onShowFileChooser(web, upload, null));
        idleUntil(() -> fragment(activity, "GSFileUploadBottomSheetDialog") != null);
        return (DialogFragment) fragment(activity, "GSFileUploadBottomSheetDialog");
    }

    private void tapInSheet(DialogFragment sheet, String text) {
        // Taps a choice in the sheet's window and waits until the sheet's fragment has gone.
        TestSupport.tap(sheet.getDialog().getWindow().getDecorView(), text);
        idleUntil(() -> fragment(activity, "GSFileUploadBottomSheetDialog") == null);
    }

    /**
     * Takes started-for-result intents until one has the action, skipping earlier ones, and fails
     * if there is none.
     */
    private ShadowActivity.IntentForResult pickerStarted(String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (action.equals(started.intent.getAction()))
                return started;
        throw new AssertionError("no " + action);
    }

    @Test
    public void pickedFileOrCancelGoesBackToThePage() {
        // With storage already granted, the picker starts at once without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        tapInSheet(openUploadSheet(), "Datei auswählen");
        // Dismissing the sheet after a choice does not answer the page; the picker's result does.
        assertTrue("the open picker answers, not the dismissed sheet", uploads.isEmpty());
        Uri file = Uri.parse("content://media/external/file/12");
        // RESULT_OK with a data Uri answers an array holding just that Uri.
        shadowOf(activity).receiveResult(pickerStarted(Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, uploads.get(0));

        // Dismissing the sheet without a choice answers null, even though the page was answered
        // earlier.
        openUploadSheet().dismiss();
        idleUntil(() -> uploads.size() == 2);
        assertNull("a sheet dismissed after an earlier pick still answers", uploads.get(1));
    }

    @Test
    public void uploadWaitsForThePermissionAndAnswersNullOnDenial() {
        tapInSheet(openUploadSheet(), "Datei auswählen");
        // Without storage permission, the choice requests it with code 204 and holds the callback
        // unanswered.
        assertEquals(204, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(uploads.isEmpty());
        // The grant is set on the app and reported to the activity, so the app's own check passes
        // and the flow goes on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(204, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        Uri file = Uri.parse("content://media/external/file/13");
        shadowOf(activity).receiveResult(pickerStarted(Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, uploads.get(0));

        tapInSheet(openUploadSheet(), "Foto aufnehmen");
        // A CAMERA denial reported under code 206 answers null and shows a dialog offering
        // Einstellungen.
        activity.onRequestPermissionsResult(206, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals(2, uploads.size());
        assertNull(uploads.get(1));
        assertNotNull(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Einstellungen"));
    }

    @Test
    public void takenPictureGoesBackToThePage() {
        // Marks external storage as mounted, so the camera flow has storage for its photo file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric keeps public folders apart from the storage root; on a device they are inside it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        tapInSheet(openUploadSheet(), "Foto aufnehmen");
        ShadowActivity.IntentForResult camera = pickerStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera intent's EXTRA_OUTPUT is a content Uri from the app's file provider
        // authority.
        assertEquals("com.syvalia.glossyshell.app.fileprovider", output.getAuthority());
        // The camera returns no data, so the page gets back the output Uri the app chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, uploads.get(0));

        tapInSheet(openUploadSheet(), "Foto aufnehmen");
        // A cancelled capture answers the page with null.
        shadowOf(activity).receiveResult(pickerStarted(MediaStore.ACTION_IMAGE_CAPTURE).intent, Activity.RESULT_CANCELED, null);
        assertNull(uploads.get(1));
    }

    /**
     * allowed stays null until invoke runs, which tells an unanswered prompt apart from a denial.
     */
    private static class Answer implements GeolocationPermissions.Callback {
        String origin;
        Boolean allowed;

        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            allowed = allow;
        }
    }

    @Test
    public void geolocationPromptGoesThroughThePermissionFlow() {
        Answer answer = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765", answer);
        // Without location permission the prompt requests it under code 205 and leaves the
        // callback unanswered.
        assertEquals(205, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(answer.allowed);
        // Coarse granted with fine denied still allows, since either grant is enough.
        activity.onRequestPermissionsResult(205, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("http://127.0.0.1:8765", answer.origin);
        assertTrue("one of both is enough", answer.allowed);

        Answer denied = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765", denied);
        // With both denied the answer is false, and a dialog pointing to Einstellungen is shown.
        activity.onRequestPermissionsResult(205, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertFalse(denied.allowed);
        assertNotNull(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Einstellungen"));

        Answer cancelled = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765", cancelled);
        // Empty result arrays, as when the request is cancelled, answer false.
        activity.onRequestPermissionsResult(205, new String[0], new int[0]);
        assertFalse(cancelled.allowed);

        // When a rationale should be shown, an explanation dialog comes first, and its negative
        // button answers false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        Answer explained = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765", explained);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> true);
        assertFalse("explanation cancelled", explained.allowed);

        // Once both permissions are held, the callback is invoked at once, inside the prompt call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Answer granted = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765", granted);
        assertTrue("answered at once", granted.allowed);
    }
}
