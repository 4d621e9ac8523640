/*
 * Stand-in for the INFOnline SDK's privacy settings (OEWA v2); not served from a package registry.
 */
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
