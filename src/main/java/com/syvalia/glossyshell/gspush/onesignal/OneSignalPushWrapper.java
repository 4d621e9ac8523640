/*
 * Connects the OneSignal SDK to the same payload shape that the Firebase path uses: title, text,
 * url and a fixed target. initializeOneSignal has to run before the two listener setups, because
 * both register through OneSignal.getNotifications(). Incoming notifications are intercepted so
 * that an app in the foreground receives them through GSManager.pushNotificationReceived instead
 * of as a system notification. Clicks relaunch the app's launcher activity with the payload as the
 * ORPUSH_JSON_STRING extra.
 */
package com.syvalia.glossyshell.gspush.onesignal;

import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.AppUtils;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gspush.GSPushNotificationService;
import com.onesignal.OneSignal;
import com.onesignal.notifications.IDisplayableNotification;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalPushWrapper {

    /**
     * Held weakly so the wrapper does not keep a context alive; once the reference has been
     * cleared, clicks are ignored.
     */
    private final WeakReference<Context> context;
    public OneSignalPushWrapper(WeakReference<Context> context) {
        this.context = context;
    }

    public void initializeOneSignal(Context context, String key) {
        OneSignal.initWithContext(context, key);
    }

    public void setupForegroundLifecycleListener() {

        OneSignal.getNotifications().addForegroundLifecycleListener(event -> {
                    // Blocking the default display lets the code below choose between GSManager
                    // and a later display() call.
                    event.preventDefault();
                    IDisplayableNotification notification = event.getNotification();
                    JSONObject jsonObject = createJsonObject(
                            notification.getTitle(),

                            notification.getBody(),
                            notification.getLaunchURL());

                    Runnable r = () -> {
                        if (AppUtils.isAppForeground()) {
                            GSManager.getInstance().pushNotificationReceived(jsonObject, null);
                        } else {
                            notification.display();
                        }
                    };

                    // The foreground check and the dispatch run on a new thread instead of inside
                    // the SDK callback.
                    Thread thread = new Thread(r);
                    thread.start();
                }
        );
    }

    public void setupPushNotificationClickListener() {
        OneSignal.getNotifications().addClickListener(event -> {

            JSONObject jsonObject = createJsonObject(
                    event.getNotification().getTitle(),
                    event.getNotification().getBody(),
                    event.getNotification().getLaunchURL());

            if(context!= null && context.get() != null) {
                Intent i = context.get().getPackageManager()
                        .getLaunchIntentForPackage(context.get().getApplicationContext().getPackageName());
                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Same extra key as the Firebase click intent, so the launched activity reads
                    // payloads from both sources the same way.
                    i.putExtra(GSPushNotificationService.ORPUSH_JSON_STRING, jsonObject.toString());
                    context.get().getApplicationContext().startActivity(i);
                }
            }
        });
    }

    private static JSONObject createJsonObject(String title, String body, String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("text", body);
            // A null title, body or URL leaves that key out, because JSONObject.put with a null
            // value removes the mapping.
            jsonObject.put("url", url);
            // Every OneSignal payload gets the fixed target "home".
            jsonObject.put("target", "home");

            return jsonObject;

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
