package com.syvalia.glossyshell.gswebfragment;

import android.os.Bundle;

import com.syvalia.glossyshell.gsnavigationbar.SimpleWebNavigationDelegate;
import com.syvalia.glossyshell.gsnavigationbar.WebNavigationView;

/**
 * Web tab with a navigation bar (back, forward, refresh) acting on its web view.
 */
public class GSWebNavFragment extends GSWebFragment implements SimpleWebNavigationDelegate {

    private WebNavigationView vWebNavigationView;

    public static GSWebNavFragment createInstance(String baseUrl, String tabId) {
        GSWebNavFragment result = new GSWebNavFragment();

        Bundle args = new Bundle();
        args.putString(ARG_KEY__BASE_URL__STRING, baseUrl);
        args.putString(ARG_KEY__TAB_ID__STRING, tabId);

        result.setArguments(args);

        return result;
    }

    @Override
    public WebNavigationView getWebNavigationView() {
        if (vWebNavigationView == null && getActivity() != null) {
            vWebNavigationView = new WebNavigationView(getActivity());
            vWebNavigationView.setWebNavigationDelegate(this);
        }
        return vWebNavigationView;
    }

    @Override
    public void goBackward() {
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
