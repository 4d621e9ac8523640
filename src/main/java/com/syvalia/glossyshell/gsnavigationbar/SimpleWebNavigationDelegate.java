/*
 * Callbacks that the navigation bar's buttons invoke when clicked.
 */
package com.syvalia.glossyshell.gsnavigationbar;

public interface SimpleWebNavigationDelegate {

    void goBackward();

    void goForward();

    void refreshWebView();
}
