package com.velrovia.teamup.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This object holds a key/value setting.
 */

@DatabaseTable(tableName = "settings")
public class Setting {

	public static final String USER_UUID = "user_uuid";
	public static final String SESSION_ID = "session_id";
	public static final String PASSWORD_HASH = "password_hash";

	public static final String ACL_CHAT = "acl_chat";
	public static final String ACL_TASKS = "acl_tasks";
	/**
	 * Every ACL key starts with this prefix, including ACL_CHAT and ACL_TASKS, which are written
	 * out in full.
	 */
	public static final String ACL_KEY_PREFIX = "acl_";
	
	// Team products
	public static final String ACL_TEAMS = ACL_KEY_PREFIX + "teams";
	public static final String ACL_CLIENTS = ACL_KEY_PREFIX + "clients";
	public static final String ACL_VIDEO_CHAT = ACL_KEY_PREFIX + "videoChat";
	
	public static final String ACL_TEAM_TELEPHONE_ADVANCED = ACL_KEY_PREFIX + "teamTelephoneAdvanced";
	public static final String ACL_TEAM_TELEPHONE = ACL_KEY_PREFIX + "teamTelephoneBasic";

	public static final String ACL_CLIENT_REPORTS = ACL_KEY_PREFIX + "clientReports";

	public static final String CURRENT_API_ENDPOINT = "currentApiEndpoint";
	public static final String LAST_RETRIEVED_API_ENDPOINTS = "lastRetrievedApiEndpoints";

	public static class Column {
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}

	/**
	 * The key is the table's id column, so each key holds at most one row. equals and hashCode
	 * likewise use the key alone.
	 */
	@DatabaseField(columnName = Column.KEY, id = true)
	private String key;

	@DatabaseField(columnName = Column.VALUE)
	private String value;


	public Setting() {
		
	}

	public Setting(final String key, final String value) {
		this.key = key;
		this.value = value;
	}


	/**
	 * Get the value as a {@link Boolean}.
	 * @return The {@link Boolean} value as a {@link Boolean}.
	 * @throws java.lang.RuntimeException if the value is not a valid {link Boolean}.
	 */
	public Boolean asBoolean() {

		// Only "true" or "false", in any case, are accepted. A null value throws
		// NullPointerException here.
		if (getValue().equalsIgnoreCase(String.valueOf(Boolean.TRUE))) {
			return true;
		} else if (getValue().equalsIgnoreCase(String.valueOf(Boolean.FALSE))) {
			return false;
		} else {
			// trow an exception if not exactly true or false
			throw new RuntimeException(getValue() + " is not a valid Boolean");
		}

	}
	
	/**
	 * Same rule as asBoolean(), but an unrecognised string gives valueIfNotValid. A null value
	 * still throws NullPointerException.
	 */
	public Boolean asBoolean(final Boolean valueIfNotValid) {
		if (getValue().equalsIgnoreCase(String.valueOf(Boolean.TRUE))) {
			return true;
		} else if (getValue().equalsIgnoreCase(String.valueOf(Boolean.FALSE))) {
			return false;
		} else {
			return valueIfNotValid;
		}
		
	}

	/**
	 * Get the value as a Long.
	 * @return The value as a long.
	 * @throws java.lang.RuntimeException if the value is not a valid number
	 */
	public Long asLong() {
		try {
			// Any parse failure, including a null value, is rethrown as RuntimeException with the
			// value in its message.
			return Long.parseLong(getValue());
		} catch (Exception e) {
			throw new RuntimeException(getValue() + " is not a valid Long");
		}
	}
		
	
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * A null Boolean is stored as the string "null", which asBoolean() then rejects.
	 */
	public void setValue(Boolean value) {
		setValue(String.valueOf(value));
	}
	
	public void setValue(Long value) {
		setValue(String.valueOf(value));
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final Setting setting = (Setting) o;

		if (key != null ? !key.equals(setting.key) : setting.key != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public String toString() {
		return String.format("{key=%s, value=%s}", key, value);
	}

}
