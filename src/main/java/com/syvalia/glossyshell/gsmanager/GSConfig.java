package com.syvalia.glossyshell.gsmanager;

import android.graphics.Color;

import com.syvalia.glossyshell.gsmanager.GSTabConfig.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds app-wide settings parsed once from a JSON object at construction. A missing or malformed
 * key leaves that field at its Java default or its initializer. Parse errors are swallowed per
 * key, so construction does not throw JSONException, but a null jsonObject would throw a
 * NullPointerException.
 */
public class GSConfig {

    // App wide parameters
    private int mMinimumAppVersion;
    private String mAppUpdateURL;
    private int mThemeColor;
    private int mTintColor;
    private int mTabbarTintColor;
    private long mSplashScreenInterval;

    // Determines number of tab items
    private int mNumberOfTabItems;

    // Determine if google firebase should be enabled
    private boolean mGoogleFirebaseEnabled = true;

    // Determine if one signal (push notifications) should be enabled
    private boolean mOneSignalEnabled = false;
    private String mOneSignalAppId;
    private String mOneSignalSandboxAppId;

    // Determine if tabbar should be hidden completely
    private boolean mHideTabBar = false;

    // Push notification keys and sender ids
    private String mSandboxPushKey;
    private String mSandboxPushSenderId;
    private String mProductionPushKey;
    private String mProductionPushSenderId;

    //
    // Tab configurations
    //
    private List<GSTabConfig> mTabConfigs;

    //
    // Channel configurations
    //
    private List<GSChannelConfig> mActivePushChannelConfigs;
    private List<GSChannelConfig> mDeprecatedPushChannelConfigs;

    //
    // oewa zaehlmarke
    //
    private String mGoogleAnalyticsId;
    private int mOewaVersion;
    private String mOewaPhoneSite;
    private String mOewaTabletSite;
    private String mOewaApplication;
    private boolean mOewaSurveyEnabled;
    private String mOewaIOMbBaseUrl;
    private String mOewaIOMbHybridIdentifier;


    /**
     * Every field is fixed at construction time, since the class has no setters.
     */
    public GSConfig(JSONObject jsonObject) {
        parseFromJSON(jsonObject);
    }

    /**
     * Get min. app version.
     *
     * @return Min. app version
     */
    public int getMinimumAppVersion() {
        return mMinimumAppVersion;
    }

    /**
     * Get number of tab bar items.
     *
     * @return Number of tab bar items
     */
    public Integer getNumberOfTabItems() {
        return mNumberOfTabItems;
    }

    /**
     * Get app update url.
     *
     * @return App update url
     */
    public String getAppUpdateURL() {
        return mAppUpdateURL;
    }

    /**
     * Get tint color.
     *
     * @return tint color
     */
    public int getTintColor() {
        return mTintColor;
    }

    /**
     * Get tabbar tint color.
     *
     * @return tabbar tint color
     */
    public int getTabbarTintColor() {
        return mTabbarTintColor;
    }

    /**
     * Get theme color.
     *
     * @return Theme color
     */
    public int getThemeColor() {
        return mThemeColor;
    }

    /**
     * Get splash screen interval.
     * @return Splash screen interval
     */
    public long getSplashScreenInterval() {
        return mSplashScreenInterval;
    }

    /**
     * Determine if google firebase should be enabled.
     * @return True if google firebase should be enabled.
     */
    public boolean isGoogleFirebaseEnabled() {
        return mGoogleFirebaseEnabled;
    }

    /**
     * Determine if one signal should be enabled.
     *
     * @return True if one signal should be enabled.
     */
    public boolean isOneSignalEnabled() {
        return mOneSignalEnabled;
    }

    /**
     * Get app id for one signal.
     *
     * @return - App id
     */
    public String getOneSignalAppId() {
        return mOneSignalAppId;
    }

    /**
     * Get sandbox app id for one signal.
     *
     * @return - Sandbox app id
     */
    public String getOneSignalSandboxAppId() {
        return mOneSignalSandboxAppId;
    }

    /**
     * Determine if tabbar should be hidden completely.
     *
     * @return True if tabbar should be hidden.
     */
    public boolean isHideTabBar() {
        return mHideTabBar;
    }

