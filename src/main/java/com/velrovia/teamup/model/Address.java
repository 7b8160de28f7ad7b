package com.velrovia.teamup.model;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.Objects;

/**
 * A postal address with optional coordinates. Stored Java-serialized inside Person and Contact and
 * sent as JSON inside UserDTO and ClientDTO, so it must stay Serializable. Every field may be null.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private String street = null;
    private String no = null;
    private String city = null;
    private String country = null;
    private Position latLon = null;

    public Address() {
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatLon(Position latLon) {
        this.latLon = latLon;
    }

    /**
     * One line such as "Main Street 12, Springfield, Netherlands", leaving out empty parts; "" when
     * there is no street, city or country. The coordinates are not shown.
     */
    public String toFormattedString(Resources resources) {
        StringBuilder sb = new StringBuilder();
        append(sb, join(street, no, " "), ", ");
        append(sb, city, ", ");
        append(sb, country, ", ");
        return sb.toString();
    }

    private static String join(String a, String b, String separator) {
        if (isEmpty(a)) {
            return b;
        }
        return isEmpty(b) ? a : a + separator + b;
    }

    private static void append(StringBuilder sb, String part, String separator) {
        if (!isEmpty(part)) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Position has no equals, so the coordinates are compared by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Address address = (Address) o;
        return Objects.equals(street, address.street)
                && Objects.equals(no, address.no)
                && Objects.equals(city, address.city)
                && Objects.equals(country, address.country)
                && Objects.equals(latitude(), address.latitude())
                && Objects.equals(longitude(), address.longitude());
    }

    @Override
    public int hashCode() {
        return Objects.hash(street, no, city, country, latitude(), longitude());
    }

    private Double latitude() {
        return latLon != null ? latLon.latitude : null;
    }

    private Double longitude() {
        return latLon != null ? latLon.longitude : null;
    }

    @Override
    public String toString() {
        return "Address{" + "street='" + street + '\'' + ", no='" + no + '\'' + ", city='" + city + '\''
                + ", country='" + country + '\'' + ", latLon=" + (latLon != null ? latitude() + "," + longitude() : null) + '}';
    }
}
