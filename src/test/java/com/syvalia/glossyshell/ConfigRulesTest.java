/*
 * Checks how GSConfig turns a JSON object into tabs, default settings and push channels, and how a
 * parsed GSTabConfig matches URLs against its whitelist, blacklist and target regexes. Each test
 * builds a GSConfig from a literal JSON string through the config helper and reads it back only
 * through getters. No activity or network is involved, so a failure here points at parsing or
 * matching rather than at the UI.
 */
package com.syvalia.glossyshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvalia.glossyshell.gsmanager.GSConfig;
import com.syvalia.glossyshell.gsmanager.GSTabConfig;
import com.syvalia.glossyshell.gsmanager.GSTabConfig.DeviceType;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: GSConfig parsing and GSTabConfig's URL rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /**
     * The text goes through JSONObject first, so malformed JSON in a test fails with a
     * JSONException before GSConfig sees it.
     */
    private static GSConfig config(String json) throws Exception {
        return new GSConfig(new JSONObject(json));
    }

    @Test
    public void tabsWithoutIdTypeOrNameAreDroppedAndDeviceTypesFilter() throws Exception {
        // There are seven tabs: one complete, three that each lack one of id, type or name, and
        // three whose device_type is phone, tablet and an unknown value.
        GSConfig config = config("{\"tabs\": ["
                + "{\"id\": \"a\", \"type\": \"web\", \"name\": \"A\"},"
                + "{\"type\": \"web\", \"name\": \"no id\"},"
                + "{\"id\": \"c\", \"name\": \"no type\"},"
                + "{\"id\": \"d\", \"type\": \"web\"},"
                + "{\"id\": \"p\", \"type\": \"web\", \"name\": \"P\", \"device_type\": \"phone\"},"
                + "{\"id\": \"t\", \"type\": \"web\", \"name\": \"T\", \"device_type\": \"tablet\"},"
                + "{\"id\": \"x\", \"type\": \"web\", \"name\": \"X\", \"device_type\": \"watch\"}]}");
        // Four tabs survive (a, p, t and x). The three incomplete tabs are dropped one by one
        // instead of failing the whole config.
        assertEquals(4, config.getTabConfigs().size());
        assertTrue(config.isValidConfig());
        // The unknown "watch" type puts x into both lists, like the untyped tab a, while p and t
        // appear only for their own type. Order follows the JSON array.
        assertEquals(List.of("a", "p", "x"), ids(config.getTabConfigs(DeviceType.PHONE)));
        assertEquals(List.of("a", "t", "x"), ids(config.getTabConfigs(DeviceType.TABLET)));
        // The same identifier is looked up twice: with false the tablet-only tab t yields null,
        // with true it is returned.
        assertNull(config.getTabConfig("t", false));
        assertEquals("t", config.getTabConfig("t", true).getIdentifier());

        // When no tab survives, the config is invalid.
        assertFalse(config("{\"tabs\": [{\"type\": \"web\", \"name\": \"no id\"}]}").isValidConfig());
        // A single url_targets entry that is a number instead of an object invalidates the whole
        // config, unlike a missing id, which drops only its own tab.
        assertFalse("a non-object url target drops the tabs", config("{\"tabs\": [{\"id\": \"a\", \"type\": \"web\", \"name\": \"A\", \"url_targets\": [1]}]}").isValidConfig());
        // A config with no tabs key at all is invalid too.
        assertFalse(config("{}").isValidConfig());
    }

    /**
     * Identifiers are collected in list order, so the assertions also check ordering.
     */
    private static List<String> ids(List<GSTabConfig> tabs) {
        return tabs.stream().map(GSTabConfig::getIdentifier).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void defaultsAndBadValues() throws Exception {
        // An empty object yields the defaults: four tab items, Firebase on, OneSignal off and the
        // tab bar shown.
        GSConfig defaults = config("{}");
        assertEquals(4, (int) defaults.getNumberOfTabItems());
        assertTrue(defaults.isGoogleFirebaseEnabled());
        assertFalse(defaults.isOneSignalEnabled());
        assertFalse(defaults.isHideTabBar());

        // Every key here has an unusable value: a non-numeric version, an unparseable color name,
        // zero tab items and an empty URL.
        GSConfig bad = config("{\"minimum_app_version_android\": \"neu\", \"android_tint_color\": \"blue-ish\","
                + " \"number_of_tab_items\": 0, \"oewa_iomb_base_url\": \"\", \"splash_screen_interval\": 3,"
                + " \"android_theme_color\": \"#112233\"}");
        // The unparseable version and tint both fall back to 0.
        assertEquals(0, bad.getMinimumAppVersion());
        assertEquals(0, bad.getTintColor());
        // The six-digit color has no alpha, so it is read as fully opaque: 0xFF112233.
        assertEquals(0xFF112233, bad.getThemeColor());
        // A count of zero is rejected and replaced by the default of 4.
        assertEquals(4, (int) bad.getNumberOfTabItems());
        // An empty base URL is treated as absent.
        assertNull(bad.getOewaIOMbBaseUrl());
        assertEquals(3L, bad.getSplashScreenInterval());
    }

    @Test
    public void channelsNeedAnIdAndReadTheirFlags() throws Exception {
        // The first active channel sets default true. The second has only an id and
        // hidden_from_user. One deprecated channel is listed.
        GSConfig config = config("{\"push_channels\": {\"active_channels\": [{\"id\": \"a\", \"name\": \"A\", \"default\": true},"
                + " {\"id\": \"h\", \"hidden_from_user\": true}], \"deprecated_channels\": [{\"id\": \"old\"}]}}");
        assertTrue(config.getActiveChannelConfigs().get(0).isDefault());
        // A missing default flag reads as false.
        assertFalse(config.getActiveChannelConfigs().get(1).isDefault());
        assertTrue(config.getActiveChannelConfigs().get(1).isHiddenFromUser());
        assertEquals("old", config.getDeprecatedChannelConfigs().get(0).getId());

        // A single active channel without an id makes the whole active list null, not an empty
        // list.
        GSConfig noId = config("{\"push_channels\": {\"active_channels\": [{\"name\": \"A\"}], \"deprecated_channels\": []}}");
        assertNull(noId.getActiveChannelConfigs());
    }

    @Test
    public void urlRulesOfATab() throws Exception {
        // The whitelist has an empty entry and one pattern. The targets mix an empty regex, an
        // invalid unclosed bracket, two patterns differing only in case, and an entry with no
        // target.
        GSTabConfig tab = config("{\"tabs\": [{\"id\": \"a\", \"type\": \"web\", \"name\": \"A\","
                + " \"url_whitelist\": [\"\", \"news\\\\.example\"], \"url_blacklist\": [\"/intern/\"],"
                + " \"url_targets\": [{\"regex\": \"\", \"target\": \"none\"}, {\"regex\": \"[unclosed\", \"target\": \"bad\"},"
                + " {\"regex\": \"/SPORT/\", \"target\": \"sport\"}, {\"regex\": \"/sport/\", \"target\": \"later\"}, {\"regex\": \"x\"}]}]}")
                .getTabConfig("a", false);
        // "/SPORT/" matches the lowercase path because matching ignores case. It comes before
        // "/sport/", so "sport" is returned rather than "later".
        assertEquals("first match, case-insensitive", "sport", tab.getTarget("https://news.example/sport/1"));
        // The URL contains the literal text "[unclosed", yet the invalid pattern neither throws
        // nor matches. The empty pattern also matches nothing, although it would match any string
        // if used as a plain regex.
        assertNull("empty and bad regexes match nothing", tab.getTarget("https://news.example/[unclosed"));
        // A null URL gives null instead of an exception.
        assertNull(tab.getTarget(null));

        // The URL matches the news pattern and contains no /intern/, so it passes both lists.
        assertTrue(tab.isWhiteListedAndNotBlackListedURL("https://news.example/a"));
        // The URL passes the whitelist, but the /intern/ blacklist entry still rejects it.
        assertFalse("blacklist wins", tab.isWhiteListedAndNotBlackListedURL("https://news.example/intern/a"));
        assertFalse("an empty whitelist entry allows nothing", tab.isWhiteListedURL("https://other.example/"));

        // A second tab whose blacklist begins with an empty entry.
        GSTabConfig emptyEntries = config("{\"tabs\": [{\"id\": \"b\", \"type\": \"web\", \"name\": \"B\", \"url_blacklist\": [\"\", \"/intern/\"]}]}").getTabConfig("b", false);
        assertFalse("an empty blacklist entry blocks nothing", emptyEntries.isBlackListedURL("https://news.example/"));
        // Replacing the list after parsing, with a null entry first, still works: the null is
        // passed over and /intern/ keeps blocking.
        emptyEntries.setUrlBlacklist(java.util.Arrays.asList(null, "/intern/"));
        assertTrue(emptyEntries.isBlackListedURL("https://news.example/intern/a"));
    }
}
