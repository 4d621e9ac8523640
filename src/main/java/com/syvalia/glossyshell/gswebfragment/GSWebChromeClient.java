package com.syvalia.glossyshell.gswebfragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Forwards progress, geolocation prompts, file uploads and windows opened by the page to a weakly
 * held delegate.
 */
public class GSWebChromeClient extends WebChromeClient {

    private WeakReference<Delegate> mDelegate;

    /**
     * The page's file input waits on this callback until onReceiveResultData answers it once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public GSWebChromeClient(WeakReference<Delegate> delegate) {
        super();
        mDelegate = delegate;
    }

    /**
     * This is null when no delegate was given or it has been collected, so every caller checks it
     * before use.
     */
    private Delegate getDelegate() {
        return mDelegate != null ? mDelegate.get() : null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if (getDelegate() != null) {
            getDelegate().onProgressChange(view, newProgress);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (getDelegate() != null) {
            getDelegate().onGeolocationPermissionPrompt(origin, callback);
        } else {
            // With no delegate the origin is denied, and retain false means the answer is not
            // remembered.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (getDelegate() == null) {
            // False tells WebView that no chooser is shown, so the callback is neither kept nor
            // answered.
            return false;
        }
        // An unanswered earlier request is cancelled, so only one upload is pending at a time.
        onReceiveResultData(null);
        mFilePathCallback = filePathCallback;
        getDelegate().onUploadFileRequest();
        return true;
    }

    /**
     * Answers the pending file input with the picked file, or with null when nothing was picked.
     */
    public void onReceiveResultData(Uri uri) {
        if (mFilePathCallback == null) {
            return;
        }
        // A null array tells the page that nothing was picked. The field is then cleared, so each
        // callback is answered only once.
        mFilePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        mFilePathCallback = null;
    }

    /**
     * The new window gets a throwaway web view; its first URL goes to the delegate instead of
     * being loaded there.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView windowWebView = new WebView(view.getContext());
        windowWebView.setWebViewClient(new WebViewClient() {
            // The first URL seen by either hook sets this, so the delegate hears of one URL per
            // window.
            private boolean mUrlHandedOn = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                handOn(wv, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView wv, String url, Bitmap favicon) {
                handOn(wv, url);
                // This keeps the throwaway view from loading the page itself.
                wv.stopLoading();
            }

            private void handOn(WebView wv, String url) {
                if (!mUrlHandedOn && getDelegate() != null) {
                    mUrlHandedOn = true;
                    getDelegate().shouldStartLoadingForCreatedWindow(wv, url);
                }
            }
        });

        // WebView expects the new view in the message's transport and the message sent back. True
        // confirms that a window was made.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(windowWebView);
        resultMsg.sendToTarget();
        return true;
    }

    public interface Delegate {
        void onGeolocationPermissionPrompt(String origin, GeolocationPermissions.Callback callback);
        void onProgressChange(WebView view, int newProgress);
        void onUploadFileRequest();
        boolean shouldStartLoadingForCreatedWindow(WebView view, String url);
    }
}
