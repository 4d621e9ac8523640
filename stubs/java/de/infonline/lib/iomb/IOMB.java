/*
 * Stand-in for the INFOnline IOMb SDK entry point; not served from a package registry. create()
 * hands a Measurement for the setup to its subscriber.
 */
package de.infonline.lib.iomb;

import android.util.Log;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup;

import java.util.function.Consumer;

public class IOMB {

    public interface Creation {
        void subscribe(Consumer<Measurement> onCreated);
    }

    public static Creation create(IOMBATSetup setup) {
        Log.i("IOMB", "measurement created for " + setup.getSite() + " at " + setup.getBaseUrl());
        return onCreated -> onCreated.accept(new Measurement(setup));
    }
}
