/*
 * Checks that a location fix given to LocationService, which the main screen starts, reaches the
 * back end once the queued sync runs. It arrives there as the user's location state and as the
 * address coordinates. The service is built and bound through Robolectric with the intent the main
 * screen used, and the fix goes straight to onLocationChanged. Stopping the main screen must
 * unbind a service connection.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.google.gson.JsonObject;
import com.velrovia.teamup.location.LocationService;
import com.velrovia.teamup.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LocationTest extends MainScreenTestCase {

    @Test
    public void aFixReachingTheServiceTheMainScreenBindsBecomesTheUsersLocationOnTheStandIn() throws Exception {
        ActivityController<MainActivity> main = openMain("anna.devries", "anna-welkom");
        Intent bind = null;
        // Keeps the last intent for LocationService, since other services are started too.
        for (Intent asked : shadowOf(app).getAllStartedServices()) {
            if (LocationService.class.getName().equals(asked.getComponent().getClassName())) {
                bind = asked;
            }
        }
        assertNotNull(bind);
        // The host binds the service as the main screen asks. Its GoogleApiClient connects, which
        // fails without Play services, so the fused location provider sends nothing.
        LocationService service = Robolectric.buildService(LocationService.class, bind).create().bind().get();
        // Clears the queue so the sync read next is the one the fix queues.
        shadowOf(app).clearStartedServices();

        // The device's part: a location fix.
        Location fix = new Location("fused");
        fix.setLatitude(52.09074);
        fix.setLongitude(5.12142);
        service.onLocationChanged(fix);
        runService(nextSync());

        // The state string holds the fix at four decimals, while the address keeps its full
        // precision.
        assertEquals("52.0907,5.1214", backend.getUserState("anna.devries", "Location", null));
        JsonObject latLon = backend.getUser("anna.devries").getAsJsonObject("address").getAsJsonObject("latLon");
        assertEquals(52.09074, latLon.get("latitude").getAsDouble(), 1e-9);
        assertEquals(5.12142, latLon.get("longitude").getAsDouble(), 1e-9);

        main.pause().stop();
        // Stopping the main screen leaves at least one service connection unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }
}
