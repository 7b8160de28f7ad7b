package com.velrovia.teamup.connection.client;

/**
 * Data Transfer Object for a team as the API sends it: its uuid and name.
 */
public class TeamDTO {

    private String uuid;
    private String name;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "TeamDTO{uuid='" + uuid + "', name='" + name + "'}";
    }
}
