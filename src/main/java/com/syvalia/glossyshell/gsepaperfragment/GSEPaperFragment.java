/*
 * Shows a web page for one tab in a WebView and reloads the tab's base URL when the last finished
 * load is older than the reload interval. The view and Chrome clients hold weak references to this
 * fragment and report page starts, finishes, errors, progress and URL requests back through
 * delegate methods. Each finished load sets mLastPageLoad, and reloadIfNeeded compares it with
 * mReloadInterval on attach, on view creation and when the fragment is shown again. A target URL
 * that arrives before the tab config exists is kept and opened once the view is created.
 */
package com.syvalia.glossyshell.gsepaperfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.GlossyShell;
import com.syvalia.glossyshell.GlossyShellHelper;
import com.syvalia.glossyshell.common.BackPressedListener;
import com.syvalia.glossyshell.common.ExternalUrlDelegate;
import com.syvalia.glossyshell.common.ReloadableFragment;
import com.syvalia.glossyshell.common.URLTargetFragment;
import com.syvalia.glossyshell.gsepaperfragment.view.GSEPaperFragmentView;
import com.syvalia.glossyshell.gsmanager.GSConfig;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gsmanager.GSTabConfig;
import com.zalroto.oewa.OEWAWrapper;

import java.lang.ref.WeakReference;
import java.util.Date;

