/*
 * A web tab that lazily builds one WebNavigationView, registers itself as that view's delegate,
 * and turns the bar's back, forward and refresh calls into calls on the inherited web view.
 */
package com.syvalia.glossyshell.gswebfragment;

import com.syvalia.glossyshell.gsnavigationbar.SimpleWebNavigationDelegate;
import com.syvalia.glossyshell.gsnavigationbar.WebNavigationView;

/**
 * Web tab with a navigation bar (back, forward, refresh) acting on its web view.
 */
public class GSWebNavFragment extends GSWebFragment implements SimpleWebNavigationDelegate {

    private WebNavigationView vWebNavigationView;

    /**
     * The temporary GSWebFragment is used only for its arguments Bundle and is then dropped.
     */
    public static GSWebNavFragment createInstance(String baseUrl, String tabId) {
        GSWebNavFragment result = new GSWebNavFragment();
        // The same arguments as a plain web tab.
        result.setArguments(GSWebFragment.createInstance(baseUrl, tabId).getArguments());
        return result;
    }

    @Override
    public WebNavigationView getWebNavigationView() {
        // The bar is created once, on first request, and only after the fragment is attached;
        // before that the method returns null.
        if (vWebNavigationView == null && getActivity() != null) {
            vWebNavigationView = new WebNavigationView(getActivity());
            vWebNavigationView.setWebNavigationDelegate(this);
        }
        return vWebNavigationView;
    }

    @Override
    public void goBackward() {
        // vView is null before the view exists or after it is gone, and the navigation call is
        // then ignored.
        if (vView != null) {
            vView.goBack();
        }
    }

    @Override
    public void goForward() {
        if (vView != null) {
            vView.goForward();
        }
    }

    @Override
    public void refreshWebView() {
        if (vView != null) {
            vView.reload();
        }
    }
}
