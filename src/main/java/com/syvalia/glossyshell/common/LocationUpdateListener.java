/*
 * Callback that receives each new Location object passed to it.
 */
package com.syvalia.glossyshell.common;

import android.location.Location;

public interface LocationUpdateListener {

    void onLocationUpdated(Location location);

}
