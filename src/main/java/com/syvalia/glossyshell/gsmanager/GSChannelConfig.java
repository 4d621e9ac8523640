package com.syvalia.glossyshell.gsmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push channel (topic) of the config's "push_channels" lists.
 */
public class GSChannelConfig {

    private String mId;
    private String mName;
    private boolean mDefault;
    private boolean mHiddenFromUser;

    /**
     * A missing "id" throws, so GSConfig drops the whole list; "default" and "hidden_from_user"
     * are false when absent.
     */
    public static GSChannelConfig createFromJSONObject(JSONObject jsonObject) throws JSONException {
        GSChannelConfig channelConfig = new GSChannelConfig();
        // getString throws on a missing id, so the parse ends before any optional field is read.
        channelConfig.mId = jsonObject.getString("id");
        // An absent name stays null, not empty, so a channel may have no label.
        channelConfig.mName = jsonObject.optString("name", null);
        channelConfig.mDefault = jsonObject.optBoolean("default", false);
        channelConfig.mHiddenFromUser = jsonObject.optBoolean("hidden_from_user", false);
        return channelConfig;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public boolean isHiddenFromUser() {
        return mHiddenFromUser;
    }
}
