package com.syvalia.glossyshell.gsmanager;

import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Represents the different configurations of one tab.
 */
public class GSTabConfig {

    /**
     * A tab can be displayed on all device types or only on tablets or only on phones.
     */
    public enum DeviceType {

        ALL("all"),
        PHONE("phone"),
        TABLET("tablet");

        private String mValue;

        DeviceType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Tab unique identifier, used to distinct tabs.
     */
    private String mIdentifier;

    /**
     * Tab name.
     */
    private String mName;

    /**
     * Tab type.
     */
    private String mType;

    /**
     * Tab icon.
     */
    private String mIcon;

    /**
     * The URL where the WebView is starting to load the content.
     */
    private String mBaseUrl;

    /**
     * A URL, pointing to data.
     */
    private String dataUrl;

    /**
     * Showing the navigation bar.
     */
    private boolean mShowNavigationBar;

    /**
     * The position of the navigation bar, top or bottom.
     */
    private boolean mNavBarBottom;

    /**
     * Reload interval of Web content.
     */
    private long mReloadInterval;

    /**
     * A list of URL regexes that will be loaded.
     */
    private List<String> mUrlWhitelist;

    /**
     * A list of URL regexes that will be not loaded.
     */
    private List<String> mUrlBlacklist;

    /**
     * A list of URL regexes with their targets.
     */
    private List<GSTabUrlTarget> mUrlTargets;

    /**
     * OEWA page impression tracking category.
     */
    private String mOewaPageImpressionCategory;

    /**
     * On which device type the tab should be shown on.
     */
    private DeviceType mDeviceType;

    /**
     * Whether swipe to refresh is enabled.
     */
    private boolean swipeRefreshEnabled;

    /**
     * Indicates the maximal number of articles for an ARElementNode in a tab.
     */
    private int maxNumberOfARItems;

    public GSTabConfig() {
        // Do nothing
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public boolean isShowNavigationBar() {
        return mShowNavigationBar;
    }

    public void setShowNavigationBar(boolean showNavigationBar) {
        mShowNavigationBar = showNavigationBar;
    }

    public boolean isNavBarBottom() {
        return mNavBarBottom;
    }

    public void setNavBarBottom(boolean isNavBarBottom) {
        mNavBarBottom = isNavBarBottom;
    }

    public long getReloadInterval() {
        return mReloadInterval;
    }

    public void setReloadInterval(long reloadInterval) {
        mReloadInterval = reloadInterval;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.mDeviceType = deviceType;
    }

    public boolean isSwipeRefreshEnabled() {
        return swipeRefreshEnabled;
    }

    public void setSwipeRefreshEnabled(boolean swipeRefreshEnabled) {
        this.swipeRefreshEnabled = swipeRefreshEnabled;
    }

    public List<String> getUrlWhitelist() {
        return mUrlWhitelist;
    }

    public void setUrlWhitelist(List<String> urlWhitelist) {
        mUrlWhitelist = urlWhitelist;
    }

    public List<String> getUrlBlacklist() {
        return mUrlBlacklist;
    }

    public void setUrlBlacklist(List<String> urlBlacklist) {
        mUrlBlacklist = urlBlacklist;
    }

    public List<GSTabUrlTarget> getUrlTargets() {
        return mUrlTargets;
    }

    public void setUrlTargets(List<GSTabUrlTarget> urlTargets) {
        mUrlTargets = urlTargets;
    }

    public String getOewaPageImpressionCategory() {
        return mOewaPageImpressionCategory;
    }

    public void setOewaPageImpressionCategory(String oewaPageImpressionCategory) {
        this.mOewaPageImpressionCategory = oewaPageImpressionCategory;
    }

    public int getMaxNumberOfARItems() {
        return maxNumberOfARItems;
    }

    public void setMaxNumberOfARItems(int maxNumberOfARItems) {
        this.maxNumberOfARItems = maxNumberOfARItems;
    }

    /**
     * Returns the target of the first entry, in list order, whose regex finds the URL anywhere in
     * it, case-insensitively. Entries with a null or empty regex are skipped. Null is returned
     * when the URL is null, the target list is null, or nothing matches.
     */
    public String getTarget(String url) {

        // Search in target urls, if there is an url that matches
        if (mUrlTargets != null && url != null) {
            for (GSTabUrlTarget urlTarget : mUrlTargets) {
                // Ignore all entries without regex
                if ((urlTarget.getRegex() != null) && (urlTarget.getRegex().length() > 0)) {
                    // An invalid regex counts as zero matches, so a malformed entry is passed over
                    // rather than ending the search.
                    int regexCount = getNumberOfMatches(urlTarget.getRegex(), url);
                    if (regexCount > 0) {
                        return urlTarget.getTarget();
                    }
                }
            }
        }

        return null;
    }

    /**
     * True as soon as one non-empty entry finds the URL. A null list, a null URL or a list with
     * only empty entries gives false, so nothing is whitelisted by default.
     */
    public boolean isWhiteListedURL(String url) {
        // Check if URL is in whitelist
        if (mUrlWhitelist != null && url != null) {
            for (String urlRegex : mUrlWhitelist) {
                // Ignore all empty entries
                if ((urlRegex != null) && (urlRegex.length() > 0)) {
                    int regexCount = getNumberOfMatches(urlRegex, url);
                    if (regexCount > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isBlackListedURL(String url) {
        // Check if URL is in blacklist
        if (mUrlBlacklist != null && url != null) {
            for (String blackUrlRegex : mUrlBlacklist) {
                // Ignore all empty entries, as the whitelist does; an empty regex would match
                // every URL
                if ((blackUrlRegex != null) && (blackUrlRegex.length() > 0)) {
                    int regexCount = getNumberOfMatches(blackUrlRegex, url);
                    if (regexCount > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The blacklist wins over the whitelist. A URL matching both gives false, and a URL matching
     * neither also gives false.
     */
    public boolean isWhiteListedAndNotBlackListedURL(String url) {
        return !isBlackListedURL(url) && isWhiteListedURL(url);
    }

    /**
     * Return the number of matches from a regex pattern and a given string.
     *
     * @param regex If it is not a valid regex, returns 0
     * @param str   The string example
     * @return The number of matches of the regex in example
     */
    private int getNumberOfMatches(String regex, CharSequence str) {
        // The count stays zero on a syntax error, because the exception can only come from
        // compile, before any find.
        int match = 0;

        try {
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(str);

            while (matcher.find()) match++;

            return match;
        } catch (PatternSyntaxException exception) {
            Log.e(getClass().getName(), String.format("Error on creating regex from: %s -- Error: %s", regex, exception.getLocalizedMessage()));
            return match;
        }

    }

    /**
     * A null device type matches none of the branches, so a tab without a device type is shown on
     * no device.
     */
    public boolean shouldBeShownOnCurrentDeviceType(boolean isTablet) {

        if (mDeviceType == DeviceType.ALL) {
            return true;
        } else if (mDeviceType == DeviceType.PHONE && !isTablet) {
            return true;
        } else if (mDeviceType == DeviceType.TABLET && isTablet) {
            return true;
        }
        return false;
    }

}
