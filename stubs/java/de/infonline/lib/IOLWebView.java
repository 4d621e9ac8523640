/*
 * Stand-in for the INFOnline SDK's measured web view; not served from a package registry. A plain
 * WebView.
 */
package de.infonline.lib;

import android.content.Context;
import android.webkit.WebView;

public class IOLWebView extends WebView {

    public IOLWebView(Context context) {
        super(context);
    }
}
