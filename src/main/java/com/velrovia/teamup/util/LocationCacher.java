/*
 * Keeps, per Person, the last coordinates and address stored for them, in a HashMap created lazily
 * on the first cacheLocation call that stores something. Until then, and for a null or unknown
 * person, the lookups return null.
 */
package com.velrovia.teamup.util;

import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.Person;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class LocationCacher {

    private HashMap<Person, LocationCache> cache;

    public HashMap<Person, LocationCache> getCache() {
        return cache;
    }

    public Address getAddress(Person person) {

        if (person == null || cache == null) {
            return null;
        }

        LocationCache locationCache = cache.get(person);

        if (locationCache == null) {
            return null;
        }

        return locationCache.address;

    }

    public LocationCache getLocationCache(Person person) {

        if (person == null || cache == null) {
            return null;
        }

        return cache.get(person);
    }

    /**
     * Calls with any null argument are ignored, so every stored entry has both a position and an
     * address; a later call for the same person replaces the earlier entry.
     */
    public void cacheLocation(Person person, LatLng latLng, Address address) {
        if (person == null || latLng == null || address == null) {
            return;
        }

        if (cache == null) {
            cache = new HashMap<Person, LocationCache>();
        }

        LocationCache locationCache = new LocationCache();
        locationCache.address = address;
        locationCache.latLng = latLng;

        cache.put(person, locationCache);
    }

    protected static class LocationCache {
        public LatLng latLng;
        public Address address;
    }
}