    /**
     * Get sandbox push application key.
     *
     * @return Sandbox push application key
     */
    public String getSandboxPushKey() {
        return mSandboxPushKey;
    }

    /**
     * Get sandbox push sender id.
     *
     * @return Sandbox push sender id
     */
    public String getSandboxPushSenderId() { return mSandboxPushSenderId; }

    /**
     * Get production push application key.
     *
     * @return Production push application key
     */
    public String getProductionPushKey() {
        return mProductionPushKey;
    }

    /**
     * Get production push sender id.
     *
     * @return Production push sender id
     */
    public String getProductionPushSenderId() { return mProductionPushSenderId; }

    /**
     * Get google analytics id
     *
     * @return Google analytics id
     */
    public String getGoogleAnalyticsId() {
        return mGoogleAnalyticsId;
    }

    /**
     * Get oewa-version for oewa zaehlmarke
     *
     * @return oewa-version for oewa zaehlmarke
     */
    public int getOewaVersion() {
        return mOewaVersion;
    }

    /**
     * Get oewa page id for smartphones
     *
     * @return oewa page id for smartphones
     */
    public String getOewaPhoneSite() {
        return mOewaPhoneSite;
    }

    /**
     * Get oewa page id for tablets
     *
     * @return oewa page id for tablets
     */
    public String getOewaTabletSite() {
        return mOewaTabletSite;
    }

    /**
     * Get oewa application id
     *
     * @return Get oewa application id
     */
    public String getOewaApplication() {
        return mOewaApplication;
    }

    /**
     * Determine if oewa survey is enabled
     *
     * @return True if oewa survey is enabled
     */
    public boolean isOewaSurveyEnabled() {
        return mOewaSurveyEnabled;
    }

    /**
     * Get oewa IOMb base url
     *
     * @return oewa IOMb base url
     */
    public String getOewaIOMbBaseUrl() {
        return mOewaIOMbBaseUrl;
    }

    /**
     * Get oewa IOMb hybrid identifier
     *
     * @return oewa IOMb hybrid identifier
     */
    public String getOewaIOMbHybridIdentifier() {
        return mOewaIOMbHybridIdentifier;
    }

    /**
     * Get tab configs
     *
     * @return Tab configs
     */
    public List<GSTabConfig> getTabConfigs() {
        return mTabConfigs;
    }

    /**
     * Get active push channel configs
     *
     * @return Active push channel configs
     */
    public List<GSChannelConfig> getActiveChannelConfigs() {
        return mActivePushChannelConfigs;
    }

    /**
     * Get deprecated push channel configs
     *
     * @return Deprecated push channel configs
     */
    public List<GSChannelConfig> getDeprecatedChannelConfigs() {
        return mDeprecatedPushChannelConfigs;
    }

    /**
     * Get tab configs for device type
     *
     * @param queryDeviceType - Device type (all, phone, tablet)
     * @return Tab configs for device type
     */
    public List<GSTabConfig> getTabConfigs(DeviceType queryDeviceType) {

        // Returns null, not an empty list, when no "tabs" key parsed successfully.
        if(getTabConfigs() == null) {
            return null;
        }

        List<GSTabConfig> tabConfigs = new ArrayList<>();

        for (GSTabConfig tabConfig : getTabConfigs()) {
            // Tabs marked ALL match every query. Querying with ALL itself returns only the tabs
            // marked ALL. getDeviceType() must be non-null, which holds for every tab created by
            // parseFromJSON.
            if(tabConfig.getDeviceType().equals(queryDeviceType) || tabConfig.getDeviceType().equals(DeviceType.ALL)) {
                tabConfigs.add(tabConfig);
            }
        }

        return tabConfigs;
    }

