/*
 * Stand-in for the INFOnline IOMb hybrid bridge; not served from a package registry. It only logs
 * the web view it was asked to configure.
 */
package de.infonline.lib.iomb;

import android.util.Log;
import android.webkit.WebView;

public class IOMbOEWAHybridBridge {

    public void configureWebViewForIOMbOEWAHybridMeasurement(WebView webView) {
        Log.i("IOMB", "hybrid bridge configured for " + webView);
    }
}
