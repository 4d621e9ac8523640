/*
 * Forwards page load progress from the WebView to a delegate held by weak reference and raises the
 * app cache quota when it fills up.
 */
package com.syvalia.glossyshell.gsepaperfragment;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class GSEPaperWebChromeClient extends WebChromeClient {

    /**
     * Held weakly so the client does not keep the delegate alive; a cleared reference makes
     * progress updates no-ops.
     */
    private WeakReference<Delegate> mDelegate;

    public GSEPaperWebChromeClient(WeakReference<Delegate> delegate) {
        super();
        mDelegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if(mDelegate==null || mDelegate.get()==null) {
            return;
        }
        mDelegate.get().onProgressChange(view, newProgress);
    }

    /**
     * The new quota is twice the size requested, so a request of 5 MB sets the quota to 10 MB,
     * whatever the old quota was.
     */
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorageBytes, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grant twice the required size
        quotaUpdater.updateQuota(requiredStorageBytes * 2);
    }

    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------

    interface Delegate {
        void onProgressChange(WebView wv, int progress);
    }
}
