/*
 * Contract for entities identified by a uuid and carrying a synchronization State. Column holds
 * the column names AbsSynchronizable maps, and contentEquals compares field content apart from
 * identity.
 */
package com.velrovia.teamup.model;

import java.io.Serializable;

public interface ISynchronizable extends Serializable {

    enum State {

        NEW,

        UP_TO_DATE,

        HAS_UN_SYNCED_CHANGES,

        HAS_BLOCKING_CHANGES,

        FLAGGED_FOR_DELETE

    }


    class Column {

        public static final String UUID = "uuid";
        public static final String STATE = "state";

    }


    String getUuid();

    void setUuid(String uuid);

    void setState(State state);

    State getState();

    boolean contentEquals(Object o);

}
