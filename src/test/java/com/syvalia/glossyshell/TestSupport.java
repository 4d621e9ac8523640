package com.syvalia.glossyshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.provider.FirebaseInitProvider;
import com.syvalia.glossyshell.gspush.GSPushChannelsSubcriptionManager;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;
import com.zalroto.oewa.OEWAWrapper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ShadowFirebaseMessaging;
import standin.StandInBackend;

/**
 * Shared steps of the tests: the stand-in backend with the sample configuration, a fresh process
 * state, running the main looper until something has happened, and finding what the screen shows.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts (or resets) the backend and starts the app as a new process would: the providers a
     * device starts first, then the Application, with no static state left from earlier tests.
     */
    public static StandInBackend backend() throws Exception {
        StandInBackend backend = StandInBackend.start();
        // The Firebase provider is set up before the Application's onCreate below, as on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvalia.glossyshell.app.firebaseinitprovider");
        // The static user agent is cleared so the app builds it again.
        GlossyShell.sUserAgent = null;
        ShadowFirebaseMessaging.topicCalls.clear();
        // Private statics are reset through reflection. If a field is renamed, getDeclaredField
        // throws and every test that calls this fails.
        Field channels = GSPushChannelsSubcriptionManager.class.getDeclaredField("sInstanceHolder");
        channels.setAccessible(true);
        channels.set(null, null);
        Class<?> lifecycle = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl");
        Field instance = lifecycle.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The utility library's activity counters are set back to zero, as in a process with no
        // activities yet.
        for (String count : new String[]{"mForegroundCount", "mConfigCount"}) {
            Field field = lifecycle.getDeclaredField(count);
            field.setAccessible(true);
            field.setInt(instance.get(null), 0);
        }
        Field tracker = OEWAWrapper.class.getDeclaredField("mSpringTracker");
        tracker.setAccessible(true);
        tracker.set(OEWAWrapper.instance(), null);
        // onCreate runs again on the same Application object. Robolectric does not make a new one.
        RuntimeEnvironment.getApplication().onCreate();
        return backend;
    }

    /** The next activity the app started for the action, passing over others (such as permission requests). */
    public static Intent startedActivity(String action) {
        // getNextStartedActivity takes each intent off the queue. Intents passed over here are
        // gone for later calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time. The sleep gives background threads time,
        // because idle() only runs the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs whatever was posted by the step that met
        // it. This is why idleUntil(() -> true) still idles once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new process: the Application builds GSManager again, from the cached config. */
    public static void restartProcess() {
        GlossyShell.sUserAgent = null;
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static ActivityController<GSTabsActivity> start() {
        return Robolectric.buildActivity(GSTabsActivity.class).setup();
    }

    /** Starts the launcher activity and waits until the tab bar shows the first tab. */
    public static GSTabsActivity launch() {
        GSTabsActivity activity = start().get();
        // "home" is the tag of the first tab in the sample config.
        idleUntil(() -> visibleFragment(activity) != null && "home".equals(visibleFragment(activity).getTag())
                && activity.findViewById(R.id.gs__view_tab_navigation).isShown());
        return activity;
    }

    public static Fragment visibleFragment(FragmentActivity activity) {
        // Dialog fragments are skipped. If several fragments are visible, the order of
        // getFragments decides which one is returned.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.isVisible() && !(fragment instanceof DialogFragment))
                return fragment;
        return null;
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) fragment(activity, tag);
        // This throws ClassCastException if the tag names a fragment that is not a dialog
        // fragment, or whose dialog is not an AlertDialog.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idleUntil(() -> true);
    }

    /** Taps the view showing the text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("nothing shows " + text);
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        idleUntil(() -> true);
    }

    public static View find(View view, String text) {
        // Only shown views match, so text in hidden tabs is ignored. The search is depth-first and
        // returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The root view itself counts as a match.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static WebView webView(Fragment fragment) {
        return find(fragment.getView(), WebView.class);
    }

    public static String loadedUrl(Fragment fragment) {
        return shadowOf(webView(fragment)).getLastLoadedUrl();
    }
}
