/*
 * Hosts one configurable WebView tab inside a fragment: it reads its base URL and tab id from the
 * arguments, looks up the tab's config from the shared manager, sets up the web view and loads the
 * base URL once the view exists. Web view and chrome client callbacks come back through the two
 * Delegate interfaces, and handleUrl decides for each URL whether the web view loads it, another
 * tab opens it, or the external URL delegate takes it. File uploads run from a bottom sheet
 * through a storage or camera permission check to a picker or camera activity, whose result goes
 * back to the chrome client. Geolocation prompts follow a similar permission path that ends in the
 * stored WebView callback. The waiting flag, the file picker request code, the image URI and the
 * geolocation origin and callback carry state between these asynchronous steps.
 */
package com.syvalia.glossyshell.gswebfragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.GlossyShell;
import com.syvalia.glossyshell.GlossyShellHelper;
import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.common.BackPressedListener;
import com.syvalia.glossyshell.common.ExternalUrlDelegate;
import com.syvalia.glossyshell.common.GSDialogFragment;
import com.syvalia.glossyshell.common.OpenTabDelegate;
import com.syvalia.glossyshell.common.PermissionRequestHandler;
import com.syvalia.glossyshell.common.ReloadableFragment;
import com.syvalia.glossyshell.common.URLTargetFragment;
import com.syvalia.glossyshell.gsepaperfragment.GSEPaperJavascriptBridge;
import com.syvalia.glossyshell.gsepaperfragment.GSEPaperWebViewClient;
import com.syvalia.glossyshell.gsmanager.GSConfig;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gsmanager.GSTabConfig;
import com.syvalia.glossyshell.gsnavigationbar.WebNavigationView;
import com.syvalia.glossyshell.gswebfragment.view.GSWebErrorView;
import com.syvalia.glossyshell.gswebfragment.view.GSWebFragmentView;
import com.zalroto.oewa.OEWAWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements back handling, permission results, reloading and target URL routing for the host,
 * plus both web client delegates, so every web view event and every outside request reaches this
 * one instance.
 */
