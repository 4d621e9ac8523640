/*
 * Hosts a web page in an IOLWebView wrapped in a SwipeRefreshLayout, together with a navigation
 * bar passed in by the caller, a tinted progress bar, a divider strip and an error panel built on
 * demand. Every constructor stores the navigation view and then runs init, which reads colours
 * from the GSManager config, builds the web view stack and prepares the layout params that the
 * positioning methods later change. Callers pick one of showNavBarTop or showNavBarBottom to
 * attach the bar, divider and progress bar, then drive the page through pass-through methods such
 * as load, reload, goBack and goForward. showErrorView adds the error panel over the content;
 * hideErrorView removes it and makes the web view visible again.
 */
package com.syvalia.glossyshell.gswebfragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.common.GSProgressBar;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gsmanager.GSTabConfig;
import com.syvalia.glossyshell.gsnavigationbar.WebNavigationView;

import de.infonline.lib.IOLWebView;
import de.infonline.lib.iomb.IOMbOEWAHybridBridge;

/**
 * This class represent the fragment view
 */
public class GSWebFragmentView extends RelativeLayout {
    /**
     * The single web view; every navigation, client and settings method forwards to it.
     */
    private IOLWebView vWebView;
    /**
     * Created by createWebErrorView on the first showErrorView call and reused on every later
     * call.
     */
    protected GSWebErrorView vErrorView;
    private GSProgressBar vProgressBar;
    private WebNavigationView vWebNavigationView;
    private RelativeLayout vViewDivider;
    /**
     * Filled by instantiateNav from the navigation view itself, so rules added here change that
     * view's own layout params.
     */
    RelativeLayout.LayoutParams vNavigationViewParams;
    RelativeLayout.LayoutParams vContainerViewParams;
    private RelativeLayout vContainerView;
    RelativeLayout.LayoutParams webViewParams;
    RelativeLayout.LayoutParams progressBarParams;
    RelativeLayout.LayoutParams viewDividerParams;
    private GSManager mManager;
    private SwipeRefreshLayout swipeRefreshLayout;


    public WebView getWebView() {
        return this.vWebView;
    }

    /**
     * Flag values passed to setNavigationBarPosition to say where the navigation bar sits.
     */
    private static final boolean TOP = true;
    private static final boolean BOTTOM = false;

    public GSWebFragmentView(Context context, WebNavigationView navigationView) {
        super(context);
        this.vWebNavigationView = navigationView;
        init();
    }

    public GSWebFragmentView(Context context, AttributeSet attrs, WebNavigationView navigationView) {
        super(context, attrs);
        this.vWebNavigationView = navigationView;
        init();
    }

    public GSWebFragmentView(Context context, AttributeSet attrs, int defStyleAttr, WebNavigationView navigationView) {
        super(context, attrs, defStyleAttr);
        this.vWebNavigationView = navigationView;
        init();
    }

