/*
 * Drives GSTabsActivity under Robolectric against the backend and sample config that
 * TestSupport.backend() sets up before each test. Tests tap views by their shown text, then read
 * the visible fragment (the first visible non-dialog fragment) and the URL its WebView last
 * loaded. They cover tab switching, reloading on a re-tap, back handling, recreation, hiding the
 * bar, the More overflow list, phone versus tablet tabs and a config reload. The last test gets
 * the tab controller from GSManager and has it show dialog fragments and a Play services error
 * dialog on the launched activity.
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static com.syvalia.glossyshell.TestSupport.loadedUrl;
import static com.syvalia.glossyshell.TestSupport.tap;
import static com.syvalia.glossyshell.TestSupport.visibleFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.syvalia.glossyshell.common.GSDialogFragment;
import com.syvalia.glossyshell.gsepaperfragment.GSEPaperFragment;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gswebfragment.GSWebFragment;
import com.syvalia.glossyshell.gswebfragment.GSWebNavFragment;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;
import com.syvalia.glossyshell.tabactivity.TabsController;
import com.syvalia.glossyshell.tabactivity.more.GSTabMoreFragment;
import com.syvalia.glossyshell.tabactivity.view.TabsView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInBackend;

/**
 * Jobs 3, 4 and 21: the tabs, the More list, and the dialogs other code asks the tab controller
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Tests edit its configJson before starting the activity, so the app reads the changed
     * configuration.
     */
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Resets static app state and runs Application.onCreate again, so each test starts like a
        // fresh process.
        backend = TestSupport.backend();
    }

    /**
     * tap and find search only inside this view, so a label with the same text elsewhere on screen
     * cannot match.
     */
    private static View bar(GSTabsActivity activity) {
        return activity.findViewById(R.id.gs__view_tab_navigation);
    }

    @Test
    public void tappingATabShowsItsFragment() {
        GSTabsActivity activity = TestSupport.launch();
        // tap ends with idleUntil(() -> true), a single main-looper idle, so the fragment
        // transaction has run before the asserts.
        tap(bar(activity), "Sport");
        assertTrue(visibleFragment(activity) instanceof GSWebNavFragment);
        assertEquals("http://127.0.0.1:8765/www/sport.html", loadedUrl(visibleFragment(activity)));

        tap(bar(activity), "Info");
        // Info is a local HTML tab, so its page comes from the app's assets rather than from the
        // backend.
        assertEquals("info", visibleFragment(activity).getTag());
        assertEquals("file:///android_asset/info.html", loadedUrl(visibleFragment(activity)));

        tap(bar(activity), "E-Paper");
        assertTrue(visibleFragment(activity) instanceof GSEPaperFragment);
        // Switching hides the previous tab's fragment instead of removing it, so it can still be
        // found by its tag.
        assertTrue(fragment(activity, "home").isHidden());
    }

    @Test
    public void tappingTheCurrentTabReloadsItsBaseUrl() {
        GSTabsActivity activity = TestSupport.launch();
        WebView web = TestSupport.webView(fragment(activity, "home"));
        // Puts the home tab on another page first, so the re-tap below must load the base page
        // again rather than leave the current one.
        web.loadUrl("http://127.0.0.1:8765/www/video.html");
        tap(bar(activity), "Start");
        assertEquals("http://127.0.0.1:8765/www/home.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughWebHistoryThenTheFragmentBackStack() {
        GSTabsActivity activity = TestSupport.launch();
        // Video is not on the bar, so it is reached through the More list, and back later returns
        // to More.
        tap(bar(activity), "Mehr");
        tap(visibleFragment(activity).getView(), "Video");
        assertEquals("video", visibleFragment(activity).getTag());

        WebView web = TestSupport.webView(visibleFragment(activity));
        // With web history available, back calls goBack exactly once and stays on the video
        // fragment.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("video", visibleFragment(activity).getTag());

        // Without web history, back pops the fragment stack to More instead of finishing the
        // activity. idleUntil waits until More is visible.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        idleUntil(() -> visibleFragment(activity) instanceof GSTabMoreFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void currentTabSurvivesRecreation() {
        ActivityController<GSTabsActivity> controller = TestSupport.start();
        // start() returns right after setup, so the test itself waits for the home fragment and a
        // shown bar before tapping.
        idleUntil(() -> fragment(controller.get(), "home") != null && bar(controller.get()).isShown());
        tap(bar(controller.get()), "Sport");

        // recreate() makes a new activity instance, so the asserts read controller.get() again
        // rather than keeping the old one.
        controller.recreate();
        idleUntil(() -> visibleFragment(controller.get()) != null && "sport".equals(visibleFragment(controller.get()).getTag()));
        // After recreation, home may be absent or hidden; the assert fails only if home is
        // visible.
        assertFalse(fragment(controller.get(), "home") != null && fragment(controller.get(), "home").isVisible());
    }

    @Test
    public void hideTabBarTakesTheBarAway() {
        // The replace matches only the sample config's exact text, including the space after the
        // colon. It adds the key to the same object that holds number_of_tab_items.
        backend.configJson = backend.configJson.replace("\"number_of_tab_items\": 4,", "\"number_of_tab_items\": 4, \"hide_tab_bar\": true,");
        GSTabsActivity activity = TestSupport.start().get();
        // launch() is not used here because it waits for the bar to be shown.
        idleUntil(() -> fragment(activity, "home") != null && fragment(activity, "home").isVisible());
        // The bar's container is left out of the hierarchy rather than hidden, so findViewById
        // returns null.
        assertNull(activity.findViewById(R.id.gs_tabsactivity__tab_bar_container));
    }

    @Test
    public void moreListsOverflowTabsAndOpensThem() {
        GSTabsActivity activity = TestSupport.launch();
        ((TabsView) activity.findViewById(R.id.gs_tabsactivity__root_container)).setSelectedTab(6);
        idleUntil(() -> true);
        assertEquals("counted on from the bar's five items", "video", visibleFragment(activity).getTag());
        tap(bar(activity), "Mehr");
        View more = visibleFragment(activity).getView();
        assertTrue(visibleFragment(activity) instanceof GSTabMoreFragment);
        assertEquals("Mehr", activity.getSupportActionBar().getTitle());
        // The icon sits two parents above the label in the row's layout. The next line walks up to
        // there to check that a drawable is set.
        View shop = TestSupport.find(more, "Shop");
        assertNotNull(TestSupport.find((View) shop.getParent().getParent(), ImageView.class).getDrawable());
        assertNotNull(TestSupport.find(more, "Video"));
        // More leaves out a tab with no fragment factory and, on a phone, any tablet-only tab.
        assertNull("no fragment factory", TestSupport.find(more, "In der Nähe"));
        assertNull("tablet only", TestSupport.find(more, "Tablet"));

        // Shop opens as an ACTION_VIEW intent to another app rather than as a fragment.
        // startedActivity skips other started intents such as permission requests.
        tap(more, "Shop");
        assertEquals("http://127.0.0.1:8765/www/shop.html", TestSupport.startedActivity(Intent.ACTION_VIEW).getDataString());
        tap(more, "Video");
        assertTrue(visibleFragment(activity) instanceof GSWebFragment);
        assertEquals("http://127.0.0.1:8765/www/video.html", loadedUrl(visibleFragment(activity)));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletShowsTabletTabsAndNotPhoneTabs() {
        GSTabsActivity activity = TestSupport.launch();
        tap(bar(activity), "Mehr");
        assertNotNull(TestSupport.find(visibleFragment(activity).getView(), "Tablet"));
        assertNull(TestSupport.find(visibleFragment(activity).getView(), "Video"));
    }

    @Test
    public void tabsWithoutFactoryLowerTheBarLimitAndMoreTakesTheRest() {
        // Four tabs with a bar limit of 3. The map tab has no factory and is dropped, so the bar
        // holds A, B and Mehr, C goes to More, and B is not repeated there.
        backend.configJson = "{\"number_of_tab_items\": 3, \"tabs\": ["
                + "{\"id\": \"home\", \"type\": \"web\", \"name\": \"A\", \"base_url\": \"http://127.0.0.1:8765/www/home.html\"},"
                + "{\"id\": \"u\", \"type\": \"map\", \"name\": \"U\"},"
                + "{\"id\": \"b\", \"type\": \"web\", \"name\": \"B\"},"
                + "{\"id\": \"c\", \"type\": \"local_html\", \"name\": \"C\", \"base_url\": \"info.html\"}]}";
        GSTabsActivity activity = TestSupport.launch();
        assertNotNull(TestSupport.find(bar(activity), "B"));
        assertNull(TestSupport.find(bar(activity), "C"));
        tap(bar(activity), "Mehr");
        View more = visibleFragment(activity).getView();
        assertNull("not in the bar and More", TestSupport.find(more, "B"));
        assertNotNull(TestSupport.find(more, "C"));
        assertNull(TestSupport.find(more, "U"));

        // Raising the limit to 9 and removing the map tab lets A, B and C all fit on the bar, so
        // no Mehr item is shown.
        backend.configJson = backend.configJson.replace("\"number_of_tab_items\": 3", "\"number_of_tab_items\": 9")
                .replace("{\"id\": \"u\", \"type\": \"map\", \"name\": \"U\"},", "");
        List<Boolean> reloaded = new ArrayList<>();
        // The callback's success flag is collected so the test can wait until the reload has
        // answered. A newly launched activity then builds its tabs from the reloaded config.
        GSManager.getInstance().reloadConfig((success, error, changed) -> reloaded.add(success));
        idleUntil(() -> !reloaded.isEmpty());
        GSTabsActivity all = TestSupport.launch();
        assertNotNull(TestSupport.find(bar(all), "C"));
        assertNull("all fit, no More", TestSupport.find(bar(all), "Mehr"));
    }

    @Test
    public void tabControllerShowsDialogsOtherCodeAsksFor() {
        GSTabsActivity activity = TestSupport.launch();
        // Taken from the GSManager singleton, as code outside the activity would reach it. The
        // dialogs it shows appear on the launched activity.
        TabsController tabs = GSManager.getInstance().getTabController();
        List<String> clicks = new ArrayList<>();
        GSDialogFragment twoButtons = GSDialogFragment.createInstance("Titel", "Text", "Nein", "Ja");
        twoButtons.setButtonClickDelegate(new GSDialogFragment.ButtonClickDelegate() {
            public void onNegativeButtonClick() {
                clicks.add("negative");
            }

            public void onPositiveButtonClick() {
                clicks.add("positive");
            }
        });
        // The tag lets TestSupport.dialog find the fragment and cast its dialog to an AlertDialog.
        tabs.showDialogFragment(twoButtons, "two");
        idleUntil(() -> TestSupport.dialog(activity, "two") != null);
        // The positive click records "positive"; the negative delegate is not reached.
        TestSupport.click(TestSupport.dialog(activity, "two"), DialogInterface.BUTTON_POSITIVE);

        // With a single label, only the neutral button carries it and the positive button is set
        // to GONE.
        GSDialogFragment oneButton = GSDialogFragment.createInstance("Titel", "Text", "OK");
        oneButton.setNeutralButtonDelegate(() -> clicks.add("neutral"));
        tabs.showDialogFragment(oneButton, "one");
        idleUntil(() -> TestSupport.dialog(activity, "one") != null);
        assertEquals(View.GONE, TestSupport.dialog(activity, "one").getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        TestSupport.click(TestSupport.dialog(activity, "one"), DialogInterface.BUTTON_NEUTRAL);
        // Both clicks reached their delegates, in the order they were tapped.
        assertEquals(List.of("positive", "neutral"), clicks);

        tabs.showDialogFragment(GSDialogFragment.createProgressDialogInstance("Bitte warten"), "progress");
        idleUntil(() -> fragment(activity, "progress") != null);
        Dialog progress = ((GSDialogFragment) fragment(activity, "progress")).getDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Back on the progress dialog leaves it showing, so the user cannot cancel it.
        progress.onBackPressed();
        idleUntil(() -> true);
        assertTrue("only its owner dismisses it", progress.isShowing());

        // The test checks only that the latest dialog is an AlertDialog that is showing.
        tabs.showPlayServicesErrorDialog(ConnectionResult.SERVICE_MISSING, 9000);
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices instanceof AlertDialog);
        assertTrue(playServices.isShowing());
    }
}