public class GSWebFragment extends Fragment
        implements BackPressedListener,
                   PermissionRequestHandler,
                   ReloadableFragment,
                   URLTargetFragment,
                   GSEPaperWebViewClient.Delegate,
                   GSWebChromeClient.Delegate {

    /**
     * Request codes for startActivityForResult and the permission requests. onActivityResult and
     * onPermissionsResult branch on them, and mCurrentFilePickerRequestCode compares against the
     * first two, with 0 meaning no picker.
     */
    private static final int WEB_VIEW_TAKE_PICTURE_REQUEST_CODE = 201;
    private static final int WEB_VIEW_CHOOSE_FILE_REQUEST_CODE = 202;
    private static final int APP_SETTINGS_REQUEST_CODE = 203;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 204;
    private static final int ACCESS_LOCATION_PERMISSION_REQUEST_CODE = 205;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 206;

    /**
     * Argument keys that createInstance(String, String) writes and that onCreate and onAttach read
     * back.
     */
    protected static final String ARG_KEY__BASE_URL__STRING = "ARG_KEY__BASE_URL__STRING";
    protected static final String ARG_KEY__TAB_ID__STRING = "ARG_KEY__TAB_ID__STRING";

    /**
     * Created in onCreateView and null before then, which is why many methods check it before use.
     */
    protected GSWebFragmentView vView;

    protected String mBaseUrl = null;
    protected String mTabId = null;

    protected ExternalUrlDelegate mExternalUrlDelegate = null;
    protected OpenTabDelegate mOpenTabDelegate = null;

    protected GSTabConfig mTabConfig = null;
    protected GSConfig mConfig = null;

    protected GSEPaperWebViewClient mWebViewClient = null;
    protected GSWebChromeClient mWebChromeClient = null;

    /**
     * Content URI passed to the camera as EXTRA_OUTPUT. It becomes the result when the camera
     * returns RESULT_OK without data.
     */
    private Uri mImageUri = null;

    /**
     * Holds a target URL that arrived while the tab config was null. onViewCreated routes it after
     * the base URL load and then clears it.
     */
    protected String mPendingTargetUrl = null;

    /**
     * Records which picker the current upload request has started, or 0 for none. The bottom
     * sheet's dismiss listener answers the chrome client with null only while this is 0, so the
     * page is answered once.
     */
    private int mCurrentFilePickerRequestCode = 0;

    /**
     * Constant switch that decides whether onFailLoading replaces the page with the error view.
     */
    private static final boolean sShowDialogOnFailLoadingUrl = true;

    /**
     * Retries the URL the view last showed. It falls back to the base URL when that URL is null or
     * empty, and openUrl ignores a null base URL.
     */
    private GSWebErrorView.ReloadHandler mErrorViewReloadHandler = new GSWebErrorView.ReloadHandler() {
        @Override
        public void onReload() {
            if(vView != null && vView.getCurrentUrl() != null && vView.getCurrentUrl().length() > 0){
                openUrl(vView.getCurrentUrl());
            } else {
                openUrl(mBaseUrl);
            }
        }
    };

    /**
     * Always returns to the base URL, whatever history the web view has.
     */
    private GSWebErrorView.GoToRootHandler mErrorViewGoToRootHandler = new GSWebErrorView.GoToRootHandler() {
        @Override
        public void onGoToRoot() {
            openUrl(mBaseUrl);
        }
    };

    /**
     * Set by each request...Permission method and cleared at the end of every handled case. While
     * it is false, onPermissionsResult ignores results, so results meant for other requests of the
     * host are not acted on here.
     */
    private boolean mWaitingForPermissionsResult = false;
    /**
     * Origin and callback of the page's pending geolocation prompt. Every place that calls invoke
     * clears both afterwards, so each stored callback is answered at most once.
     */
    private String mGeolocationPermissionOrigin = null;
    private GeolocationPermissions.Callback mGeolocationPermissionCallback = null;

    /**
     * Read by handleUrl to send the URL of a window the page opened away from the web view.
     */
    private boolean shouldStartLoadingForCreatedWindow;

    /**
     * Returns null here, so each navigation-view branch below is skipped. A subclass can override
     * it to supply a view, which onCreateView passes to GSWebFragmentView.
     */
    public WebNavigationView getWebNavigationView() {
        return null;
    }

    /**
     * Sets an empty bundle rather than none, because onCreate and onAttach call getString on
     * getArguments() without a null check.
     */
    public static GSWebFragment createInstance() {
        GSWebFragment result = new GSWebFragment();
        result.setArguments(new Bundle());
        return result;
    }

    /**
     * Stores both values as arguments so they are still there when the framework recreates the
     * fragment.
     */
    public static GSWebFragment createInstance(String baseUrl, String tabId) {
        GSWebFragment result = new GSWebFragment();

        Bundle args = new Bundle();
        args.putString(ARG_KEY__BASE_URL__STRING, baseUrl);
        args.putString(ARG_KEY__TAB_ID__STRING, tabId);

        result.setArguments(args);

        return result;
    }

    /**
     * The framework recreates fragments through a public no-arg constructor, so state comes only
     * from the arguments that the factories set.
     */
    public GSWebFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both clients get weak references to this fragment, so they don't keep it alive.
        super.onCreate(savedInstanceState);
        // The no-arg factory sets empty arguments, which leave the base URL and tab id null.
        mBaseUrl = getArguments().getString(ARG_KEY__BASE_URL__STRING);
        mTabId = getArguments().getString(ARG_KEY__TAB_ID__STRING);

        // mTabConfig stays null when the manager has no config. Later code then treats the tab as
        // having no navigation bar, a top bar, no swipe refresh, no URL targets and no whitelist.
        mConfig = GSManager.getInstance().getConfig();
        if(mConfig != null) {
            // The tab config lookup depends on the device class as well as on the tab id.
            mTabConfig = mConfig.getTabConfig(mTabId, GlossyShellHelper.isTablet(getActivity().getApplicationContext()));
        }

        mWebViewClient = new GSEPaperWebViewClient(new WeakReference<GSEPaperWebViewClient.Delegate>(this));
        mWebChromeClient = new GSWebChromeClient(new WeakReference<GSWebChromeClient.Delegate>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built with whatever getWebNavigationView returns, which is null in this
        // class.
        vView = new GSWebFragmentView(getActivity(), getWebNavigationView());

        return vView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets up cookies and web settings, attaches the clients and bridges, applies the tab's
        // layout options and only then loads, so the first page already has the clients and
        // bridges.
        super.onViewCreated(view, savedInstanceState);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed per web view, so this needs the web view inside vView.
        cookieManager.setAcceptThirdPartyCookies(vView.getWebView(), true);

        WebSettings webViewSettings = vView.getWebViewSettings();

        if (webViewSettings != null) {
            webViewSettings.setPluginState(WebSettings.PluginState.ON);

            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setLoadWithOverviewMode(true);

            webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

            webViewSettings.setBuiltInZoomControls(true);

            webViewSettings.setSupportZoom(true);

            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webViewSettings.setAllowFileAccess(true);

            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setGeolocationEnabled(true);

            // Pages loaded from file URLs may not read other files or other origins, even though
            // file access itself is allowed above.
            webViewSettings.setAllowFileAccessFromFileURLs(false);
            webViewSettings.setAllowUniversalAccessFromFileURLs(false);

            // Lets the chrome client receive requests to open new windows instead of the page
            // handling them on its own.
            webViewSettings.setSupportMultipleWindows(true);

            webViewSettings.setDisplayZoomControls(false);

            // Uses the global user agent when one has been set. Otherwise the web view keeps its
            // default.
            if(GlossyShell.sUserAgent != null){
                webViewSettings.setUserAgentString(GlossyShell.sUserAgent);
            }
        }

        vView.setWebViewClient(mWebViewClient);
        vView.setWebChromeClient(mWebChromeClient);

        // Exposes a separate instance of the same bridge class under each of two names, so page
        // scripts can call either one.
        vView.addJavascriptInterface(new GSEPaperJavascriptBridge(), "glossyShellAndroidBridge");
        vView.addJavascriptInterface(new GSEPaperJavascriptBridge(), "heuteAndroidBridge");

        // Each of these three layout options falls back to its default branch when there is no tab
        // config.
        if (mTabConfig != null && mTabConfig.isShowNavigationBar()) {
            vView.showNavigationView();
        } else {
            vView.hideNavigationView();
        }

        if(mTabConfig != null && mTabConfig.isNavBarBottom()){
            vView.showNavBarBottom();
        } else {
            vView.showNavBarTop();
        }

        if(mTabConfig != null && mTabConfig.isSwipeRefreshEnabled()){
            vView.enableSwipeRefresh();
        } else {
            vView.disableSwipeRefresh();
        }

        // Loads the base URL first. A pending target is routed afterwards, so its own load or
        // external open comes after it.
        openUrl(mBaseUrl);

        if (mPendingTargetUrl != null) {
            openTargetURL(mPendingTargetUrl);
            mPendingTargetUrl = null;
        }

        // Counts a page impression when the view is first built. onHiddenChanged counts each later
        // showing of the tab.
        if(mTabConfig != null && mTabConfig.getIdentifier() != null) {
            GSManager.getInstance().trackOEWAPageImpressionForTabWithId(mTabConfig.getIdentifier());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so the tab id is read here as well to build the analytics
        // path. For example, tab id "news" gives "/apps/news".
        mTabId = getArguments().getString(ARG_KEY__TAB_ID__STRING);
        if(mTabId != null) {
            GSManager.getInstance().trackGoogleAnalyticsScreen(String.format("/apps/%s", mTabId));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A tab that is shown again after being hidden gets this call instead of a new
        // onViewCreated, so both trackers fire here each time it becomes visible. This uses
        // mTabId, whereas onViewCreated uses the config's identifier.
        super.onHiddenChanged(hidden);

        if(!hidden && mTabId != null) {
            GSManager.getInstance().trackGoogleAnalyticsScreen(String.format("/apps/%s", mTabId));
            GSManager.getInstance().trackOEWAPageImpressionForTabWithId(mTabId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes camera and file picker results to the chrome client, which gets one URI or null
        // for each result. The settings request code has no branch here.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WEB_VIEW_TAKE_PICTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                if(mWebChromeClient != null) {
                    // A camera app given EXTRA_OUTPUT can return without data, so the URI prepared
                    // in startTakePictureActivity is used as the result.
                    if (data != null && data.getData() != null) {
                        mWebChromeClient.onReceiveResultData(data.getData());
                    } else {
                        mWebChromeClient.onReceiveResultData(mImageUri);
                    }
                }

            } else {
                if(mWebChromeClient != null) {
                    mWebChromeClient.onReceiveResultData(null);
                }

                // The state is reset here on cancel or failure, and by every new upload request.
                mCurrentFilePickerRequestCode = 0;
                mImageUri = null;
            }
        }

        // For the chooser, the picked content URI comes back in data.
        if (requestCode == WEB_VIEW_CHOOSE_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if(mWebChromeClient != null) {
                    mWebChromeClient.onReceiveResultData(data.getData());
                }
            } else {
                if(mWebChromeClient != null) {
                    mWebChromeClient.onReceiveResultData(null);
                }

                mCurrentFilePickerRequestCode = 0;
                mImageUri = null;
            }
        }
    }

    /**
     * While this is null, handleUrl and openExternalUrl drop any URL that would go external, and
     * the web view still doesn't load it.
     */
    public void setExternalUrlDelegate(ExternalUrlDelegate delegate) {
        mExternalUrlDelegate = delegate;
    }

    /**
     * Without this delegate, a URL whose target is another tab falls through to the whitelist
     * check in handleUrl.
     */
    public void setOpenTabDelegate(OpenTabDelegate delegate) {
        mOpenTabDelegate = delegate;
    }

    /**
     * Ignores null URLs and calls made before the view exists, so reload and error handlers can
     * pass mBaseUrl even when it is null.
     */
    protected void openUrl(String url) {
        if(vView != null && url != null) {
            vView.load(url);
        }
    }

    protected void openExternalUrl(String url){
        if(mExternalUrlDelegate != null) {
            mExternalUrlDelegate.openExternalUrl(url);
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are handled only while a request made by this fragment is pending.
        if(!mWaitingForPermissionsResult) {
            return;
        }

        switch (requestCode) {
            case ACCESS_LOCATION_PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted, so the page's
                // geolocation request is denied.
                if(grantResults.length <= 0){
                    if (mGeolocationPermissionCallback != null) {
                        mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, false, false);

                        mGeolocationPermissionOrigin = null;
                        mGeolocationPermissionCallback = null;
                    }

                    mWaitingForPermissionsResult = false;

                    return;
                }

                // Indexes follow the order used in requestLocationPermission: 0 is coarse and 1 is
                // fine. If both are denied, the page is denied. If either is granted, the page is
                // granted; for example, coarse granted with fine denied still reports true.
                if(grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED){

                    if (mGeolocationPermissionCallback != null) {
                        mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, false, false);

                        mGeolocationPermissionOrigin = null;
                        mGeolocationPermissionCallback = null;
                    }

                    // If the rationale check is false for either permission, a dialog offers the
                    // system settings screen so the user can grant access there.
                    boolean coarseLocationNeverAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_COARSE_LOCATION);
                    boolean fineLocationNeverAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_FINE_LOCATION);

                    if(!coarseLocationNeverAskAgain || !fineLocationNeverAskAgain) {
                        showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                                vView.getContext().getString(R.string.gs__location_permission_request__message_description),
                                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                                vView.getContext().getString(R.string.gs__permission_request__show_settings_button),
                                new GSDialogFragment.ButtonClickDelegate() {
                                    @Override
                                    public void onNegativeButtonClick() {

                                    }

                                    @Override
                                    public void onPositiveButtonClick() {
                                        showSettings();
                                    }
                                });
                    }
                } else if(grantResults.length >= 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    if (mGeolocationPermissionCallback != null) {
                        mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, true, false);

                        mGeolocationPermissionOrigin = null;
                        mGeolocationPermissionCallback = null;
                    }
                }

                // Cleared for every non-empty result, so later results are ignored until the next
                // request.
                mWaitingForPermissionsResult = false;
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                // A grant opens the picker directly. The page's upload request stays open until
                // onActivityResult answers it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFileChooserActivity();
                }

                // A denial answers the page with null at once. Then, if the rationale check
                // returns false, the settings dialog is shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(mWebChromeClient != null) {
                        mWebChromeClient.onReceiveResultData(null);
                    }

                    boolean hasNeverAskedAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (!hasNeverAskedAgain) {
                        showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                                vView.getContext().getString(R.string.gs__storage_permission_request__message_description),
                                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                                vView.getContext().getString(R.string.gs__permission_request__show_settings_button),
                                new GSDialogFragment.ButtonClickDelegate() {
                                    @Override
                                    public void onNegativeButtonClick() {

                                    }

                                    @Override
                                    public void onPositiveButtonClick() {
                                        showSettings();
                                    }
                                });
                    }
                }

                mWaitingForPermissionsResult = false;
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Same flow as storage, except that a grant opens the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTakePictureActivity();
                }

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(mWebChromeClient != null) {
                        mWebChromeClient.onReceiveResultData(null);
                    }

                    boolean hasNeverAskedAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);

                    if (!hasNeverAskedAgain) {
                        showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                                vView.getContext().getString(R.string.gs__camera_permission_request__message_description),
                                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                                vView.getContext().getString(R.string.gs__permission_request__show_settings_button),
                                new GSDialogFragment.ButtonClickDelegate() {
                                    @Override
                                    public void onNegativeButtonClick() {

                                    }

                                    @Override
                                    public void onPositiveButtonClick() {
                                        showSettings();
                                    }
                                });
                    }
                }

                mWaitingForPermissionsResult = false;
                break;
        }
    }

    @Override
    public void reloadBaseUrl() {
        if(mBaseUrl != null) {
            openUrl(mBaseUrl);
        }
    }

    // Returns true when the URL is handled here and must not be loaded by the web view.
    private boolean handleUrl(String url) {
        // The scheme stays null when the URL can't be parsed. Such URLs reach the last branch and
        // go to the external delegate.
        String scheme = null;
        try {
            URI uri = new URI(url);
            scheme = uri.getScheme();
        } catch (URISyntaxException e) {

        }
        if (url.contains("heuteoewa://heute.oewabox.at")) {
            Log.d(getClass().getName(), "oewaboxurl: " + url);

            OEWAWrapper.instance().trackPage(url.replaceFirst("heuteoewa://heute.oewabox.at/cgi-bin/ivw/CP/" , ""));
            return true;
        }

        // URLs of this form go to the external delegate and are always kept out of the web view,
        // with or without a delegate.
        if(url.contains("youtube.com/v/")){
            if(mExternalUrlDelegate != null){
                mExternalUrlDelegate.openExternalUrl(url);
            }

            return true;
        }

        // Any URL containing this scheme text goes to the delegate's WhatsApp handling instead of
        // the web view.
        if (url.contains("whatsapp://")) {
            if(mExternalUrlDelegate != null){
                mExternalUrlDelegate.handleWhatsAppIntentAction(url);
            }

            return true;
        }

        // Only http and https can load in place. The base URL is always allowed, so a base URL
        // missing from the whitelist still loads.
        if(scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            // Without a tab config no URL has a target and none is whitelisted.
            String targetId = mTabConfig != null ? mTabConfig.getTarget(url) : null;

            // The URL goes to another tab only when a delegate opens it there. Otherwise it falls
            // through to the whitelist check below.
            if (targetId != null && !targetId.equals(mTabId)) {
                if (mOpenTabDelegate != null && mOpenTabDelegate.openTab(targetId, url)) {
                    return true;
                }
            }

            // Every URL from a window created by the page goes external, whatever the whitelist
            // says.
            if (shouldStartLoadingForCreatedWindow || ((mTabConfig == null || !mTabConfig.isWhiteListedAndNotBlackListedURL(url)) && !url.equals(mBaseUrl))) {
                // Without a delegate, control reaches the final return true, so the URL is blocked
                // rather than loaded.
                if (mExternalUrlDelegate != null) {
                    mExternalUrlDelegate.openExternalUrl(url);

                    return true;
                }
            } else {
                return false;
            }
        } else {
            // URLs with other schemes, or none, go to the external delegate.
            if(mExternalUrlDelegate != null){
                mExternalUrlDelegate.openExternalUrl(url);

                return true;
            }
        }

        // Reached only when a URL should go external but no delegate is set. Returning true still
        // keeps it out of the web view.
        return true;
    }

    @Override
    public boolean shouldStartLoad(WebView view, String url) {
        // Sends every navigation that the web view client reports through handleUrl.
        return handleUrl(url);
    }

    @Override
    public void onStartLoading(WebView view, String url) {
        // Shows the loading UI. The hideErrorView call below also re-enables the web view that
        // showErrorView disabled.
        if(vView != null) {
            vView.showProgressBar();
            vView.showViewDivider();
        }

        if (getWebNavigationView() != null) {
            getWebNavigationView().showLoadingIndicator();
        }

        hideErrorView();
    }

    @Override
    public void onFinishLoading(WebView view, String url) {
        // Back and forward buttons are refreshed when a page finishes, because history changes
        // with each load.
        updateWebNavigationControls();

        if (getWebNavigationView() != null) {
            getWebNavigationView().hideLoadingIndicator();
        }
    }

    @Override
    public void onFailLoading(WebView view, int errorCode, String description, String failingUrl) {
        // Replaces the page with the error view. Its buttons reload or go to root through the two
        // handlers above, and it stays up until the next onStartLoading hides it.
        Log.d(getClass().getName(), String.format("onFailLoading: %s", description));

        if (sShowDialogOnFailLoadingUrl) {
            showErrorView(vView.getContext().getString(R.string.gs__web_error_view_title),
            description);
        }
    }

    /**
     * Mirrors the web view's history into the navigation view's buttons. It does nothing while
     * getWebNavigationView returns null.
     */
    private void updateWebNavigationControls() {
        if (vView != null && getWebNavigationView() != null) {
            if (!vView.canGoBack()) {
                getWebNavigationView().disableBackButton();
            } else {
                getWebNavigationView().enableBackButton();
            }

            if (!vView.canGoForward()) {
                getWebNavigationView().disableForwardButton();
            } else {
                getWebNavigationView().enableForwardButton();
            }
        }
    }

    @Override
    public void onGeolocationPermissionPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Stores the prompt so the asynchronous permission flow can answer it later. A second
        // prompt that comes before the first is answered replaces the stored one.
        mGeolocationPermissionOrigin = origin;
        mGeolocationPermissionCallback = callback;

        handleLocationPermissions();
    }

    @Override
    public void onProgressChange(WebView view, int newProgress) {
        // The chrome client's progress values, 0 to 100, drive the view's progress bar.
        if(vView != null) {
            vView.setProgress(newProgress);
        }
    }

    @Override
    public void onUploadFileRequest() {
        // A new request starts unanswered, whatever the previous pick left behind.
        mCurrentFilePickerRequestCode = 0;
        showBottomSheet();
    }

    @Override
    public boolean shouldStartLoadingForCreatedWindow(WebView view, String url) {
        // The flag is set only while handleUrl handles the window's URL, because handleUrl reads it.
        shouldStartLoadingForCreatedWindow = true;
        // With the flag set, every path through handleUrl returns true, so a created window's URL
        // is never loaded in the web view.
        boolean handled = handleUrl(url);
        shouldStartLoadingForCreatedWindow = false;

        return handled;
    }

    /**
     * Both fine and coarse location must be granted. Holding only one counts as missing and starts
     * the request flow.
     */
    private boolean hasLocationPermissions() {
        int fineLocationResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), ACCESS_FINE_LOCATION);
        int coarseLocationResult = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), ACCESS_COARSE_LOCATION);

        return fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        // Asks for coarse and then fine location. onPermissionsResult relies on this order for its
        // indexes.
        ActivityCompat.requestPermissions(getActivity(), new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);

        mWaitingForPermissionsResult = true;
    }

    private void handleLocationPermissions() {
        // Grants the stored prompt at once when both permissions are held. Otherwise it asks
        // directly, or first explains with a dialog when the rationale check returns true for
        // either permission.
        if(!hasLocationPermissions()){
            boolean coarseLocationNeverAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_COARSE_LOCATION);
            boolean fineLocationNeverAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_FINE_LOCATION);

            if(!coarseLocationNeverAskAgain && !fineLocationNeverAskAgain) {
                requestLocationPermission();
            } else {
                // The message begins with the requesting page's origin, followed by the localized
                // text.
                showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                mGeolocationPermissionOrigin + " " + vView.getContext().getString(R.string.gs__location_permission_request__message),
                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                vView.getContext().getString(R.string.gs__permission_request__positive_button),
                new GSDialogFragment.ButtonClickDelegate() {
                    // Cancelling denies the page's geolocation request.
                    @Override
                    public void onNegativeButtonClick() {
                        if (mGeolocationPermissionCallback != null) {
                            mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, false, false);

                            mGeolocationPermissionOrigin = null;
                            mGeolocationPermissionCallback = null;
                        }
                    }

                    @Override
                    public void onPositiveButtonClick() {
                        requestLocationPermission();
                    }
                });
            }
        } else{
            if (mGeolocationPermissionCallback != null) {
                mGeolocationPermissionCallback.invoke(mGeolocationPermissionOrigin, true, false);

                mGeolocationPermissionOrigin = null;
                mGeolocationPermissionCallback = null;
            }
        }
    }

    /**
     * Builds and shows a two-button alert. If the delegate is non-null, it gets the button the
     * user pressed. Closing the dialog any other way calls neither method.
     */
    private void showPermissionsDialog(String title, String message, final String negativeText, final String positiveText, final GSDialogFragment.ButtonClickDelegate buttonClickDelegate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(negativeText,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (buttonClickDelegate != null) {
                        buttonClickDelegate.onNegativeButtonClick();
                    }
                }
            });

        builder.setPositiveButton(positiveText,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (buttonClickDelegate != null) {
                        buttonClickDelegate.onPositiveButtonClick();
                    }
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean hasCameraPermission() {
        // Checks against the application context, since a permission grant applies to the whole
        // app.
        int result = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.CAMERA);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);

        // Set after the request starts. The result arrives later through onPermissionsResult.
        mWaitingForPermissionsResult = true;
    }

    private boolean hasWriteExternalStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWriteExternalStoragePermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);

        mWaitingForPermissionsResult = true;
    }

    private void checkStoragePermissions() {
        // Set before any permission request, so the dismissed sheet leaves the answer to the
        // permission result or the picker.
        mCurrentFilePickerRequestCode = WEB_VIEW_CHOOSE_FILE_REQUEST_CODE;
        if(hasWriteExternalStoragePermission()) {
            startFileChooserActivity();
        } else {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRationale) {
                showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                vView.getContext().getString(R.string.gs__storage_permission_request__message),
                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                vView.getContext().getString(R.string.gs__permission_request__positive_button),
                new GSDialogFragment.ButtonClickDelegate() {
                    @Override
                    public void onNegativeButtonClick() {
                        if (mWebChromeClient != null) {
                            mWebChromeClient.onReceiveResultData(null);
                        }
                    }

                    @Override
                    public void onPositiveButtonClick() {
                        requestWriteExternalStoragePermission();
                    }
                });
            } else {
                requestWriteExternalStoragePermission();
            }
        }
    }

    private void checkCameraPermissions() {
        // Camera version of checkStoragePermissions. The request code is set first for the same
        // reason.
        mCurrentFilePickerRequestCode = WEB_VIEW_TAKE_PICTURE_REQUEST_CODE;
        if(hasCameraPermission()) {
            startTakePictureActivity();
        } else {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA);

            if (shouldShowRationale) {
                showPermissionsDialog(vView.getContext().getString(R.string.app_name),
                vView.getContext().getString(R.string.gs__camera_permission_request__message),
                vView.getContext().getString(R.string.gs__permission_request__negative_button),
                vView.getContext().getString(R.string.gs__permission_request__positive_button),
                new GSDialogFragment.ButtonClickDelegate() {
                    @Override
                    public void onNegativeButtonClick() {
                        if (mWebChromeClient != null) {
                            mWebChromeClient.onReceiveResultData(null);
                        }
                    }

                    @Override
                    public void onPositiveButtonClick() {
                        requestCameraPermission();
                    }
                });
            } else {
                requestCameraPermission();
            }
        }
    }

    private void showBottomSheet() {
        // Offers a file or a camera picture. Each choice sets a nonzero request code, inside its
        // check method, before dismissing the sheet, so the dismiss listener leaves the answer to
        // that flow. Closing the sheet without a choice leaves the code at 0, and the page gets
        // null.
        final GSFileUploadBottomSheetDialog dialog = GSFileUploadBottomSheetDialog.newInstance();

        dialog.setChooseFromFileClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkStoragePermissions();

                dialog.dismiss();
            }
        });

        dialog.setTakePictureClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCameraPermissions();

                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new GSFileUploadBottomSheetDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCurrentFilePickerRequestCode != WEB_VIEW_TAKE_PICTURE_REQUEST_CODE &&
                    mCurrentFilePickerRequestCode != WEB_VIEW_CHOOSE_FILE_REQUEST_CODE &&
                    mWebChromeClient != null) {
                    mWebChromeClient.onReceiveResultData(null);
                }
            }
        });

        // Uses the fragment manager that holds this fragment.
        dialog.show(getFragmentManager(), "GSFileUploadBottomSheetDialog");
    }

    private void startTakePictureActivity() {
        // Gets a target file and wraps it in a content URI from the app's FileProvider authority,
        // so the camera app can write to it, then starts the camera. When no file path is
        // available, it shows a toast and answers the page with null.
        File output = getOutputMediaFile(vView.getContext().getString(R.string.app_name));

        if (output != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String authority = GSManager.getInstance().getFileProviderAuthority();
            mImageUri = FileProvider.getUriForFile(getActivity(), authority, output);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

            mCurrentFilePickerRequestCode = WEB_VIEW_TAKE_PICTURE_REQUEST_CODE;

            startActivityForResult(intent, WEB_VIEW_TAKE_PICTURE_REQUEST_CODE);
        } else{
            Toast.makeText(getActivity().getApplicationContext(),
            vView.getContext().getString(R.string.gs_webview__upload_internal_memory_error),
            Toast.LENGTH_LONG).show();

            if (mWebChromeClient != null) {
                mWebChromeClient.onReceiveResultData(null);
            }
        }
    }

    private void startFileChooserActivity() {
        // Lets the user pick any openable file of any type. The result returns to onActivityResult
        // under the choose-file code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        Intent.createChooser(intent, "File Chooser");

        mCurrentFilePickerRequestCode = WEB_VIEW_CHOOSE_FILE_REQUEST_CODE;

        startActivityForResult(intent, WEB_VIEW_CHOOSE_FILE_REQUEST_CODE);
    }

    private static File getOutputMediaFile(String appName) {
        // Returns a path in a per-app folder under the public Pictures directory, named IMG_ plus
        // a yyyyMMdd_HHmmss timestamp and .jpg. It returns null when external storage isn't
        // mounted or the folder can't be made, and it doesn't create the file itself.
        String state = Environment.getExternalStorageState();
        File mediaStorageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaStorageDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return null;
    }

    @Override
    public void openTargetURL(String targetURL) {
        // Routes a URL from outside the tab: it loads here only if whitelisted and not
        // blacklisted, and otherwise goes external. For example, a URL that is both whitelisted
        // and blacklisted goes external. Before the tab config exists, the URL is kept for
        // onViewCreated.
        if (targetURL == null) {
            return;
        }

        if (mTabConfig == null) {
            mPendingTargetUrl = targetURL;

            return;
        }

        boolean isTargetURLWhiteListed = mTabConfig.isWhiteListedURL(targetURL);

        if (!isTargetURLWhiteListed || (mTabConfig.isWhiteListedURL(targetURL) && mTabConfig.isBlackListedURL(targetURL))) {
            openExternalUrl(targetURL);
        } else {
            if (mTabConfig.isWhiteListedAndNotBlackListedURL(targetURL)) {
                openUrl(targetURL);
            }
        }
    }

    private void showSettings() {
        // Opens this app's page in the system settings so denied permissions can be granted there.
        // onActivityResult has no branch for this request code, so returning from settings does
        // nothing here.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getActivity().getPackageName()));

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
    }

    private void showErrorView(String title, String message) {
        // The web view stays disabled while the error shows. hideErrorView re-enables it.
        if (vView != null) {
            vView.disableWebView();
            vView.showErrorView(title, message, mErrorViewReloadHandler, mErrorViewGoToRootHandler);
        }
    }

    private void hideErrorView() {
        if (vView != null) {
            vView.hideErrorView();
            vView.enableWebView();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back presses while the web view has history. At the first page it returns
        // false, so the host handles back itself.
        if (vView != null && vView.canGoBack()) {
            vView.goBack();
            return true;
        }

        return false;
    }


}
