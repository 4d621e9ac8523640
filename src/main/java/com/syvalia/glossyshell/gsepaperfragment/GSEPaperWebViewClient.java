/*
 * Passes WebView navigation events to a delegate held by weak reference: URL requests, page
 * starts, page finishes and load errors. The delegate decides which URLs it consumes; each event
 * also runs the default WebViewClient behaviour.
 */
package com.syvalia.glossyshell.gsepaperfragment;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class GSEPaperWebViewClient extends WebViewClient {

    /**
     * Weak, so a collected delegate turns every callback into the default behaviour alone.
     */
    private WeakReference<Delegate> mDelegate;

    // ---------------------------------------------------------------------------------

    public GSEPaperWebViewClient(WeakReference<Delegate> delegate) {
        super();
        mDelegate = delegate;
    }

    /**
     * Lets the owner swap the receiver of events without making a new client.
     */
    public void setDelegate(WeakReference<Delegate> delegate) {
        mDelegate = delegate;
    }


    // ---------------------------------------------------------------------------------


    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
        // With no delegate the default decides; otherwise true from shouldStartLoad stops the
        // WebView loading the URL, and false falls through to the default.
        if(mDelegate==null || mDelegate.get()==null) {
            return super.shouldOverrideUrlLoading(wv, url);
        }

        // Pass on message
        return mDelegate.get().shouldStartLoad(wv, url) || super.shouldOverrideUrlLoading(wv, url);
    }

    /**
     * The delegate is told before the default handling, so it can show progress as the load
     * begins.
     */
    @Override
    public void onPageStarted( WebView wv, String url, Bitmap icon ) {
        if(mDelegate!=null && mDelegate.get()!=null) {
            mDelegate.get().onStartLoading(wv, url);
        }
        super.onPageStarted( wv, url, icon );
    }

    @Override
    public void onPageFinished( WebView wv, String url ) {
        if(mDelegate!=null && mDelegate.get()!=null) {
            mDelegate.get().onFinishLoading(wv, url);
        }
        super.onPageFinished( wv, url );
    }

    /**
     * Load errors reach the delegate so it can hide its progress display; the default handling
     * still runs afterwards.
     */
    @Override
    public void onReceivedError( WebView wv, int errorCode, String description, String failingUrl ) {
        if(mDelegate!=null && mDelegate.get()!=null) {
            mDelegate.get().onFailLoading(wv, errorCode, description, failingUrl);
        }
        super.onReceivedError( wv, errorCode, description, failingUrl );
    }

    // ---------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Returning true marks the URL as handled, so the WebView does not load it.
         */
        boolean shouldStartLoad(WebView wv, String url);
        void onStartLoading(WebView wv, String url);
        void onFinishLoading(WebView wv, String url);
        void onFailLoading(WebView wv, int errorCode, String description, String failingUrl);
    }
}
