/*
 * Application entry point that, when the process starts, initialises a utility library, registers
 * the push notification channel and builds the GSManager from the config URL and file provider
 * authority string resources. A RuntimeException from that build is shown as a toast, and startup
 * continues.
 */
package com.syvalia.glossyshell.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.syvalia.glossyshell.gsmanager.GSManager;

public class GlossyShellAppApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.init(this);

        // This runs outside the try block, so the channel exists even when the GSManager build
        // below fails.
        initNotificationChannel(this);

        try {
            String configURL = getString(R.string.config_url);
            String fileProviderAuthority = getString(R.string.file_provider_authority);

            new GSManager.Builder(getApplicationContext())
                    .setConfigURL(configURL)
                    .setFileProviderAuthority(fileProviderAuthority)
                    .build();
        } catch (RuntimeException e){
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void initNotificationChannel(Context context) {

        String channelId = context.getString(R.string.or_push_notification_channel_id);
        String channelName = context.getString(R.string.or_push_notification_channel_name);
        String channelDescription = context.getString(R.string.or_push_notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose ID already exists does not make a duplicate, so this can run on
        // every start. High importance lets notifications appear as heads-up.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }
}
