package com.velrovia.teamup.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A phone number of the organisation that can be dialled in an emergency, as sent by GET
 * /alarmNumbers. The id is local only.
 */
@DatabaseTable
public class AlarmNumber {

    public static class Column {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PHONE_NUMBER = "phone_number";
    }

    @DatabaseField(columnName = Column.ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = Column.NAME)
    private String name;

    @DatabaseField(columnName = Column.PHONE_NUMBER)
    private String phoneNumber;

    public AlarmNumber() {
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "AlarmNumber{" + "id=" + id + ", name='" + name + '\'' + ", phoneNumber='" + phoneNumber + '\'' + '}';
    }
}
