/*
 * Abstract persisted person model with first and last name columns, which Gson also maps to
 * "firstName" and "lastName", plus an address and a position stored as serialized values, on top
 * of the uuid held by AbsSynchronizable. Subclasses supply the photo URL for an endpoint and size.
 * The nested comparators and header factories sort and group lists by full, last or first name.
 * They treat a null person or a null name as an empty string and ignore case, so a header factory
 * breaks a sorted list where its key changes under the matching comparator.
 */
package com.velrovia.teamup.model;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Comparator;

public abstract class Person extends AbsSynchronizable implements Serializable {

    /**
     * Column names used in the ORMLite annotations below; extending ISynchronizable.Column makes
     * the inherited column constants reachable through Person.Column as well.
     */
    public static class Column extends ISynchronizable.Column {
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String ADDRESS = "address";
        public static final String POSITION = "position";
    }

    @SerializedName("firstName")
    @DatabaseField(columnName = Column.FIRST_NAME)
    protected String firstName = null;

    @SerializedName("lastName")
    @DatabaseField(columnName = Column.LAST_NAME)
    protected String lastName = null;

    @DatabaseField(columnName = Column.ADDRESS, dataType = DataType.SERIALIZABLE)
    protected Address address = null;

    @DatabaseField(columnName = Column.POSITION, dataType = DataType.SERIALIZABLE)
    protected Position position = null;

    protected Person(String uuid, String firstName, String lastName, Position position, Address address) {
        super(uuid);
        this.firstName = firstName;
        this.lastName = lastName;
        this.position = position;
        this.address = address;
    }

    /**
     * This method returns a URL to the user's photo.
     */
    public abstract String getPhotoUrl(ApiEndpoint endpoint, int width, int height);

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Never returns null: each missing part becomes an empty string and the separating space is
     * always kept, so first name "Ann" with a null last name gives "Ann ", and two null names give
     * " ".
     */
    public String getFullName() {
        return new StringBuilder().append(firstName == null ? "" : firstName).append(" ").append(
                lastName == null ? "" : lastName).toString();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Valid only when uuid, first name and last name are all non-empty; TextUtils.isEmpty treats
     * null and "" alike, and address and position are not checked. All three tests run even after
     * one fails, so the warning can report every field.
     */
    public boolean isValidPerson() {
        boolean valid = true;
        valid &= !TextUtils.isEmpty(uuid);
        valid &= !TextUtils.isEmpty(firstName);
        valid &= !TextUtils.isEmpty(lastName);

        if (!valid) {
            // Each flag is the negated emptiness test, so false marks the field that failed, e.g.
            // uuid=true, firstName=false for a person with no first name.
            L.w("Person is not valid! False indicates a problem: " //
                            + "uuid={0}, firstName={1}, lastName={2}",

                 !TextUtils.isEmpty(uuid), !TextUtils.isEmpty(firstName),
                 !TextUtils.isEmpty(lastName));

            L.w("Person: {0}", this);
        }

        return valid;
    }

    /**
     * Short form with the names only; toDetailedString adds address and position.
     */
    @Override
    public String toString() {
        return new StringBuilder() //
                .append("Person{") //
                .append("firstName='").append(firstName).append('\'') //
                .append(", lastName='").append(lastName).append('\'') //
                .append('}') //
                .append(' ').append(super.toString()) //
                .toString();
    }

    public String toDetailedString() {
        return new StringBuilder() //
                .append("Person{") //
                .append("firstName='").append(firstName).append('\'') //
                .append(", lastName='").append(lastName).append('\'') //
                .append(", address=").append(address) //
                .append(", position=").append(position) //
                .append('}') //
                .append(' ').append(super.toString()) //
                .toString();
    }

    /**
     * Orders by "first last" ignoring case, so first names lead; the space makes "Ann Lee" sort
     * before "Anna Bo" because ' ' is below 'a'. A null person yields "", which sorts before every
     * real person, whose full name is at least " ".
     */
    public static class FullNameComparator<Model extends Person> implements Comparator<Model> {
        @Override
        public int compare(Model lhs, Model rhs) {
            String lhsFullname = lhs != null ? Utils.valueOrDefault(lhs.getFullName(), "") : "";
            String rhsFullname = rhs != null ? Utils.valueOrDefault(rhs.getFullName(), "") : "";
            return lhsFullname.compareToIgnoreCase(rhsFullname);
        }
    }

    /**
     * A null person and a person without a last name both yield "" and compare as equal.
     */
    public static class LastNameComparator<Model extends Person> implements Comparator<Model> {
        @Override
        public int compare(Model lhs, Model rhs) {
            String lhsLastName = lhs != null ? Utils.valueOrDefault(lhs.getLastName(), "") : "";
            String rhsLastName = rhs != null ? Utils.valueOrDefault(rhs.getLastName(), "") : "";
            return lhsLastName.compareToIgnoreCase(rhsLastName);
        }
    }

    public static class FirstNameComparator<Model extends Person> implements Comparator<Model> {
        @Override
        public int compare(Model p1, Model p2) {
            String p1FirstName = p1 != null ? Utils.valueOrDefault(p1.getFirstName(), "") : "";
            String p2FirstName = p2 != null ? Utils.valueOrDefault(p2.getFirstName(), "") : "";
            return p1FirstName.compareToIgnoreCase(p2FirstName);
        }
    }

    /**
     * needsHeader is true when the two persons' full names differ ignoring case; produce labels
     * the header with the given person's full name as written, so its letter case comes from that
     * person.
     */
    public static class FullNameHeaderFactory<T extends Person> implements HeaderFactory<T> {
        @Override
        public boolean needsHeader(T t1, T t2) {
            String obj1FullName = t1 != null ? Utils.valueOrDefault(t1.getFullName(), "") : "";
            String obj2FullName = t2 != null ? Utils.valueOrDefault(t2.getFullName(), "") : "";
            return !obj1FullName.equalsIgnoreCase(obj2FullName);
        }

        @Override
        public Header produce(Context context, T t) {
            return new Header(t != null ? Utils.valueOrDefault(t.getFullName(), "") : "");
        }
    }

    public static class LastNameHeaderFactory<T extends Person> implements HeaderFactory<T> {
        @Override
        public boolean needsHeader(T t1, T t2) {
            String obj1LastName = t1 != null ? Utils.valueOrDefault(t1.getLastName(), "") : "";
            String obj2LastName = t2 != null ? Utils.valueOrDefault(t2.getLastName(), "") : "";
            return !obj1LastName.equalsIgnoreCase(obj2LastName);
        }

        @Override
        public Header produce(Context context, T t) {
            return new Header(t != null ? Utils.valueOrDefault(t.getLastName(), "") : "");
        }
    }

    public static class FirstNameHeaderFactory<T extends Person> implements HeaderFactory<T> {
        @Override
        public boolean needsHeader(T t1, T t2) {
            String obj1FirstName = t1 != null ? Utils.valueOrDefault(t1.getFirstName(), "") : "";
            String obj2FirstName = t2 != null ? Utils.valueOrDefault(t2.getFirstName(), "") : "";
            return !obj1FirstName.equalsIgnoreCase(obj2FirstName);
        }

        @Override
        public Header produce(Context context, T t) {
            return new Header(t != null ? Utils.valueOrDefault(t.getFirstName(), "") : "");
        }
    }
}
