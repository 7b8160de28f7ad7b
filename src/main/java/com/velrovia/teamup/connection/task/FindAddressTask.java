/*
 * Finds street addresses for users stored in the local database by reverse-geocoding each user's
 * last known location, and saves the result back to the user row. doInBackground takes user ids
 * and reads each user through the DAO. It asks the platform Geocoder for one address at the
 * coordinates in the location sense state, and when a street is present it writes the position and
 * address and publishes the user as progress. onProgressUpdate turns each published user into a
 * users-updated bus event.
 */
package com.velrovia.teamup.connection.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.user.UsersUpdatedEvent;
import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class FindAddressTask extends RESTTask<String, User, Integer> {

    public FindAddressTask(Context context) {
        super(context);
    }

    @Override
    protected Integer doInBackground(String... userUuids) {
        if (userUuids == null || userUuids.length == 0) {
            // No ids gives a null result, unlike the 200 that the loop always ends with.
            return null;
        }

        Dao<User, String> userDao = DBHelper.getUserDao(getDbHelper());

        // We iterate over all User objects. If no address can be determined for a given User
        // the database will not be updated.
        for (String userUuid : userUuids) {
            if (Utils.isEmpty(userUuid)) {
                L.w("Encountered user with null/empty uuid");
                continue;
            }

            try {
                User user = userDao.queryForId(userUuid);
                if (user == null) continue;

                Position position = null;

                // Get LatLng
                if (user.getSenseState(SenseState.Type.LOCATION) != null)
                    if (user.getSenseState(SenseState.Type.LOCATION).getLocation() != null) {

                        // For readability
                        LatLng location = user.getSenseState(SenseState.Type.LOCATION).getLocation();

                        // Make a Position out of it
                        position = new Position(location.latitude, location.longitude);
                    }

                // Only users whose location sense state holds a LatLng reach the geocoder; the
                // rest keep their stored address.
                if (position != null) {

                    // Time to find the address
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    // Only the first match is asked for; an empty list leaves the user untouched
                    // and posts nothing.
                    List<Address> addressList = geocoder.getFromLocation(
                            position.latitude, position.longitude, 1);

                    // ...and here it is!
                    if (!addressList.isEmpty()) {
                        Address deviceAddress;
                        deviceAddress = addressList.get(0);

                        com.velrovia.teamup.model.Address userAddress = new com.velrovia.teamup.model.Address();

                        // The street alone decides: a result with a city and a house number but no
                        // thoroughfare is logged and nothing is written.
                        String street = deviceAddress.getThoroughfare();
                        String number = deviceAddress.getSubThoroughfare();
                        String city = deviceAddress.getLocality();
                        String country = deviceAddress.getCountryName();
                        L.v("Address for {0}: {1}", user.getFullName(), deviceAddress);

                        // We require at least a street
                        if (!(TextUtils.isEmpty(street))) {

                            L.v("Determined location. street={0}, no={1}, city={2}, country={3}",
                                    street, number, city, country);

                            userAddress.setStreet(street);
                            userAddress.setNo(number);
                            userAddress.setCity(city);
                            userAddress.setCountry(country);
                            userAddress.setLatLon(position);

                            // Reload the user from the database before updating it
                            userDao.refresh(user);

                            // The refresh above must run before these setters; it reloads the row
                            // first, and run after them it would discard the new position and
                            // address.
                            user.setPosition(position);
                            user.setAddress(userAddress);
                            userDao.update(user);

                            // Each saved user causes one progress call, so three updated users
                            // produce three bus events.
                            publishProgress(user);
                        } else L.d("Could not determine location, street is not available");

                    }
                } else {
                    // Couldn't find a Position of the User
                    L.d("Skipped looking up an Address, position was null or equaled previous look up");
                    L.d("Old position: null, new position: {1}",
                            user.getPosition() == null ? "null" : user.getPosition());
                }

            } catch (IOException exception) {
                // Each catch logs and moves to the next id, so a failure for one user does not end
                // the task.
                L.e(exception, "Something went wrong looking up an address");
            } catch (SQLException exception) {
                L.e(exception, "Something went wrong looking up a user from the local database");
            } catch (Exception exception) {
                L.e(exception, "Something went wrong");
            }
        }

        // This is reached whatever happened to each id, so 200 does not mean any address was
        // found.
        return 200;
    }

    @Override
    protected void onProgressUpdate(User... users) {
        super.onProgressUpdate(users);

        if (users == null || users.length == 0) {
            L.w("Got a User that is null");
            return;
        }

        // The event carries 200 and null for every other argument, so it names no user.
        BusProvider.getBus().post(new UsersUpdatedEvent(
                200, null, null, null));
    }
}
