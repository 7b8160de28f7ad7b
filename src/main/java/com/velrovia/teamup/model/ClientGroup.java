/*
 * Persisted client group with a uuid as its id and a name that can be changed. Identity is the
 * uuid alone, so renaming never changes equality or hash.
 */
package com.velrovia.teamup.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "client_groups")
public class ClientGroup {

    /**
     * Column names used by the field annotations, keeping the schema names in one place.
     */
    public static class Column {
        public static final String UUID = "uuid";
        public static final String NAME = "name";
    }


    @DatabaseField(id = true, columnName = Column.UUID)
    private String uuid = null;

    @DatabaseField(columnName = Column.NAME)
    private String name = null;


    /**
     * ORMLite needs this constructor to create instances when it loads rows.
     */
    public ClientGroup() {
    }

    public ClientGroup(final String uuid, final String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        } else if (o == null || getClass() != o.getClass()) {
            retVal = false;
        } else {
            final ClientGroup that = (ClientGroup) o;
            // Two groups without a uuid count as equal.
            retVal = uuid == null ? that.uuid == null : uuid.equals(that.uuid);
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ClientGroup{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

}
