/*
 * Contact person held by a client as a plain value. It is Serializable, which Client's serialized
 * contacts column needs. Equality and hashCode cover title, names, phone and address, and leave
 * function out of both. The name comparators and header factories treat a null contact or a null
 * name as an empty string and ignore case. The Sort enum pairs them, so a list sorted by one name
 * gets a header wherever that same name changes.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

import java.io.Serializable;
import java.util.Comparator;

public class Contact implements Serializable {

    /**
     * Orders by first name, ignoring case. A null contact or a null first name counts as empty and
     * so sorts first, e.g. "anna" before "Bob" before "carl".
     */
    public static final Comparator<Contact> FIRST_NAME_COMPARATOR = new Comparator<Contact>() {
        @Override
        public int compare(final Contact c1, final Contact c2) {
            return (c1 != null ? Utils.valueOrDefault(c1.getFirstName(), "") : "")
                    .compareToIgnoreCase(c2 != null ? Utils.valueOrDefault(c2.getFirstName(), "") : "");
        }
    };

    /**
     * Applies the same rules as the first-name comparator to last names.
     */
    public static final Comparator<Contact> LAST_NAME_COMPARATOR = new Comparator<Contact>() {
        @Override
        public int compare(final Contact c1, final Contact c2) {
            return (c1 != null ? Utils.valueOrDefault(c1.getLastName(), "") : "")
                    .compareToIgnoreCase(c2 != null ? Utils.valueOrDefault(c2.getLastName(), "") : "");
        }
    };

    /**
     * Every field may be null; the no-arg constructor leaves all of them null.
     */
    private String title = null;
    private String firstName = null;
    private String lastName = null;
    private String phone = null;
    private Address address = null;
    private String function = null;


    public Contact(final String title, final String firstName, final String lastName, final String phone, final Address address,
                   final String function) {
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.address = address;
        this.function = function;
    }

    public Contact() {
        this(null, null, null, null, null, null);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * Null parts become empty. A last name Smith alone gives " Smith" with a leading space, and no
     * names at all give a single space.
     */
    public String getFullName() {
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(final String function) {
        this.function = function;
    }

    @Override
    public boolean equals(final Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        } else if (o == null || getClass() != o.getClass()) {
            retVal = false;
        } else {
            final Contact contact = (Contact) o;
            // Fields are checked in turn, and each later check runs only while all earlier ones
            // matched. Null equals only null.
            retVal = address != null ? address.equals(contact.address) : contact.address == null;
            if (retVal) {
                retVal = firstName != null ? firstName.equals(contact.firstName) : contact.firstName == null;
                if (retVal) {
                    retVal = lastName != null ? lastName.equals(contact.lastName) : contact.lastName == null;
                    if (retVal) {
                        retVal = phone != null ? phone.equals(contact.phone) : contact.phone == null;
                        if (retVal) {
                            retVal = title != null ? title.equals(contact.title) : contact.title == null;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same five fields that equals compares, with 0 for null, so equal contacts
        // always hash alike; function is left out of both.
        result = title != null ? title.hashCode() : 0;
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "title='" + title + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phone='" + phone + '\'' +
                ", address=" + address + '}';
    }


    /**
     * Each option uses the same name for its comparator and its header factory, so headers line up
     * with the sort order.
     */
    public static enum Sort implements SortOption<Contact> {
        FIRST_NAME(R.string.sort_first_name, Contact.FIRST_NAME_COMPARATOR, new FirstNameHeaderFactory()),
        LAST_NAME(R.string.sort_last_name, Contact.LAST_NAME_COMPARATOR, new LastNameHeaderFactory());


        public final int i18nTitleResId;
        public final Comparator<Contact> comparator;
        public final HeaderFactory<Contact> headerFactory;


        Sort(final int i18nTitleResId, final Comparator<Contact> comparator, final HeaderFactory<Contact> headerFactory) {
            this.i18nTitleResId = i18nTitleResId;
            this.comparator = comparator;
            this.headerFactory = headerFactory;
        }

        /**
         * Returns null for a name that matches no constant, e.g. "TITLE", rather than throwing.
         */
        public static Sort tryValueOf(final String enumName) {
            Sort retVal;
            try {
                retVal = valueOf(enumName);
            } catch (final IllegalArgumentException e) {
                retVal = null;
            }
            return retVal;
        }

        @Override
        public int getI18nTitleResId() {
            return i18nTitleResId;
        }

        @Override
        public Comparator<Contact> getComparator() {
            return comparator;
        }

        @Override
        public HeaderFactory<Contact> getHeaderFactory() {
            return headerFactory;
        }
    }


    /**
     * needsHeader reports whether two contacts' first names differ, ignoring case: Anna and anna
     * need no header between them, but Anna and Bob do. A null contact or name counts as empty.
     */
    public static class FirstNameHeaderFactory implements HeaderFactory<Contact> {
        @Override
        public boolean needsHeader(final Contact c1, final Contact c2) {
            final String n1 = c1 != null ? Utils.valueOrDefault(c1.getFirstName(), "") : "";
            final String n2 = c2 != null ? Utils.valueOrDefault(c2.getFirstName(), "") : "";
            return !n1.equalsIgnoreCase(n2);
        }

        /**
         * The header text is the first name as stored, with its original case, or empty for a null
         * contact or name.
         */
        @Override
        public Header produce(final Context context, final Contact c) {
            return new Header(c != null ? Utils.valueOrDefault(c.getFirstName(), "") : "");
        }
    }

    /**
     * Last-name counterpart of the first-name factory, with the same null and case handling.
     */
    public static class LastNameHeaderFactory implements HeaderFactory<Contact> {
        @Override
        public boolean needsHeader(final Contact c1, final Contact c2) {
            final String n1 = c1 != null ? Utils.valueOrDefault(c1.getLastName(), "") : "";
            final String n2 = c2 != null ? Utils.valueOrDefault(c2.getLastName(), "") : "";
            return !n1.equalsIgnoreCase(n2);
        }

        @Override
        public Header produce(final Context context, final Contact c) {
            return new Header(c != null ? Utils.valueOrDefault(c.getLastName(), "") : "");
        }
    }

}
