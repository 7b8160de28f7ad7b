/*
 * Persisted description of a server endpoint, keyed by its url and holding a display name and an
 * optional description. Equality and hashing use url and name but not desc.
 */
package com.velrovia.teamup.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ApiEndpoint {

    @DatabaseField(id = true)
    private String url = null;

    @DatabaseField
    private String name = null;

    @DatabaseField
    private String desc = null;

    /**
     * ORMLite needs this no-arg constructor to build instances when it reads rows.
     */
    public ApiEndpoint() {
    }

    public ApiEndpoint(final String url, final String name) {
        this.url = url;
        this.name = name;
    }

    public ApiEndpoint(final String url, final String name, final String desc) {
        this.url = url;
        this.name = name;
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(final Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        } else if (o == null || getClass() != o.getClass()) {
            retVal = false;
        } else {
            ApiEndpoint that = (ApiEndpoint) o;
            retVal = url.equals(that.url) && name.equals(that.name);
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual multiplier of 31: 31
        // * url.hashCode() + name.hashCode(). Equal endpoints therefore hash alike.
        int result = url.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public String toString() {

        return "ApiEndpoint{url='" + url + "', name='" + name + "', desc='" + desc + "'}";
    }
}
