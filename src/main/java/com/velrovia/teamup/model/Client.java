/*
 * Client record persisted in the clients table, adding phone, group link, birth date, profile url,
 * contacts and free-form extra info to the fields inherited from Person. Contacts and extraInfo
 * are each written as a serialized blob in a single column. Photo urls are built from an
 * ApiEndpoint plus the client uuid, and contentEquals compares the stored content fields. toDTO
 * hands the client to the connection layer, and the nested Sort enum bundles a comparator with a
 * header factory for list display.
 */
package com.velrovia.teamup.model;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.ClientDTO;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

@DatabaseTable(tableName = "clients")
public class Client extends Person implements Serializable {

    /**
     * Column names shared by the field annotations below; extending Person.Column keeps the
     * inherited column names reachable through this class.
     */
    public static class Column extends Person.Column {
        public static final String PHONE = "phone";
        public static final String CLIENT_GROUP_UUID = "client_group_uuid";
        public static final String CONTACTS = "contacts";
        public static final String BIRTH_DATE = "birth_date";
        public static final String CLIENT_PROFILE_URL = "client_profile_url";
        public static final String EXTRA_INFO = "extra_info";

    }


    @DatabaseField(columnName = Column.PHONE)
    private String phone = null;

    /**
     * Gson reads and writes this field under the JSON key clientGroupUuid.
     */
    @SerializedName("clientGroupUuid")
    @DatabaseField(columnName = Column.CLIENT_GROUP_UUID)
    private String clientGroupUuid = null;

    /**
     * DataType.SERIALIZABLE stores the whole set by Java serialization, so every element must be
     * serializable, which Contact is.
     */
    @DatabaseField(columnName = Column.CONTACTS, dataType = DataType.SERIALIZABLE)
    private HashSet<Contact> contacts = null;

    @DatabaseField(columnName = Column.BIRTH_DATE)
    private Long birthDate = null;

    @DatabaseField(columnName = Column.CLIENT_PROFILE_URL)
    private String clientProfileUrl = null;

    /**
     * Also stored by Java serialization, so every value put in the map must be serializable or
     * writing the row fails.
     */
    @DatabaseField(columnName = Column.EXTRA_INFO, dataType = DataType.SERIALIZABLE)
    private HashMap<String, Object> extraInfo = null;


    /**
     * Returns null without an endpoint. Otherwise it appends the client path and size: uuid c1 at
     * 64 by 48 gives the endpoint url followed by /client/c1/photo?width=64&height=48. A null uuid
     * is concatenated as the text null.
     */
    public static String getPhotoUrl(final ApiEndpoint apiEndpoint, final String clientUuid, final int width, final int height) {
        String retVal = null;
        if (apiEndpoint != null) {
            retVal = apiEndpoint.getUrl() + "/client/" + clientUuid + "/photo?width=" + width + "&height=" + height;
        }
        return retVal;
    }

    /**
     * No-arg constructor that ORMLite uses when it builds rows; all inherited fields start null.
     */
    public Client() {
        super(null, null, null, null, null);
    }

    public Client(final String clientUuid, final String firstName, final String lastName, final Address address,
                  final Long birthDate, final String clientGroupUuid, final String clientProfileUrl,
                  final HashSet<Contact> contacts, final String phone, final Position position,
                  final HashMap<String, Object> extraInfo) {
        super(clientUuid, firstName, lastName, position, address);
        this.birthDate = birthDate;
        this.clientGroupUuid = clientGroupUuid;
        this.clientProfileUrl = clientProfileUrl;
        this.contacts = contacts;
        this.phone = phone;
        this.extraInfo = extraInfo;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getClientGroupUuid() {
        return clientGroupUuid;
    }

    public void setClientGroupUuid(String clientGroupUuid) {
        this.clientGroupUuid = clientGroupUuid;
    }

    /**
     * Returns the stored set itself, so changes made through it change this client. Returns null
     * when no contacts were set.
     */
    public Collection<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(HashSet<Contact> contacts) {
        this.contacts = contacts;
    }

    public String getClientProfileUrl() {
        return clientProfileUrl;
    }

    public void setClientProfileUrl(String clientProfileUrl) {
        this.clientProfileUrl = clientProfileUrl;
    }

    public Long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Long birthDate) {
        this.birthDate = birthDate;
    }

