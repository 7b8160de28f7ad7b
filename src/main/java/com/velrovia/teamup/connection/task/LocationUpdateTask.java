/*
 * Applies a new device location to the logged-in user and stores it. The coordinates go into the
 * user's LOCATION sense state, the user's position and a new address, which reverse geocoding
 * fills with street details when it can. The user is then saved and a full sync is requested from
 * SyncService. The result is 200 on success and null when there is no logged-in user or no
 * location state.
 */
package com.velrovia.teamup.connection.task;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveUserTask;
import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.util.CurrentThreadExecutor;
import com.velrovia.teamup.util.L;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUpdateTask extends RESTTask<Void,Void,Integer> {

    private final Location location;
	/**
	 * Set at the start of each background run; null until then.
	 */
	private User user;

    public LocationUpdateTask(final Context context, Location location) {
        super(context);
        this.location = location;
    }

    @Override
    protected Integer doInBackground(final Void... voids) {

        user = getLoggedInUser();
        if (user == null) {
            L.d("User is null, cannot update location");
            return null;
        }

        // Locale.US keeps the decimal point fixed whatever the device language; latitude 52.370216
        // and longitude 4.895168 give "52.3702,4.8952".
        String value = String.format(Locale.US,"%.4f,%.4f", location.getLatitude(), location.getLongitude());

        SenseState state = user.getSenseState(SenseState.Type.LOCATION);

        // A user without a LOCATION state gets missing states created once; if it is still absent
        // the update is abandoned before anything is saved.
        if (state == null) {
            user.initMissingStates();
            state = user.getSenseState(SenseState.Type.LOCATION);

            if (state == null) {
                L.w("Could not init a Location state for the user");
                return null;
            }
        }

        L.i("Updating location: old={0}", state);

        state.setValue(value);
        user.updateStates(state);

        L.i("Updating location: new={0}", state);

        Position position = new Position(location);
        user.setPosition(position);

        // The address always carries the coordinates, so even a failed lookup leaves a usable
        // address.
        Address address = new Address();
        address.setLatLon(position);

        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Asks for at most one result; the lookup can throw IOException, for example when no
            // geocoding service is reachable.
            List<android.location.Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (!addresses.isEmpty()) {
                android.location.Address addressFromAndroid = addresses.get(0);
                String street = addressFromAndroid.getThoroughfare();
                String no = addressFromAndroid.getSubThoroughfare();
                String city = addressFromAndroid.getLocality();
                String country = addressFromAndroid.getCountryName();

                L.v("Address for {0}: {1}", user.getFullName(), addressFromAndroid);

                // Street, number, city and country are copied only when a street is known;
                // otherwise the address keeps just the coordinates.
                if (!TextUtils.isEmpty(street)) {
                    L.v("Determined location. street={0}, no={1}, city={2}, country={3}", street, no, city, country);
                    address.setStreet(street);
                    address.setNo(no);
                    address.setCity(city);
                    address.setCountry(country);
                } else {
                    L.d("Could not determine location, street is not available");
                }
            }
        } catch (IOException e) {
            L.e(e, "Something went wrong looking up an address");
        } catch (Exception e) {
            L.e(e, "Something went wrong");
        }

        user.setAddress(address);

        // The save is issued before the sync service is started.
        new SaveUserTask(getContext(), Operation.UPDATE, user).executeOnExecutor(new CurrentThreadExecutor());

        Intent intent = SyncService.builder(SyncService.Action.SYNC_ALL).build(getContext());
        getContext().startService(intent);

        return 200;
    }

}