public class GSEPaperFragment extends Fragment implements
        BackPressedListener,
        URLTargetFragment,
        GSEPaperWebViewClient.Delegate,
        GSEPaperWebChromeClient.Delegate,
        ReloadableFragment
{

    public static final String sGSWebFragmentTag = "GSWebFragmentTag";
    /**
     * Argument keys for the base URL and tab id; createInstance writes them and onCreate and
     * onAttach read them.
     */
    private final static String ARG_KEY__BASE_URL__STRING = "ARG_KEY__BASE_URL__STRING";
    private final static String ARG_KEY__TAB_ID__STRING = "ARG_KEY__TAB_ID__STRING";
    /**
     * Holds the long reload interval in milliseconds; the stored key keeps its earlier text.
     */
    private final static String ARG_KEY__RELOAD_INTERVAL__LONG = "ARG_KEY__RELOAD_INTERVAL__BOOLEAN";
    protected String mBaseUrl;
    protected String mTabId;
    protected long mReloadInterval;
    protected String mPendingTargetUrl;
    /**
     * Looked up in onCreate; while null, openTargetURL cannot apply its URL lists and keeps the
     * URL pending.
     */
    protected GSTabConfig mTabConfig;
    protected ExternalUrlDelegate mExternalUrlDelegate;

    protected GSEPaperWebViewClient mWebViewClient;
    protected GSEPaperWebChromeClient mWebChromeClient;

    protected GSEPaperFragmentView vView;

    /**
     * Time of the last finished page load; stays null until onFinishLoading runs, so the first
     * check always reloads.
     */
    private Date mLastPageLoad;

    // ------------------------------------------

    public static GSEPaperFragment createInstance() {
        GSEPaperFragment f = new GSEPaperFragment();
        f.setArguments(new Bundle());
        return f;
    }

    public static GSEPaperFragment createInstance(String baseUrl, String tabId, long reloadInterval) {
        GSEPaperFragment f = new GSEPaperFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY__BASE_URL__STRING, baseUrl);
        args.putString(ARG_KEY__TAB_ID__STRING, tabId);
        args.putLong(ARG_KEY__RELOAD_INTERVAL__LONG, reloadInterval);
        f.setArguments(args);
        return f;
    }

    // ------------------------------------------
    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseUrl = getArguments().getString(ARG_KEY__BASE_URL__STRING);
        mTabId = getArguments().getString(ARG_KEY__TAB_ID__STRING);

        GSConfig config = GSManager.getInstance().getConfig();
        if (config != null) {
            // The tab config can differ between tablet and phone layouts, so the device type is
            // part of the lookup.
            mTabConfig = config.getTabConfig(mTabId, GlossyShellHelper.isTablet(getActivity().getApplicationContext()));
        }
        mReloadInterval = getArguments().getLong(ARG_KEY__RELOAD_INTERVAL__LONG);
        // Weak references let the clients skip their callbacks once the fragment is collected,
        // rather than keeping it alive through the WebView.
        mWebViewClient = new GSEPaperWebViewClient(new WeakReference<>(this));
        mWebChromeClient = new GSEPaperWebChromeClient(new WeakReference<>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vView = new GSEPaperFragmentView(getActivity());
        return vView;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Third-party cookies are enabled per WebView, so this needs the view created in
        // onCreateView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(vView.getWebView(), true);

        WebSettings webViewSettings = vView.getWebViewSettings();
        if(webViewSettings != null) {
            webViewSettings.setPluginState(WebSettings.PluginState.ON);
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webViewSettings.setBuiltInZoomControls(true);
            webViewSettings.setSupportZoom(true);
            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSettings.setAllowFileAccess(true);
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setSupportMultipleWindows(true);
            webViewSettings.setDisplayZoomControls(false);

            if(GlossyShell.sUserAgent!=null) {
                webViewSettings.setUserAgentString(GlossyShell.sUserAgent);
            }
        }
        vView.setWebViewClient(mWebViewClient);
        vView.setWebChromeClient(mWebChromeClient);
        // Runs after the clients are set so that the load it may start reports progress and its
        // finish time back here.
        reloadIfNeeded();

        // Submit pending URL
        if(mPendingTargetUrl!=null) {
            // The pending URL is handled once the view exists, then cleared so it is not opened
            // again.
            openTargetURL(mPendingTargetUrl);
            mPendingTargetUrl = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so the tab id is read here too for the screen tracking
        // call.
        mTabId = getArguments().getString(ARG_KEY__TAB_ID__STRING);
        if(mTabId!=null) {
            GSManager.getInstance().trackGoogleAnalyticsScreen(String.format("/apps/%s", mTabId));
        }
        // At attach time vView is still null, so this check passes but openUrl returns without
        // loading.
        reloadIfNeeded();
    }

    /**
     * A fragment is hidden if it is not currently shown to the user. It is shown by
     * default, but a fragment can be explicitly hidden by attaching a {@link FragmentTransaction}
     * to set {link FragmentTransaction#hide(Fragment)} to true for this fragment.
     * </p><p>Use this to selectively hide and show fragments, rather than
     * adding and removing them.</p>
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only the change to visible is handled: it counts as a new screen view and may trigger a
        // reload.
        if(!hidden) {
            if(mTabId!=null) {
                GSManager.getInstance().trackGoogleAnalyticsScreen(String.format("/apps/%s", mTabId));
            }
            reloadIfNeeded();
        }
    }

    // ------------------------------------------------------------------

    public void setExternalUrlDelegate(ExternalUrlDelegate delegate) {
        mExternalUrlDelegate = delegate;
    }

    // ------------------------------------------------------------------

    protected void openUrl(String urlStr) {
        // A call before the view exists or with a null URL is dropped, not queued.
        if(vView == null || urlStr == null){
            return;
        }

        vView.load(urlStr);
    }

    /**
     * With no delegate set, external URLs are ignored.
     */
    protected void openExternalUrl(String url) {
        if (mExternalUrlDelegate != null) {
            mExternalUrlDelegate.openExternalUrl(url);
        }
    }

    protected void reloadIfNeeded() {
        {
            String myDateText = ( mLastPageLoad!=null ) ?  mLastPageLoad.toString() : "mLastPageLoad: null";
            Log.d( getClass().getName(), String.format("Check if we need to reload. self.lastPageLoad: %s", myDateText) );
        }

        // A reload happens if there is no view or page, no finished load yet, or the last load is
        // too old; with an interval of 60000 and a load 90000 ms ago, 90000 > 60000 reloads.
        if(vView == null || vView.getCurrentUrl()==null || mLastPageLoad == null || (new Date().getTime() - mLastPageLoad.getTime() > mReloadInterval) ) {
            openUrl(mBaseUrl);
        }
    }

    @Override
    public void reloadBaseUrl(){
        // Unlike reloadIfNeeded, this reloads regardless of the time of the last load.
        if(mBaseUrl!=null){
            openUrl(mBaseUrl);
        }
    }

    // ------------------------------------------------------------------

    @Override
    public boolean shouldStartLoad(WebView wv, String url) {

        // Only tracking URLs are intercepted; returning false lets the view client fall back to
        // its default handling.
        if (!url.contains("heuteoewa://heute.oewabox.at")) {
            return false;
        }
        Log.d( getClass().getName(), "oewaboxurl: " + url );
        // The fixed prefix is removed and the rest is sent to the page tracker, so a URL ending
        // ".../CP/home" tracks "home".
        OEWAWrapper.instance().trackPage(url.replaceFirst("heuteoewa://heute.oewabox.at/cgi-bin/ivw/CP/", ""));

        return true;
    }

    @Override
    public void onStartLoading(WebView wv, String url) {
        if(vView!=null) {
            vView.showProgressBar();
        }
    }

    @Override
    public void onFinishLoading(WebView wv, String url) {
        if(vView!=null) {
            vView.hideProgressBar();
        }
        // Only a finished load sets the time; failed loads leave the old value, so they do not
        // delay the next reload check.
        mLastPageLoad = new Date();
    }

    @Override
    public void onFailLoading(WebView wv, int errorCode, String description, String failingUrl) {
        Log.d( getClass().getName(), String.format("didFailLoadWithError: %s", description) );
        if(vView!=null) {
            vView.hideProgressBar();
        }
    }

    @Override
    public void onProgressChange(WebView wv, int progress) {
        if(vView==null) {
            return;
        }
        vView.setProgress(progress);
    }

    // ------------------------------------------------------------------

    /** BackPressListener */

    @Override
    public boolean onBackPressed() {
        // Returns true when the WebView has history to step back through, so the caller skips its
        // own back handling.
        if(vView!=null && vView.canGoBack()) {
            vView.goBack();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------

    @Override
    public void openTargetURL(String url) {
        if(url==null) {
            return;
        }

        // Check if we have already a tab config
        if(mTabConfig==null) {
            // No. Store string for later
            mPendingTargetUrl = url;
            return;
        }

        // Check whitelist
        if (!mTabConfig.isWhiteListedURL(url) || (mTabConfig.isWhiteListedURL(url) && mTabConfig.isBlackListedURL(url))) {
            openExternalUrl(url);
        } else if (mTabConfig.isWhiteListedAndNotBlackListedURL(url)) {
            openUrl(url);
        }

    }
}
