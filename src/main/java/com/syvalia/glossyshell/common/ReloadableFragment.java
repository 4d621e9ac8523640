/*
 * Contract for fragments that can reload their base URL on request.
 */
package com.syvalia.glossyshell.common;

public interface ReloadableFragment {

    void reloadBaseUrl();

}