    private void parseFromJSON(JSONObject jsonObject) {

        //
        // Parse min. app version
        //
        if(jsonObject.has("minimum_app_version_android")) {
            // A non-integer value stores 0 rather than leaving the old value. Since this runs only
            // at construction, the result is the same either way.
            int minimumAppVersion = 0;

            try {
                minimumAppVersion = jsonObject.getInt("minimum_app_version_android");
            } catch(JSONException exception) {}

            mMinimumAppVersion = minimumAppVersion;
        }

        //
        // Parse google firebase enabled flag
        //
        if(jsonObject.has("google_firebase_enabled")) {

            try {
                mGoogleFirebaseEnabled = jsonObject.getBoolean("google_firebase_enabled");
            } catch(JSONException exception) {}
        }

        //
        // Parse one signal enabled flag
        //
        if(jsonObject.has("one_signal_enabled")) {

            try {
                mOneSignalEnabled = jsonObject.getBoolean("one_signal_enabled");
            } catch(JSONException exception) {}
        }

        //
        // Parse one signal app id
        //
        if(jsonObject.has("one_signal_app_id")) {

            try {
                mOneSignalAppId = jsonObject.getString("one_signal_app_id");
            } catch(JSONException exception) {}
        }

        //
        // Parse one signal sandbox app id
        //
        if(jsonObject.has("one_signal_sandbox_app_id")) {

            try {
                mOneSignalSandboxAppId = jsonObject.getString("one_signal_sandbox_app_id");
            } catch(JSONException exception) {}
        }

        //
        // Parse app update url key
        //
        if(jsonObject.has("app_update_url_android")) {
            String appUpdateUrl = null;

            try {
                appUpdateUrl = jsonObject.getString("app_update_url_android");
            } catch(JSONException exception) {}

            // getString on a present key does not return null in org.json, so this check is
            // defensive.
            if(appUpdateUrl != null) {
                mAppUpdateURL = appUpdateUrl;
            }
        }

        //
        // Parse tint color
        //
        if(jsonObject.has("android_tint_color")) {
            // Catches Exception, not just JSONException, because Color.parseColor throws
            // IllegalArgumentException on an unknown color string such as "blue-ish". In that case
            // mTintColor stays 0, which is transparent.
            try {
                String appTintColor = jsonObject.getString("android_tint_color");

                if(appTintColor != null) {
                    mTintColor = Color.parseColor(appTintColor);
                }
            } catch(Exception exception) {}
        }

        //
        // Parse tabbar tint color
        //
        if(jsonObject.has("android_tabbar_tint_color")) {
            try {
                String appTabbarTintColor = jsonObject.getString("android_tabbar_tint_color");

                if(appTabbarTintColor != null) {
                    mTabbarTintColor = Color.parseColor(appTabbarTintColor);
                }
            } catch(Exception exception) {}
        }

        //
        // Parse theme color
        //
        if(jsonObject.has("android_theme_color")) {
            try {
                String appThemeColor = jsonObject.getString("android_theme_color");

                if(appThemeColor != null) {
                    mThemeColor = Color.parseColor(appThemeColor);
                }
            } catch(Exception exception) {}
        }

        //
        // Parse splash screen interval
        //
        if(jsonObject.has("splash_screen_interval")) {

            try {
                // The JSON int is widened into the long field. A value such as 2000 is stored as
                // 2000L, with the unit left to the caller.
                mSplashScreenInterval = jsonObject.getInt("splash_screen_interval");
            } catch(JSONException exception) {}
        }

        //
        // Parse number of tab items
        //
        if(jsonObject.has("number_of_tab_items")) {
            try {
                mNumberOfTabItems = jsonObject.getInt("number_of_tab_items");
            } catch(JSONException exception) {}
        }

        //
        // Parse hide tab bar
        //
        if(jsonObject.has("hide_tab_bar")) {

            try {
                mHideTabBar = jsonObject.getBoolean("hide_tab_bar");
            } catch(JSONException exception) {}
        }

        // Set default
        if(mNumberOfTabItems <= 0) {
            mNumberOfTabItems = 4;
        }

        //
        // Parse google analytics id
        //
        if(jsonObject.has("google_analytics_id")) {

            try {
                mGoogleAnalyticsId = jsonObject.getString("google_analytics_id");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa version
        //
        if(jsonObject.has("oewa_version")) {

            try {
                mOewaVersion = jsonObject.getInt("oewa_version");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa page id for smartphones
        //
        if(jsonObject.has("oewa_phone_site")) {

            try {
                mOewaPhoneSite = jsonObject.getString("oewa_phone_site");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa page id for tablets
        //
        if(jsonObject.has("oewa_tablet_site")) {

            try {
                mOewaTabletSite = jsonObject.getString("oewa_tablet_site");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa application id
        //
        if(jsonObject.has("oewa_application")) {

            try {
                mOewaApplication = jsonObject.getString("oewa_application");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa survey enabled
        //
        if(jsonObject.has("oewa_survey_enabled")) {

            try {
                mOewaSurveyEnabled = jsonObject.getBoolean("oewa_survey_enabled");
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa base url
        //
        if(jsonObject.has("oewa_iomb_base_url")) {

            try {
                mOewaIOMbBaseUrl = jsonObject.getString("oewa_iomb_base_url");

                // Empty strings are normalized to null, so callers need only a null check for "not
                // configured". Other string keys keep "" as is.
                if(mOewaIOMbBaseUrl.isEmpty()) {
                    mOewaIOMbBaseUrl = null;
                }
            } catch(JSONException exception) {}
        }

        //
        // Parse oewa hybrid identifier
        //
        if(jsonObject.has("oewa_iomb_hybrid_identifier")) {

            try {
                mOewaIOMbHybridIdentifier = jsonObject.getString("oewa_iomb_hybrid_identifier");

                if(mOewaIOMbHybridIdentifier.isEmpty()) {
                    mOewaIOMbHybridIdentifier = null;
                }
            } catch(JSONException exception) {}
        }

        //
        // Parse push sandbox key
        //
        if(jsonObject.has("push_sandbox_application_key")) {

            try {
                mSandboxPushKey = jsonObject.getString("push_sandbox_application_key");
            } catch(JSONException exception) {}
        }

        //
        // Parse push sandbox sender id
        //
        if(jsonObject.has("push_sandbox_sender_id")) {

            try {
                mSandboxPushSenderId = jsonObject.getString("push_sandbox_sender_id");
            } catch(JSONException exception) {}
        }

        //
        // Parse push production key
        //
        if(jsonObject.has("push_production_application_key")) {

            try {
                mProductionPushKey = jsonObject.getString("push_production_application_key");
            } catch(JSONException exception) {}
        }

        //
        // Parse push production sender id
        //
        if(jsonObject.has("push_production_sender_id")) {

            try {
                mProductionPushSenderId = jsonObject.getString("push_production_sender_id");
            } catch(JSONException exception) {}
        }

        //
        // Parse channels
        //
        if(jsonObject.has("push_channels")) {

            // A missing "active_channels" or "deprecated_channels" array throws from getJSONArray.
            // The exception is printed, and any list not yet assigned stays null. If
            // "active_channels" is missing, the deprecated list is skipped even when present. An
            // exception from createFromJSONObject partway through discards that whole list.
            try {
                JSONObject channelsJSONObject = jsonObject.getJSONObject("push_channels");

                if(channelsJSONObject != null) {

                    JSONArray activeJSONArray = channelsJSONObject.getJSONArray("active_channels");

                    if(activeJSONArray != null) {
                        List<GSChannelConfig> activeChannelConfigs = new ArrayList<>();

                        for (int i = 0; i < activeJSONArray.length(); i++) {
                            GSChannelConfig channelConfig = GSChannelConfig.createFromJSONObject(activeJSONArray.getJSONObject(i));

                            activeChannelConfigs.add(channelConfig);
                        }

                        mActivePushChannelConfigs = activeChannelConfigs;
                    }

                    JSONArray deprecatedJSONArray = channelsJSONObject.getJSONArray("deprecated_channels");

                    if(deprecatedJSONArray != null) {
                        List<GSChannelConfig> deprecatedChannelConfigs = new ArrayList<>();

                        for (int i = 0; i < deprecatedJSONArray.length(); i++) {
                            GSChannelConfig channelConfig = GSChannelConfig.createFromJSONObject(deprecatedJSONArray.getJSONObject(i));

                            deprecatedChannelConfigs.add(channelConfig);
                        }

                        mDeprecatedPushChannelConfigs = deprecatedChannelConfigs;
                    }
                }

            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }

        //
        // Parse tabs
        //
        if(jsonObject.has("tabs")) {

            try {
                JSONArray jsonArray = jsonObject.getJSONArray("tabs");

                if(jsonArray != null) {
                    List<GSTabConfig> tabConfigs = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject tabConfigJSONObject = jsonArray.getJSONObject(i);

                        String identifier = null;
                        String type = null;
                        String name = null;
                        String icon = null;
                        String baseUrl = null;
                        String dataUrl = null;
                        boolean swipeRefreshEnabled = false;
                        // Defaults used when a tab omits the key or has the wrong type: 20 visible
                        // AR items, no reload interval, and everything else off or null.
                        int maxNoARItems = 20;
                        boolean showNavigationBar = false;
                        long reloadInterval = 0;
                        boolean navigationBarBottomAnchor = false;
                        List<String> urlWhitelist = null;
                        List<String> urlBlacklist = null;
                        JSONArray urlTargets = null;

                        try {
                            identifier = tabConfigJSONObject.getString("id");
                        } catch(JSONException exception) {}

                        try {
                            type = tabConfigJSONObject.getString("type");
                        } catch(JSONException exception) {}

                        try {
                            name = tabConfigJSONObject.getString("name");
                        } catch(JSONException exception) {}

                        try {
                            icon = tabConfigJSONObject.getString("android_icon");
                        } catch(JSONException exception) {}

                        try {
                            baseUrl = tabConfigJSONObject.getString("base_url");
                        } catch(JSONException exception) {}

                        try {
                            dataUrl = tabConfigJSONObject.getString("data_url");
                        } catch(JSONException exception) {}

                        try {
                            swipeRefreshEnabled = tabConfigJSONObject.getBoolean("pull_to_refresh_enabled");
                        } catch(JSONException exception) {}

                        try {
                            maxNoARItems = tabConfigJSONObject.getInt("ar_max_items_visible");
                        } catch(JSONException exception) {}

                        try {
                            showNavigationBar = tabConfigJSONObject.getBoolean("show_navigation_bar");
                        } catch(JSONException exception) {}

                        try {
                            reloadInterval = tabConfigJSONObject.getLong("reload_after_interval");
                        } catch(JSONException exception) {}

                        try {
                            navigationBarBottomAnchor = tabConfigJSONObject.getBoolean("navigation_bar_bottom_anchor");
                        } catch(JSONException exception) {}

                        // A whitelist with any non-string entry fails in getString. The list
                        // object is already created, so it stays partly filled with the entries
                        // before the bad one.
                        try {
                            JSONArray jsonUrlWhitelistArray = tabConfigJSONObject.getJSONArray("url_whitelist");

                            if(jsonUrlWhitelistArray != null) {
                                urlWhitelist = new ArrayList<>();

                                for (int j = 0; j < jsonUrlWhitelistArray.length(); j++) {
                                    urlWhitelist.add(jsonUrlWhitelistArray.getString(j));
                                }
                            }
                        } catch(JSONException exception) {}

                        try {
                            JSONArray jsonUrlBlacklistArray = tabConfigJSONObject.getJSONArray("url_blacklist");

                            if(jsonUrlBlacklistArray != null) {
                                urlBlacklist = new ArrayList<>();

                                for (int j = 0; j < jsonUrlBlacklistArray.length(); j++) {
                                    urlBlacklist.add(jsonUrlBlacklistArray.getString(j));
                                }
                            }
                        } catch(JSONException exception) {}

                        try {
                            urlTargets = tabConfigJSONObject.getJSONArray("url_targets");
                        } catch(JSONException exception) {}

                        // Tabs without id, type or name are dropped silently. Optional fields may
                        // still be null in a kept tab.
                        if(identifier != null && type != null && name != null) {
                            String oewaPageImpressionCategory = null;

                            try {
                                oewaPageImpressionCategory = tabConfigJSONObject.getString("oewa_pi_category");
                            } catch(JSONException exception) {}

                            GSTabConfig tabConfig = new GSTabConfig();
                            tabConfig.setName(name);
                            tabConfig.setIdentifier(identifier);
                            tabConfig.setType(type);
                            tabConfig.setIcon(icon);
                            tabConfig.setBaseUrl(baseUrl);
                            tabConfig.setShowNavigationBar(showNavigationBar);
                            tabConfig.setReloadInterval(reloadInterval);
                            tabConfig.setNavBarBottom(navigationBarBottomAnchor);
                            tabConfig.setDataUrl(dataUrl);
                            tabConfig.setSwipeRefreshEnabled(swipeRefreshEnabled);
                            tabConfig.setMaxNumberOfARItems(maxNoARItems);
                            tabConfig.setUrlWhitelist(urlWhitelist);
                            tabConfig.setUrlBlacklist(urlBlacklist);

                            // Any value other than "phone" or "tablet", or a missing key, maps to
                            // ALL. This means every kept tab has a non-null device type.
                            try {
                                String deviceTypeString = tabConfigJSONObject.getString("device_type");

                                if(deviceTypeString.equals("phone")) {
                                    tabConfig.setDeviceType(DeviceType.PHONE);
                                } else if(deviceTypeString.equals("tablet")) {
                                    tabConfig.setDeviceType(DeviceType.TABLET);
                                } else {
                                    tabConfig.setDeviceType(DeviceType.ALL);
                                }
                            } catch(JSONException exception) {
                                tabConfig.setDeviceType(DeviceType.ALL);
                            }

                            // Set url targets
                            List<GSTabUrlTarget> tabUrlTargets = null;

                            // A null urlTargets field means the key was absent, while an empty
                            // list means the array was present but held no usable entries. A
                            // target without a "target" string is skipped. A null regex is
                            // allowed.
                            if(urlTargets != null) {
                                tabUrlTargets = new ArrayList<>();

                                for (int j = 0; j < urlTargets.length(); j++) {
                                    // A non-object element throws here, and the catch at the outer
                                    // level drops the whole tabs list. mTabConfigs then stays
                                    // null.
                                    JSONObject urlTargetJSONObject = urlTargets.getJSONObject(j);

                                    if(urlTargetJSONObject != null) {
                                        String regex = null;
                                        String target = null;

                                        try {
                                            regex = urlTargetJSONObject.getString("regex");
                                        } catch(JSONException exception) {}

                                        try {
                                            target = urlTargetJSONObject.getString("target");
                                        } catch(JSONException exception) {}

                                        if(target != null) {
                                            GSTabUrlTarget tabUrlTarget = new GSTabUrlTarget();
                                            tabUrlTarget.setRegex(regex);
                                            tabUrlTarget.setTarget(target);
                                            tabUrlTargets.add(tabUrlTarget);
                                        }
                                    }
                                }
                            }

                            tabConfig.setUrlTargets(tabUrlTargets);
                            tabConfig.setOewaPageImpressionCategory(oewaPageImpressionCategory);

                            tabConfigs.add(tabConfig);
                        }
                    }

                    // Assigned only after every element is read, so a failure midway leaves
                    // mTabConfigs null rather than partially filled.
                    mTabConfigs = tabConfigs;
                }

            } catch(JSONException exception) {}
        }
    }

    /**
     * Get tab config with identifier.
     *
     * @param identifier - Identifier
     * @return  Tab config
     */
    public GSTabConfig getTabConfig(String identifier, boolean isTablet) {
        if(mTabConfigs == null) {
            return null;
        }

        if(identifier == null) {
            return null;
        }

        for (GSTabConfig tabConfig : mTabConfigs) {
            if(tabConfig.shouldBeShownOnCurrentDeviceType(isTablet) && tabConfig.getIdentifier().equals(identifier)) {
                return tabConfig;
            }
        }

        return null;
    }

    /**
     * Determines if is a valid config (needs at least one tab item)
     *
     * @return True if it is a valid config.
     */
    public boolean isValidConfig() {
        // Only kept tabs count, so a config whose tabs all lack id, type or name is invalid.
        // Device-type filtering is not applied here.
        return mTabConfigs != null && mTabConfigs.size() > 0;
    }

    /**
     * Get list url from tab config.
     *
     * @return List url
     */
    public String getMarkerListURL() {

        // The lookup uses isTablet=false, so it finds the "heutear" tab only if that tab is
        // allowed on phones.
        GSTabConfig tabConfig = getTabConfig("heutear", false);

        if(tabConfig != null) {
            return tabConfig.getDataUrl();
        }

        return null;
    }

}
