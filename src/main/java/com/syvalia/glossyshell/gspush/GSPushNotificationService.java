/*
 * Receives Firebase Cloud Messaging data messages and forwards refreshed registration tokens to
 * GSManager. Each message's data map is copied into a JSON object whose "orpush" entry holds a
 * nested JSON string with the title, text and other fields. In the foreground the nested object
 * goes straight to GSManager.pushNotificationReceived. Otherwise it passes through onHandleIntent,
 * which posts a system notification on one high-importance channel with a click intent that
 * relaunches the app carrying the payload. A persisted counter supplies both the notification id
 * and the PendingIntent request code.
 */
package com.syvalia.glossyshell.gspush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.AppUtils;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class GSPushNotificationService extends FirebaseMessagingService {

    public static final String sNotificationIdCounterPrefKey = "sNotificationIdCounterPrefKey";

    /**
     * Key used both in the message data and as the Intent extra that carries the payload to the
     * launcher activity.
     */
    public static final String ORPUSH_JSON_STRING = "orpush";

    private static final String TAG = GSPushNotificationService.class.getCanonicalName();

    public static final String GS_NOTIFICATION_CHANNEL_ID = "gs_default_channel_id";
    public static final String GS_NOTIFICATION_CHANNEL_NAME = "gs_default_channel_name";
    public static final String GS_NOTIFICATION_CHANNEL_DESCRIPTION = "gs_default_channel_description";

    public static final String sORPushDefaultReceiverIntentFilterActionName = "com.zalroto.push.defaultReceiverIntentFilterActionName";

    public GSPushNotificationService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("TAG", "Refreshed token: " + token);

        // Send the FCM registration token to the backend.
        GSManager.getInstance().sendRegistrationIdToBackendInBackground(token);
    }

    public void sendNotification(Context context, RemoteMessage msg) {

        Log.d("MessagingServce", "onMessageReceived");

        JSONObject obj = new JSONObject();
        try {
            // Every data value is a string, so the "orpush" entry stays a JSON string here and is
            // parsed separately below.
            Set<String> dataKeySet = msg.getData().keySet();
            for (String key : dataKeySet) {
                obj.put(key, msg.getData().get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {


            // App in foreground
            if (AppUtils.isAppForeground()) {
                // In the foreground the system shows nothing, and a message without an "orpush"
                // entry is dropped.
                if (obj.has(ORPUSH_JSON_STRING)) {

                    // The nested payload is parsed from its string form, and a top-level "url"
                    // overrides any url inside it: data {"orpush":"{\"title\":\"Hi\"}","url":"u"}
                    // yields {"title":"Hi","url":"u"}.
                    JSONObject orpushJsonObject = new JSONObject(obj.getString(ORPUSH_JSON_STRING));

                    if (obj.has("url")) {
                        orpushJsonObject.put("url", obj.get("url"));
                        obj.put(ORPUSH_JSON_STRING, orpushJsonObject);
                    }

                    GSManager.getInstance().pushNotificationReceived(orpushJsonObject, null);
                }


            } else {

                // This Intent is never dispatched; it only carries the flattened payload as a
                // string into onHandleIntent on the same thread.
                Intent intent = new Intent();
                intent.putExtra(ORPUSH_JSON_STRING, obj.toString());
                intent.setAction(sORPushDefaultReceiverIntentFilterActionName);

                onHandleIntent(intent);
            }


        } catch (Exception e) {
            // JSON errors and any runtime failure inside onHandleIntent, such as a color string
            // that cannot be parsed, end here and only print a stack trace.
            e.printStackTrace();
        }
    }


    /**
     * Builds and posts the notification from the string extra, and shows nothing when the extra is
     * missing, the "orpush" entry is absent, or neither title nor text is present.
     */
    protected void onHandleIntent(Intent intent) {


        final String intentString = intent.getStringExtra(ORPUSH_JSON_STRING);
        if (intentString == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(intentString);
            // The channel is registered before the payload checks, so it exists even when no
            // notification follows.
            createNotificationChannel(getApplicationContext());

            if (!obj.has(ORPUSH_JSON_STRING)) {
                return;
            }

            JSONObject orpushJsonObject = new JSONObject(obj.getString(ORPUSH_JSON_STRING));
            if (obj.has("url")) {
                orpushJsonObject.put("url", obj.get("url"));
                obj.put(ORPUSH_JSON_STRING, orpushJsonObject);
            }

            String notificationTitle = null;
            String notificationMessage = null;


            if (orpushJsonObject.has("title")) {
                notificationTitle = orpushJsonObject.getString("title");

            }

            if (orpushJsonObject.has("text")) {
                notificationMessage = orpushJsonObject.getString("text");
            }

            // Only one of the two is required; the missing one is passed to the builder as null.
            if (notificationTitle == null && notificationMessage == null) {
                return;
            }


            // Resources are looked up by name at run time, and getIdentifier returns 0 when a name
            // is not defined in the app package.
            int notificationIcon = getNotificationIcon(getApplicationContext());
            int notificationColor = getNotificationColor(getApplicationContext());

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, GS_NOTIFICATION_CHANNEL_ID);

            notificationBuilder.setSmallIcon(notificationIcon);
            notificationBuilder.setColor(notificationColor);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationMessage);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(GS_NOTIFICATION_CHANNEL_ID);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);

            // The click intent reopens the launcher activity with the nested payload (title, text,
            // url, target) as an extra, the form GSManager.onCreate reads.
            Intent intentOnClick = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentOnClick.putExtra(ORPUSH_JSON_STRING, orpushJsonObject.toString());

            // The counter lives in a preferences file named after the runtime class's canonical
            // name, so each subclass keeps its own counter.
            SharedPreferences prefs = getSharedPreferences(this.getClass().getCanonicalName(), Context.MODE_PRIVATE);
            int notificationId = prefs.getInt(sNotificationIdCounterPrefKey, 0);

            PendingIntent pendingIntent;
            // From API 31 the platform requires an explicit mutability flag. Using the counter as
            // request code gives each notification its own PendingIntent, so FLAG_UPDATE_CURRENT
            // does not overwrite the extras of an earlier one.
            if (Build.VERSION.SDK_INT >= 31) {
                pendingIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(), notificationId, intentOnClick,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(), notificationId, intentOnClick, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(pendingIntent);




            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Wrap the notification id counter around
            if (notificationId > 10000) {
                notificationId = 0;
            }

            notificationManager.notify(notificationId, notificationBuilder.build());

            prefs.edit().putInt(sNotificationIdCounterPrefKey, notificationId + 1).apply();

        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }

    }

    protected int getNotificationIcon(Context context) {
        return context.getResources()
                .getIdentifier("orpush_notification_icon", "drawable", context.getPackageName());
    }

    protected int getNotificationColor(Context context) {
        int colorId = context.getResources()
                .getIdentifier("orpush_notification_color", "color", context.getPackageName());

        // The color resource is read as a string and passed to Color.parseColor, which throws
        // IllegalArgumentException for text it cannot parse.
        return Color.parseColor(getResources().getString(colorId));
    }

    /**
     * Called for every background notification; registering an existing channel id again is
     * accepted by the platform and does not create a duplicate channel.
     */
    public static void createNotificationChannel(Context context) {
        //Get an instance of NotificationManager
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = GS_NOTIFICATION_CHANNEL_ID;
        // The user-visible name of the channel.
        CharSequence name = GS_NOTIFICATION_CHANNEL_NAME;
        // The user-visible description of the channel.
        String description = GS_NOTIFICATION_CHANNEL_DESCRIPTION;
        // High importance lets notifications on this channel make a sound and appear as heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setShowBadge(false);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        notificationManager.createNotificationChannel(channel);
    }
}
