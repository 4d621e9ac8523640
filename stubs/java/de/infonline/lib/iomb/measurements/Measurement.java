/*
 * Stand-in for the INFOnline IOMb measurement handle; not served from a package registry.
 */
package de.infonline.lib.iomb.measurements;

import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup;

public class Measurement {

    public Measurement(IOMBATSetup setup) {
    }
}
