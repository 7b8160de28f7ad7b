/*
 * Base for persisted, synchronizable entities: ORMLite stores the uuid as the row id and the sync
 * State beside it. Identity in equals and hashCode rests on uuid alone, so a change of state never
 * changes equality. Subclasses implement contentEquals for field-by-field comparison and build it
 * on the null-safe static helpers here.
 */
package com.velrovia.teamup.model;

import com.j256.ormlite.field.DatabaseField;

public abstract class AbsSynchronizable implements ISynchronizable {

    @DatabaseField(id = true, columnName = Column.UUID)
    protected String uuid = null;

    @DatabaseField(columnName = Column.STATE)
    protected State state = null;

    /**
     * Starts with a null uuid and a null state.
     */
    public AbsSynchronizable() {
        this(null);
    }

    public AbsSynchronizable(final String uuid) {
        this.uuid = uuid;
    }

    // ISynchronizable

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void setState(final State state) {
        this.state = state;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean equals(final Object o) {
        boolean retVal = this == o;
        // Two instances whose uuid is null count as equal, and state is ignored either way.
        if (!retVal && o instanceof AbsSynchronizable) {
            AbsSynchronizable that = (AbsSynchronizable) o;
            retVal =  uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AbstractSynchronizable{" +
                "uuid='" + uuid + '\'' +
                ", state='" + state + '\'' +
                ", hash='" + super.toString() + '\'' +
                '}';
    }


    // Statics

    public static <T extends AbsSynchronizable> boolean contentEquals(T a, T b) {
        // False when either side is null, even when both are, unlike equals below, which returns
        // true for two nulls.
        boolean retVal = a != null && b != null;
        if (retVal) {
            retVal = a.contentEquals(b);
        }
        return retVal;
    }

    public static <T> boolean equals(T a, T b) {
        boolean retVal = a == null && b == null;
        if (!retVal) {
            retVal = a != null && b != null && a.equals(b);
        }
        return retVal;
    }

    public String getDebugInfo() {
        return "uuid=" + uuid + ", state=" + state;
    }

}
