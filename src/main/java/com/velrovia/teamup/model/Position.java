/*
 * Geographic point of nullable latitude and longitude in degrees, Serializable so it can be stored
 * as one column value. It is built from an Android Location or from two values, and its distance
 * methods give the haversine great-circle distance in kilometres. equals and hashCode depend on
 * both coordinates, with null matching only null.
 */
package com.velrovia.teamup.model;

import android.location.Location;

import java.io.Serializable;

public class Position implements Serializable {

    public Double latitude = null;
    public Double longitude = null;

    /**
     * A null location leaves both coordinates null, so a distance involving this point returns
     * null.
     */
    public Position(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public Position(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double distance(Position other) {
        return distance(this, other);
    }

    /**
     * Haversine great-circle distance in kilometres, using an Earth radius of 6371 km. Returns
     * null when rhs or any coordinate is null. Two points one degree of latitude apart on one
     * meridian give 6371 × π/180 ≈ 111.2 km.
     */
    public static Double distance(Position lhs, Position rhs) {
        if (rhs == null || lhs.latitude == null || rhs.latitude == null
                || lhs.longitude == null || rhs.longitude == null) return null;

        final double EARTH_RADIUS = 6371;
        double latitude1 = lhs.latitude;
        double latitude2 = rhs.latitude;

        double longitude1 = lhs.longitude;
        double longitude2 = rhs.longitude;

        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);

        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);

        // a is the squared half-chord between the points, and c = 2·atan2(√a, √(1−a)) is the
        // central angle in radians; multiplying by the radius gives kilometres.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;

        return d;
    }

    /**
     * Same formula without any null check; mind the argument order, both latitudes then both
     * longitudes, not one point then the other.
     */
    public static Double distance(double latitude1, double latitude2, double longitude1, double longitude2) {
        final double EARTH_RADIUS = 6371;

        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);

        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;

        return d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a Position. Double.equals
        // compares bit patterns: 0.0 differs from -0.0 and NaN equals NaN.
        if (o == null || getClass() != o.getClass()) return false;

        Position position = (Position) o;

        return (latitude != null ? latitude.equals(position.latitude) : position.latitude == null)
                && (longitude != null ? longitude.equals(position.longitude) : position.longitude == null);
    }

    @Override
    public int hashCode() {
        // Null coordinates hash as 0, matching equals, where two null values are equal.
        int result = latitude != null ? latitude.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Position{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
