/*
 * Tests push handling under Robolectric. An FCM RemoteMessage given to GSPushNotificationService
 * either shows an in-app dialog, when the activity is in the foreground, or posts a notification
 * otherwise. Both paths end with the sport tab loading the pushed URL. Also covered are token
 * registration with the backend and syncing channel subscriptions between SharedPreferences and
 * the topic calls recorded by ShadowFirebaseMessaging. The channel dialog and its adapter are
 * tested too, as are OneSignal events fed in through its lifecycle service.
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.fragment;
import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OneSignal;
import com.onesignal.common.events.EventProducer;
import com.onesignal.notifications.IDisplayableNotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService;
import com.syvalia.glossyshell.dialog.PushChannelSelectAdapter;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gspush.GSPushChannelsSubcriptionManager;
import com.syvalia.glossyshell.gspush.GSPushNotificationService;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ShadowFirebaseMessaging;
import standin.StandInBackend;

/**
 * Jobs 10 to 13: push messages, the push token, push channels and OneSignal.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Sent as the push's url data. The tests check that the sport fragment loads exactly this URL,
     * query included.
     */
    private static final String SPORT_URL = "http://127.0.0.1:8765/www/sport.html?push=1";

    private StandInBackend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    private static RemoteMessage sportPush() {
        // orpush holds a JSON object with title, text and the target tab id; the URL travels as a
        // separate data key.
        return new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("orpush", "{\"title\":\"Eilmeldung\",\"text\":\"Tor in der Nachspielzeit\",\"target\":\"sport\"}")
                .addData("url", SPORT_URL).build();
    }

    private static GSPushNotificationService service() {
        // Each call creates a fresh service, so no state is assumed to carry over between calls.
        return Robolectric.buildService(GSPushNotificationService.class).create().get();
    }

    private static void assertSportOpensWithPushUrl(GSTabsActivity activity) {
        // Waits until the sport tab is visible and has loaded the push URL, which shows that both
        // target and url were honoured.
        idleUntil(() -> fragment(activity, "sport") != null && fragment(activity, "sport").isVisible()
                && SPORT_URL.equals(TestSupport.loadedUrl(fragment(activity, "sport"))));
    }

    @Test
    public void pushInForegroundShowsDialogWhoseOpenButtonOpensTheTab() {
        GSTabsActivity activity = TestSupport.launch();
        service().onMessageReceived(sportPush());
        // The dialog is looked up by the tag sGSDialogFragmentTag. It must show the push text and
        // an "Öffnen" positive button.
        idleUntil(() -> TestSupport.dialog(activity, "sGSDialogFragmentTag") != null);
        assertNotNull(TestSupport.find(TestSupport.dialog(activity, "sGSDialogFragmentTag").getWindow().getDecorView(), "Tor in der Nachspielzeit"));
        assertEquals("Öffnen", TestSupport.dialog(activity, "sGSDialogFragmentTag").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        TestSupport.click(TestSupport.dialog(activity, "sGSDialogFragmentTag"), DialogInterface.BUTTON_POSITIVE);
        assertSportOpensWithPushUrl(activity);
    }

    @Test
    public void pushInBackgroundPostsNotificationWhoseTapOpensTheTab() throws Exception {
        ActivityController<GSTabsActivity> controller = TestSupport.start();
        idleUntil(() -> fragment(controller.get(), "home") != null);
        // After home appears, the activity is paused and stopped, so the push arrives with the app
        // in the background.
        controller.pause().stop();
        // Checks that the manifest declares a receiver for the FCM receive action in this package.
        assertFalse("FCM delivers to the app", app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), 0).isEmpty());
        GSPushNotificationService service = service();
        service.onMessageReceived(sportPush());
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is posted, on the default channel, with the title taken from
        // orpush.
        assertEquals(1, posted.size());
        assertEquals("gs_default_channel_id", posted.get(0).getChannelId());
        assertEquals("Eilmeldung", shadowOf(posted.get(0)).getContentTitle());

        // The notification's tap intent carries the orpush extra. Delivering it as a new intent
        // and resuming the activity opens the sport tab.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("sport", new JSONObject(tap.getStringExtra("orpush")).getString("target"));
        controller.newIntent(tap).restart().resume();
        assertSportOpensWithPushUrl(controller.get());
    }

    @Test
    public void newTokenIsRegisteredWithTheBackend() throws Exception {
        // This token arrives before any config exists, so only the later token produces a
        // registration; the size check below relies on that.
        service().onNewToken("token-before-config");
        TestSupport.launch();
        service().onNewToken("fcm-token-1");
        idleUntil(() -> !backend.pushRegistrations.isEmpty());
        // The registration body holds the token, the platform "gcm" and the application key from
        // the config.
        JSONObject registration = new JSONObject(backend.pushRegistrations.get(0));
        assertEquals("fcm-token-1", registration.getString("token"));
        assertEquals("gcm", registration.getString("platform"));
        assertEquals("pk-sample", registration.getString("application_key"));
        assertEquals("no config, nothing sent", 1, backend.pushRegistrations.size());
    }

    @Test
    public void configSyncSubscribesDefaultsKeepsOptOutAndDropsDeprecated() throws Exception {
        SharedPreferences subscriptions = app.getSharedPreferences(GSPushChannelsSubcriptionManager.sGSPushChannelsSubcriptionManagerPreferences, Context.MODE_PRIVATE);
        // Pre-seeds a subscription to old-news and an opt-out for internal before the config sync
        // runs.
        subscriptions.edit().putBoolean("old-news", true).putBoolean("internal", false).commit();
        TestSupport.launch();
        // Topic calls are recorded with "+" for subscribe and "-" for unsubscribe.
        assertTrue(ShadowFirebaseMessaging.topicCalls.contains("+breaking"));
        assertFalse("not a default", ShadowFirebaseMessaging.topicCalls.contains("+sport"));
        assertFalse("the user's opt-out stays", ShadowFirebaseMessaging.topicCalls.contains("+internal"));
        assertTrue(ShadowFirebaseMessaging.topicCalls.contains("-old-news"));
        // The removal from preferences can lag behind the topic call, so the test waits for it.
        idleUntil(() -> !subscriptions.contains("old-news"));
        assertTrue(subscriptions.getBoolean("breaking", false));
    }

    @Test
    public void channelDialogListsVisibleChannelsWithSwitches() {
        GSTabsActivity activity = TestSupport.launch();
        GSManager.getInstance().showPushChannelSelectDialog();
        idleUntil(() -> fragment(activity, "PushChannelSelectDialog") != null);
        View sheet = ((DialogFragment) fragment(activity, "PushChannelSelectDialog")).getDialog().getWindow().getDecorView();
        RecyclerView list = TestSupport.find(sheet, RecyclerView.class);
        // Measuring and laying out by hand makes the RecyclerView create its rows. Two rows means
        // only the visible channels are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertNotNull(TestSupport.find(list, "Eilmeldungen"));
        // The switch is searched within the row that holds the "Sport" label.
        Switch sport = TestSupport.find((View) TestSupport.find(list, "Sport").getParent(), Switch.class);
        assertFalse(sport.isChecked());
        // Clicking the switch subscribes at once, without closing the dialog.
        sport.performClick();
        assertTrue(ShadowFirebaseMessaging.topicCalls.contains("+sport"));
        TestSupport.tap(sheet, "Schließen");
        idleUntil(() -> fragment(activity, "PushChannelSelectDialog") == null);
    }

    @Test
    public void recycledChannelRowDoesNotToggleThePreviousChannel() {
        TestSupport.launch();
        // The adapter is used directly, without the dialog; the launch before it loads the channel
        // config.
        PushChannelSelectAdapter adapter = new PushChannelSelectAdapter();
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        // One holder is bound to position 0 and then rebound to 1, as recycling would do.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        Switch toggle = TestSupport.find(row.itemView, Switch.class);
        assertTrue("breaking is subscribed", toggle.isChecked());
        // Cleared so that only calls from the rebind and the later toggle are counted.
        ShadowFirebaseMessaging.topicCalls.clear();

        // Rebinding updates the switch to sport's unchecked state without firing a topic call. The
        // later toggle then subscribes sport, not breaking.
        adapter.onBindViewHolder(row, 1);
        assertFalse(toggle.isChecked());
        assertTrue(ShadowFirebaseMessaging.topicCalls.isEmpty());
        toggle.setChecked(true);
        assertEquals(List.of("+sport"), ShadowFirebaseMessaging.topicCalls);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        // Builds a dynamic proxy for the interface. answers alternates method name and return
        // value, matched by name only, so all overloads share one answer. Every other method
        // returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2)
                if (method.getName().equals(answers[i]))
                    return answers[i + 1];
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oneSignalMessagesReachTheDialogAndClicksStartTheApp() throws Exception {
        // Inserts OneSignal settings after oewa_version. After the restart, which reads the cached
        // config, OneSignal is asserted initialized.
        backend.configJson = backend.configJson.replace("\"oewa_version\": 1,", "\"oewa_version\": 1, \"one_signal_enabled\": true, \"one_signal_app_id\": \"3f2a6c1e-0b7d-4e59-9a51-2c8e7d0f4b13\",");
        TestSupport.launch();
        TestSupport.restartProcess();
        assertTrue(OneSignal.isInitialized());

        GSTabsActivity activity = TestSupport.launch();
        // A fake notification that answers title, body and launch URL.
        IDisplayableNotification notification = fake(IDisplayableNotification.class, "getTitle", "OneSignal", "getBody", "Nachricht", "getLaunchURL", SPORT_URL);
        // Calls OneSignal's foreground hook directly with a fake event, which makes the app show
        // its usual dialog with the body text.
        INotificationLifecycleService lifecycle = OneSignal.INSTANCE.getServices().getService(INotificationLifecycleService.class);
        lifecycle.externalNotificationWillShowInForeground(fake(INotificationWillDisplayEvent.class, "getNotification", notification));
        idleUntil(() -> TestSupport.dialog(activity, "sGSDialogFragmentTag") != null);
        assertNotNull(TestSupport.find(TestSupport.dialog(activity, "sGSDialogFragmentTag").getWindow().getDecorView(), "Nachricht"));

        // Reads the private extOpenedCallback by reflection and fires the fake click at every
        // registered click listener.
        Field clicks = lifecycle.getClass().getDeclaredField("extOpenedCallback");
        clicks.setAccessible(true);
        INotificationClickEvent click = fake(INotificationClickEvent.class, "getNotification", notification);
        ((EventProducer<INotificationClickListener>) clicks.get(lifecycle)).fire(listener -> {
            listener.onClick(click);
            // The listener function is a Kotlin lambda and must return Unit.
            return Unit.INSTANCE;
        });
        // The click starts a MAIN intent whose orpush extra carries the launch URL as url and
        // "home" as target.
        JSONObject payload = new JSONObject(TestSupport.startedActivity(Intent.ACTION_MAIN).getStringExtra("orpush"));
        assertEquals(SPORT_URL, payload.getString("url"));
        assertEquals("home", payload.getString("target"));
    }
}
