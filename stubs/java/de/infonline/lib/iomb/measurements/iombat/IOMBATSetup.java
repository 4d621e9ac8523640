/*
 * Stand-in for the INFOnline IOMb measurement setup; not served from a package registry.
 */
package de.infonline.lib.iomb.measurements.iombat;

public class IOMBATSetup {

    private final String baseUrl;
    private final String site;

    public IOMBATSetup(String baseUrl, String site, String hybridIdentifier, String customerData) {
        this.baseUrl = baseUrl;
        this.site = site;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSite() {
        return site;
    }
}
