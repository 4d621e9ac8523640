package com.syvalia.glossyshell.gsepaperfragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.common.GSProgressBar;
import com.syvalia.glossyshell.gsmanager.GSManager;

/**
 * This class represents the view of the GSEPaperFragment
 */
public class GSEPaperFragmentView extends RelativeLayout {


    // WEB VIEW
    private WebView vWebView;

    // PROGRESS BAR
    private GSProgressBar vProgressBar;

    public GSEPaperFragmentView(Context context) {
        this(context, null);
    }

    public GSEPaperFragmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor path ends in init(), so the web view and progress bar exist once
     * construction returns.
     */
    public GSEPaperFragmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GSEPaperFragmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Init view of GSEPaperFragment
     */
    private void init() {

        // Default tint color
        int tintColor = getResources().getColor(R.color.gs_color_gray);

        // If config is available, use tint color from config
        if(GSManager.getInstance().getConfig() != null) {
            // A config tint overrides the gray resource color. A config whose tint key was absent
            // yields 0, which is a fully transparent color, not the gray default.
            tintColor = GSManager.getInstance().getConfig().getTintColor();
        }

        // Init members
        vWebView = new WebView(getContext());
        // The horizontal progress style gives a determinate bar driven by setProgress rather than
        // a spinner.
        vProgressBar = new GSProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal, tintColor);

        // Set layout params
        FrameLayout.LayoutParams rootFrameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // FrameLayout params are set on the root, so this view expects a FrameLayout parent that
        // fills its whole area.
        setLayoutParams(rootFrameLayoutParams);

        // Setup progress indicator
        if(vProgressBar != null) {
            RelativeLayout.LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.gs_progress_bar_height));
            progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            vProgressBar.setLayoutParams(progressBarLayoutParams);

            // The progress bar is added before the web view, so the ABOVE rule can resolve its
            // sibling in the same RelativeLayout pass.
            addView(vProgressBar);
        }


        // Setup Webview
        RelativeLayout.LayoutParams webviewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The web view is laid out above the view with id gs__view_web_progress_bar, but no id is
        // set on the progress bar here, so the rule only holds if GSProgressBar assigns that id
        // itself. Without it, the web view fills the whole layout and covers the bar.
        webviewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.gs__view_web_progress_bar);
        vWebView.setLayoutParams(webviewLayoutParams);
        addView(vWebView);
    }

    /**
     * Get settings of webview
     *
     * @return settings of webview
     */
    public WebSettings getWebViewSettings() {
        // Returns null only if vWebView is unset. init() always creates it, so callers should
        // still tolerate null for safety.
        if(vWebView == null) {
            return null;
        }

        return vWebView.getSettings();
    }


    /**
     * Get webview
     *
     * @return vWebView
     */
    public WebView getWebView() {
        return vWebView;
    }

    /**
     * Show progress indicator
     */
    public void showProgressBar() {
        if(vProgressBar == null) {
            return;
        }

        vProgressBar.setVisibility(VISIBLE);
    }

    /**
     * Hide progress indicator
     */
    public void hideProgressBar() {
        if(vProgressBar == null) {
            return;
        }

        vProgressBar.setVisibility(GONE);
    }

    /**
     * Set progress
     *
     * @param progress - Progress
     */
    public void setProgress(int progress) {

        if(vProgressBar == null) {
            return;
        }

        vProgressBar.setProgress(progress);
    }

    /**
     * Load URL in webview
     *
     * @param url - Url
     */
    public void load(String url) {

        // A null url is passed straight through to WebView.loadUrl.
        if(vWebView != null) {
            vWebView.loadUrl(url);
        }
    }

    /**
     * Determine if webview can go back
     *
     * @return True if webview can go back
     */
    public boolean canGoBack() {
        return vWebView != null && vWebView.canGoBack();
    }

    /**
     * Go back in webview stack
     */
    public void goBack() {
        if(vWebView != null) {
            vWebView.goBack();
        }
    }

    /**
     * Set web view client
     *
     * @param webViewClient - Web view client
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        if(vWebView != null) {
            vWebView.setWebViewClient(webViewClient);
        }
    }

    /**
     * Set web chrome client
     *
     * @param webChromeClient - web chrome client
     */
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        if(vWebView != null) {
            vWebView.setWebChromeClient(webChromeClient);
        }
    }

    /**
     * Returns the URL WebView currently reports, or null before anything has loaded.
     */
    public String getCurrentUrl() {
        if(vWebView != null) {
            return vWebView.getUrl();
        }

        return null;
    }
}
