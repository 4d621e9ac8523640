/*
 * Stand-in for the INFOnline SDK's session types (OEWA v2); not served from a package registry.
 */
package de.infonline.lib;

public enum IOLSessionType {
    OEWA
}
