/*
 * Contract for receiving a back press and returning a boolean result.
 */
package com.syvalia.glossyshell.common;

public interface BackPressedListener {

    public boolean onBackPressed();

}
