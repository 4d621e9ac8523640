package com.syvalia.glossyshell;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GlossyShell {

    public static String sUserAgent;
    public static final String sGlossyShellPreferences = "sGlossyShellPreferences";
    private static final String sUserAgentKey = "sUserAgentKey";

    /**
     * Every call appends another " GlossyShell/<version>" to the cached agent, because
     * getCurrentUserAgentString returns the string already built by the previous call.
     */
    public static void setUserAgentAndAppendString(@NonNull Context context, @Nullable String userAgentExtension) {
        final StringBuilder userAgentBuilder = new StringBuilder(getCurrentUserAgentString(context));
        userAgentBuilder.append(String.format(" GlossyShell/%s", context.getResources().getInteger(R.integer.glossyshell__version)));

        if (userAgentExtension != null) {
            userAgentBuilder.append(userAgentExtension);
        }

        sUserAgent = userAgentBuilder.toString();

        // The finished agent string is persisted under sUserAgentKey. apply() writes it
        // asynchronously, so a read straight after this call sees the in-memory value.
        SharedPreferences preferences = context.getSharedPreferences(sGlossyShellPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(sUserAgentKey, sUserAgent).apply();
    }

    private static String getCurrentUserAgentString(final Context context) {
        // Attention: we need to ensure that we stick to the native standard user agent string, so we do not have to create it by ourselves,
        // but let the WebView do that.

        if (sUserAgent == null) {
            // Built only once per process by a throwaway WebView. That needs a Context on a thread
            // where creating a WebView is allowed.
            sUserAgent = new WebView(context).getSettings().getUserAgentString();
        }

        return sUserAgent;
    }
}
