/*
 * Declares a bridge whose annotated method page scripts can call once the object is added to a
 * WebView; ping answers with a fixed string.
 */
package com.syvalia.glossyshell.gsepaperfragment;

import android.util.Base64;
import android.webkit.JavascriptInterface;

public class GSEPaperJavascriptBridge {

    private final static long CACHE_DELETION_TIME = 1L;

    private final static String TRUE = "true";
    private final static String FALSE = "false";

    private final static String GSSTORAGE_BASEDIR = "GSStorage";
    private final static int BASE64_FLAGS = Base64.NO_CLOSE;

    private enum GSStorageReturnDataType {
        STRING,
        ARRAYBUFFER
    }

    private enum GSStorageFileSystemType {
        TEMPORARY,
        PERSISTENT
    }

    private boolean mCacheDeletionDone = false;

    /**
     * Only methods with this annotation are exposed to JavaScript.
     */
    @JavascriptInterface
    public String ping() {
        return "pong";
    }

}
