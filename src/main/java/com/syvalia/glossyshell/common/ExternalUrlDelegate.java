/*
 * Contract for opening a URL externally and for a URL check that returns a boolean.
 */
package com.syvalia.glossyshell.common;

public interface ExternalUrlDelegate {

    void openExternalUrl(String url);

    boolean handleWhatsAppIntentAction(String url);

}
