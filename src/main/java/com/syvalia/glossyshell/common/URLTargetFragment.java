/*
 * Contract for fragments that can be told to open a target URL.
 */
package com.syvalia.glossyshell.common;

public interface URLTargetFragment {

    void openTargetURL(String targetURL);

}