    public HashMap<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(final HashMap<String, Object> extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Creates the map on first use, so callers need not check for null.
     */
    public void putExtraInfo(final String key, final Object value) {
        if (extraInfo == null) {
            extraInfo = new HashMap<String, Object>();
        }
        extraInfo.put(key, value);
    }

    /**
     * Returns null both when the map is absent and when the key is missing or maps to null.
     */
    public Object getExtraInfo(final String key) {
        Object retVal = null;
        if (extraInfo != null) {
            retVal = extraInfo.get(key);
        }
        return retVal;
    }

    /**
     * Class.cast returns null for a null value and throws ClassCastException when the stored value
     * is of another type.
     */
    public <T> T getExtraInfo(final String key, final Class<T> clazz) throws ClassCastException {
        return clazz.cast(getExtraInfo(key));
    }

    @Override
    public String getPhotoUrl(final ApiEndpoint apiEndpoint, final int width, final int height) {
        String retVal = null;
        if (apiEndpoint != null) {
            // Delegates to the static builder with this client's inherited uuid.
            retVal = getPhotoUrl(apiEndpoint, uuid, width, height);
        }
        return retVal;
    }

    @Override
    public boolean contentEquals(final Object o) {
        boolean retVal = false;
        if (o != null && o instanceof Client) {
            final Client c = (Client) o;

            // Compares the content fields with the null-safe static equals, so two null values
            // match. Contacts and extraInfo are compared through HashSet and HashMap equality.
            retVal = equals(this.firstName, c.firstName) &&
                    equals(this.lastName, c.lastName) &&
                    equals(this.address, c.address) &&
                    equals(this.birthDate, c.birthDate) &&
                    equals(this.clientProfileUrl, c.clientProfileUrl) &&
                    equals(this.phone, c.phone) &&
                    equals(this.contacts, c.contacts) &&
                    equals(this.extraInfo, c.extraInfo);
        }
        return retVal;
    }

    @Override
    public String toString() {
        return "Client{clientGroupUuid='" + clientGroupUuid + "'} " + super.toString();
    }

    @Override
    public String toDetailedString() {
        return "Client{" +
                "phone='" + phone + '\'' +
                ", clientGroupUuid='" + clientGroupUuid + '\'' +
                ", contacts=" + contacts +
                ", birthDate=" + birthDate +
                ", clientProfileUrl='" + clientProfileUrl + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                "} " + super.toDetailedString();
    }

    /**
     * Builds the transfer object from this client.
     */
    public ClientDTO toDTO() {
        return new ClientDTO(this);
    }


    /**
     * Each option pairs a title resource, a comparator and a header factory.
     */
    public static enum Sort implements SortOption<Client> {
        FIRST_NAME(R.string.sort_first_name, new FirstNameComparator<Client>(), new FirstNameHeaderFactory<Client>()),
        LAST_NAME(R.string.sort_last_name, new LastNameComparator<Client>(), new LastNameHeaderFactory<Client>());


        public final int i18nTitleResId;
        public final Comparator<Client> comparator;
        public final HeaderFactory<Client> headerFactory;


        Sort(final int i18nTitleResId, final Comparator<Client> comparator, final HeaderFactory<Client> headerFactory) {
            this.i18nTitleResId = i18nTitleResId;
            this.comparator = comparator;
            this.headerFactory = headerFactory;
        }

        /**
         * Looks up by constant name, so "LAST_NAME" gives LAST_NAME. Any name that matches no
         * constant gives null instead of an exception.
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
        public Comparator<Client> getComparator() {
            return comparator;
        }

        @Override
        public HeaderFactory<Client> getHeaderFactory() {
            return headerFactory;
        }
    }

}
