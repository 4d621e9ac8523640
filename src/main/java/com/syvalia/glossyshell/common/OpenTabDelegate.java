/*
 * Contract to open a tab by ID and URL, returning a boolean.
 */
package com.syvalia.glossyshell.common;

public interface OpenTabDelegate {

    boolean openTab(String tabId, String targetURL);

}
