/*
 * Tracks per-device subscriptions to Firebase Cloud Messaging topics, one topic per push channel
 * id, and records each outcome in a private preferences file. syncWithPushChannelsFromConfig reads
 * a GSConfig and subscribes to default active channels that have no recorded decision, then
 * unsubscribes from deprecated ones. The public subscribe and unsubscribe methods can also be
 * called directly. State is written only in the success callbacks of the asynchronous topic
 * requests, so it lags behind each call and stays unchanged when a request fails.
 */
package com.syvalia.glossyshell.gspush;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;
import com.syvalia.glossyshell.gsmanager.GSChannelConfig;
import com.syvalia.glossyshell.gsmanager.GSConfig;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class GSPushChannelsSubcriptionManager {

    /**
     * Name of the preferences file; its keys are the channel ids themselves.
     */
    public static final String sGSPushChannelsSubcriptionManagerPreferences =
            "sGSPushChannelsSubcriptionManagerPreferences";

    // Singleton pattern
    private static GSPushChannelsSubcriptionManager sInstanceHolder;

    /**
     * Holds one boolean per channel id with three meanings: no key means no decision yet, true
     * means subscribed, and false means the user unsubscribed and the channel must not be
     * re-added.
     */
    private SharedPreferences mPreferences;

    public synchronized static GSPushChannelsSubcriptionManager getInstance() {
        if(sInstanceHolder == null) {
            sInstanceHolder = new GSPushChannelsSubcriptionManager();
        }
        return sInstanceHolder;
    }
    private GSPushChannelsSubcriptionManager(){
        mPreferences = Utils.getApp().getSharedPreferences(
                GSPushChannelsSubcriptionManager.sGSPushChannelsSubcriptionManagerPreferences,
                Context.MODE_PRIVATE);
    }

    public void syncWithPushChannelsFromConfig(GSConfig config) {
        /*
            Subscribe to the default active channels the user has not subscribed to
            and has not explicitly unsubscribed from,
            then unsubscribe from deprecated channels.
        */
        if(config == null) {
            return;
        }

        List<GSChannelConfig> activeChannelConfigs = config.getActiveChannelConfigs();

        if (activeChannelConfigs != null) {
            for (int i = 0; i < activeChannelConfigs.size(); i++) {
                GSChannelConfig channelConfig = activeChannelConfigs.get(i);

                // A default channel is subscribed only when its key is absent: a channel with
                // stored true is skipped as already subscribed, and one with stored false is
                // skipped because the user opted out.
                if (channelConfig.isDefault() &&
                        !isSubscribedToPushChannelWithId(channelConfig.getId())
                        && !didUnsubscribeFromPushChannelWithId(channelConfig.getId())) {
                    subscribeToPushChannelWithId(channelConfig.getId());
                }
            }
        }

        List<GSChannelConfig> deprecatedChannelConfigs = config.getDeprecatedChannelConfigs();
        if (deprecatedChannelConfigs != null) {
            for (GSChannelConfig channelConfig : deprecatedChannelConfigs) {
                // Passing false removes the key instead of storing false, so a channel that later
                // becomes active again counts as undecided; keys that are absent or false are left
                // as they are by the callee's early return.
                unsubscribeFromPushChannelWithId(channelConfig.getId(), false);
            }
        }
    }

    public boolean isSubscribedToPushChannelWithId(String aChannelId) {
        return mPreferences.getBoolean(aChannelId, false);
    }

    /**
     * Separates an explicit opt-out (key present with false) from no decision (key absent), which
     * isSubscribedToPushChannelWithId cannot do because both read as false there.
     */
    public boolean didUnsubscribeFromPushChannelWithId(String aChannelId) {
        if(mPreferences.contains(aChannelId)) {
            return !mPreferences.getBoolean(aChannelId, false);
        }
        return false;
    }

    public void subscribeToPushChannelWithId(String pushChannelId) {
        // The request is skipped only after a success has been recorded, so a repeated call made
        // before the first success listener runs sends another topic request.
        if(isSubscribedToPushChannelWithId(pushChannelId)) {
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic(pushChannelId).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                mPreferences.edit().putBoolean(pushChannelId, true).apply();
            }
        });
    }

    public void unsubscribeFromPushChannelWithId(String pushChannelId) {
        unsubscribeFromPushChannelWithId(pushChannelId, true);
    }

    public void unsubscribeFromPushChannelWithId(String pushChannelId,
                                                 boolean rememberDecision) {
        if(!isSubscribedToPushChannelWithId(pushChannelId)) {
            return;
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(pushChannelId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(rememberDecision) {
                            mPreferences.edit().putBoolean(pushChannelId, false).apply();
                        // In case this topic was deprecated
                        // We want to remove this from our preferences
                        } else {
                            mPreferences.edit().remove(pushChannelId).apply();
                        }
                    }
                });
    }
}