    public GSWebFragmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, WebNavigationView navigationView) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.vWebNavigationView = navigationView;
        init();
    }

    /**
     * Method that applies all components
     */
    private void init() {
        // Without a config the view keeps its default colours and the navigation view is left as
        // it is.
        mManager = GSManager.getInstance();

        // Gray is the fallback tint; a config's tint colour replaces it, and the result is used
        // for both the progress bar and the swipe-refresh spinner.
        int tintColor = getResources().getColor(R.color.gs_color_gray);
        if (mManager.getConfig() != null) {
            tintColor = mManager.getConfig().getTintColor();
        }

        this.vContainerView = new RelativeLayout(this.getContext());
        this.vWebView = new IOLWebView(this.getContext());
        // Configures the new web view through the IOMb hybrid bridge before it is placed in the
        // layout.
        new IOMbOEWAHybridBridge().configureWebViewForIOMbOEWAHybridMeasurement(this.vWebView);
        // Uses the horizontal progress bar style and passes the tint colour chosen above into
        // GSProgressBar.
        this.vProgressBar = new GSProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal, tintColor);
        this.vViewDivider = new RelativeLayout(this.getContext());

        // Set params
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.vContainerViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.vContainerView.setLayoutParams(this.vContainerViewParams);
        // vContainerView holds the swipe layout and the web view; showNavBarTop and
        // showNavBarBottom change its margins to leave room for the bar.
        this.addView(this.vContainerView);

        /* Setting the web view layout params */
        this.webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.webViewParams.addRule(RelativeLayout.ABOVE, R.id.gs__view_web_progress_bar);

        /* If the web navigation view isn't null the parameters from the config will be set */
        if (vWebNavigationView != null && mManager.getConfig() != null) {
            // The theme and tint colours are set once per tab config, so with an empty tab list
            // they are never applied. The refresh button is hidden as soon as any tab has both the
            // navigation bar and swipe refresh enabled.
            for (GSTabConfig tabConfig : mManager.getConfig().getTabConfigs()) {
                vWebNavigationView.setBackgroundTintColor(mManager.getConfig().getThemeColor());
                vWebNavigationView.setButtonsTintColor(mManager.getConfig().getTintColor());
                if (tabConfig.isShowNavigationBar() && tabConfig.isSwipeRefreshEnabled()) {
                    vWebNavigationView.hideRefreshButton();
                }
            }
        }

        this.progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.gs_progress_bar_height));

        // The divider uses the progress bar height and is aligned to the top edge of the
        // navigation view.
        this.viewDividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.gs_progress_bar_height));
        this.viewDividerParams.addRule(ALIGN_TOP, R.id.gs__view_web_navigation);

        vViewDivider.setLayoutParams(this.viewDividerParams);
        if (mManager.getConfig() != null) {
            vViewDivider.setBackgroundColor(mManager.getConfig().getThemeColor());
        }

        this.vWebView.setLayoutParams(this.webViewParams);

        swipeRefreshLayout = new SwipeRefreshLayout(this.getContext());
        swipeRefreshLayout.setColorSchemeColors(tintColor, tintColor, tintColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads and clears the refreshing state at once, so the spinner stops straight
                // away rather than when the page finishes loading.
                vWebView.reload();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        this.setLayoutParams(params);
        this.vContainerView.addView(swipeRefreshLayout);
        this.swipeRefreshLayout.addView(vWebView);
    }

    /**
     * Enabling or disabling only controls whether the pull gesture triggers onRefresh; the web
     * view itself is unaffected.
     */
    public void enableSwipeRefresh() {
        swipeRefreshLayout.setEnabled(true);
    }

    public void disableSwipeRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    public WebSettings getWebViewSettings() {
        if (this.vWebView == null) return null;

        return this.vWebView.getSettings();
    }

    public void showProgressBar() {
        if (this.vProgressBar == null) return;

        this.vProgressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        if (this.vProgressBar == null) return;

        this.vProgressBar.setVisibility(GONE);
    }

    public void showViewDivider() {
        if (this.vViewDivider == null) return;

        this.vViewDivider.setVisibility(VISIBLE);
    }

    public void hideViewDivider() {
        if (this.vViewDivider == null) return;

        this.vViewDivider.setVisibility(GONE);
    }

    public void setProgress(int progress) {
        if (this.vProgressBar == null) return;

        this.vProgressBar.setProgress(progress);
    }

    public void showNavigationView() {
        if (this.vWebNavigationView == null) return;

        this.vWebNavigationView.setVisibility(VISIBLE);
    }

    public void hideNavigationView() {
        if (this.vWebNavigationView == null) return;

        this.vWebNavigationView.setVisibility(GONE);
    }

    public void load(String url) {
        if (this.vWebView != null) {
            this.vWebView.loadUrl(url);
        }
    }

    public void reload() {
        if (this.vWebView != null) {
            this.vWebView.reload();
        }
    }

    public boolean canGoBack() {
        if (this.vWebView == null) return false;

        return this.vWebView.canGoBack();
    }

    public void goBack() {
        if (this.vWebView != null) {
            this.vWebView.goBack();
        }
    }

    public boolean canGoForward() {
        if (this.vWebView == null) return false;

        return this.vWebView.canGoForward();
    }

    public void goForward() {
        if (this.vWebView != null) {
            this.vWebView.goForward();
        }
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        if (this.vWebView != null) {
            this.vWebView.setWebViewClient(webViewClient);
        }
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        if (this.vWebView != null) {
            this.vWebView.setWebChromeClient(webChromeClient);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        if (this.vWebView != null) {
            this.vWebView.addJavascriptInterface(object, name);
        }
    }

    /**
     * Returns whatever WebView.getUrl gives, which is null before any page has loaded.
     */
    public String getCurrentUrl() {
        if (this.vWebView != null) {
            return this.vWebView.getUrl();
        }

        return null;
    }

    public void enableWebView() {
        if (this.vWebView != null) {
            this.vWebView.setVisibility(VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE hides the web view but keeps its size and place, so showing it
     * again with enableWebView needs no re-layout.
     */
    public void disableWebView() {
        if (this.vWebView != null) {
            this.vWebView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Attaches the navigation bar only when it already carries RelativeLayout params;
     * setNavigationBarPosition adds the divider and progress bar either way. Adding a view that
     * already has a parent throws IllegalStateException, so only one of showNavBarBottom or
     * showNavBarTop may be called, and only once per view.
     */
    public void showNavBarBottom() {
        if (instantiateNav()) {
            this.vNavigationViewParams.addRule(ALIGN_PARENT_BOTTOM);
            this.webViewParams.addRule(ABOVE, R.id.gs__view_web_progress_bar);
            // The bottom margin keeps the web content clear of the bar pinned to the bottom.
            this.vContainerViewParams.bottomMargin = (int) getResources().getDimension(R.dimen.gs_web_view_padding);
            this.addView(vWebNavigationView);
        }

        this.setNavigationBarPosition(BOTTOM);
    }

    public void showNavBarTop() {
        if (instantiateNav()) {
            this.vNavigationViewParams.addRule(ALIGN_PARENT_TOP);
            this.webViewParams.addRule(BELOW, R.id.gs__view_web_progress_bar);
            // Mirrors the bottom case: the top margin leaves room for the bar pinned to the top.
            this.vContainerViewParams.topMargin = (int) getResources().getDimension(R.dimen.gs_web_view_padding);
            this.addView(vWebNavigationView);
        }

        this.setNavigationBarPosition(TOP);
    }

    /**
     * TOP (true) pins the progress bar to the bottom of this view; BOTTOM (false) aligns it with
     * the top edge of the navigation view, where the divider also sits. The divider is added
     * before the progress bar, so the progress bar draws above it.
     */
    private void setNavigationBarPosition(boolean position) {
        if (vProgressBar != null) {
            if (position) {
                this.progressBarParams.addRule(ALIGN_PARENT_BOTTOM);
                this.vProgressBar.setLayoutParams(this.progressBarParams);
            } else {
                this.progressBarParams.addRule(ALIGN_TOP, R.id.gs__view_web_navigation);
                this.vProgressBar.setLayoutParams(this.progressBarParams);
            }
            this.addView(this.vViewDivider);
            this.addView(this.vProgressBar);
        }
    }

    /**
     * Returns true only when the navigation view exists and already has RelativeLayout params, and
     * caches those params so the show methods can add rules to them.
     */
    private boolean instantiateNav() {
        if (vWebNavigationView != null && vWebNavigationView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            this.vNavigationViewParams = (RelativeLayout.LayoutParams)vWebNavigationView.getLayoutParams();
            return true;
        }

        return false;
    }

    public void showErrorView(String title,
                              String message,
                              GSWebErrorView.ReloadHandler reloadHandler,
                              GSWebErrorView.GoToRootHandler goToRootHandler) {
        // Creates or updates the panel first; if it is already attached, it is removed and added
        // again, which makes it the last child so it draws over the web content.
        this.vErrorView = this.createWebErrorView(title, message, reloadHandler, goToRootHandler);

        if (this.vErrorView != null && this.vErrorView.getParent() != null) {
            ((ViewGroup)this.vErrorView.getParent()).removeView(this.vErrorView);
        }

        this.addView(this.vErrorView);
    }

    /**
     * Does nothing if showErrorView was never called; otherwise detaches the panel, keeps it for
     * reuse and makes the web view visible.
     */
    public void hideErrorView() {
        if (this.vErrorView == null) return;

        this.removeView(this.vErrorView);
        this.enableWebView();
    }

    private GSWebErrorView createWebErrorView(String title,
                                              String message,
                                              GSWebErrorView.ReloadHandler reloadHandler,
                                              GSWebErrorView.GoToRootHandler goToRootHandler) {
        if (this.vErrorView == null) {
            // Uses the application context for the panel. GSWebErrorView sets RelativeLayout
            // params on itself during construction, so the instanceof check passes and the BELOW
            // rule places the panel under the navigation view.
            this.vErrorView = new GSWebErrorView(this.getContext().getApplicationContext());

            if (this.vErrorView.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams)this.vErrorView.getLayoutParams()).addRule(BELOW, R.id.gs__view_web_navigation);
            }
        }

        // Every call updates all four parts, so a null argument hides the matching piece; the
        // button labels come from string resources, and each button shows only when its handler is
        // non-null.
        this.vErrorView.setTitle(title);
        this.vErrorView.setMessage(message);
        this.vErrorView.setReloadButton(getResources().getString(R.string.gs__web_error_view_button_reload), reloadHandler);
        this.vErrorView.setGoToRootButton(getResources().getString(R.string.gs__web_error_view_button_load_main_page), goToRootHandler);
        return this.vErrorView;
    }
}
