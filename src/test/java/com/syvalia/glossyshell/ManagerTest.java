/*
 * Tests two services of the GSManager singleton. The first is location updates, fed through
 * Robolectric's LocationManager shadow and gated by the fine-location permission. The second is
 * the marker list loaded from the data URL in the downloaded config. The marker tests launch the
 * activity first, so a config is present when loadListOfMarkersFromConfig runs, and the
 * missing-data test edits the backend config before that launch.
 */
package com.syvalia.glossyshell;

import static com.syvalia.glossyshell.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.syvalia.glossyshell.common.DataRetrieveListener;
import com.syvalia.glossyshell.common.NewsLocationModel;
import com.syvalia.glossyshell.gsmanager.GSManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

/**
 * Jobs 16 and 17: location updates and the marker list of the "heutear" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private StandInBackend backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A backend is taken per test, so its config text can be changed before anything is
        // launched.
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a GPS fix with the given coordinates, stamped with the current time.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationUpdatesReachTheListenerUntilStopped() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        List<Location> received = new ArrayList<>();
        // No location permission has been granted yet, so this start request delivers nothing.
        GSManager.getInstance().startLocationUpdates(received::add);
        shadowOf(locations).simulateLocation(at(48.2, 16.37));
        // The condition is already true, so this only lets idleUntil do its idling before the
        // empty check.
        idleUntil(() -> true);
        assertTrue("no permission, no updates", received.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Start is called again after the grant; the first call registered nothing that would now
        // deliver.
        GSManager.getInstance().startLocationUpdates(received::add);
        shadowOf(locations).simulateLocation(at(47.07, 15.44));
        idleUntil(() -> received.size() == 1);
        assertEquals(47.07, received.get(0).getLatitude(), 1e-9);

        // After stopping, a third fix must not arrive, so the count stays at 1.
        GSManager.getInstance().stopLocationUpdates();
        shadowOf(locations).simulateLocation(at(46.62, 14.31));
        idleUntil(() -> true);
        assertEquals(1, received.size());
    }

    /**
     * Records the outcome of one load. locations stays null until success and failed stays false
     * until an error, so the tests poll these fields.
     */
    private static class Markers implements DataRetrieveListener {
        List<NewsLocationModel> locations;
        boolean failed;

        public void onDataRetreiveSuccess(List<NewsLocationModel> locations) {
            this.locations = locations;
        }

        public void onDataRetreiveError() {
            failed = true;
        }
    }

    @Test
    public void markersAreReadFromTheHeuteArDataUrl() {
        // Launching downloads the config that holds the marker data URL.
        TestSupport.launch();
        Markers markers = new Markers();
        GSManager.getInstance().loadListOfMarkersFromConfig(markers);
        idleUntil(() -> markers.locations != null);
        // The backend serves two markers. The first is checked field by field: coordinates, title,
        // article and teaser URLs, and date.
        assertEquals(2, markers.locations.size());
        NewsLocationModel first = markers.locations.get(0);
        assertEquals(48.2082, first.getLatitude(), 1e-9);
        assertEquals(16.3738, first.getLongitude(), 1e-9);
        assertEquals("Adventmarkt eröffnet", first.getTitle());
        assertEquals("http://127.0.0.1:8765/www/advent.html", first.getArticleUrl());
        assertEquals("http://127.0.0.1:8765/www/advent.jpg", first.getTeaserImageUrl());
        assertEquals("2026-12-01", first.getDate());
    }

    @Test
    public void missingMarkerDataReportsAnError() {
        // Pointing the data URL at a path the backend does not serve makes the load end in the
        // error callback.
        backend.configJson = backend.configJson.replace("/markers.json", "/missing.json");
        TestSupport.launch();
        Markers markers = new Markers();
        GSManager.getInstance().loadListOfMarkersFromConfig(markers);
        idleUntil(() -> markers.failed);
    }
}
