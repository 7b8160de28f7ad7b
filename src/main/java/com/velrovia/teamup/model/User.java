/*
 * Models a team member persisted in the ORMLite "users" table, with the inherited uuid also
 * serving as the user name. Per-type sense states and per-team reachabilities are each stored as
 * one serialized map column. Two update paths exist: merge overlays only the non-null fields of
 * another User, while applyUpdatesFromBackend overwrites fields from a UserDTO and reports whether
 * anything changed. The shift and task methods call initMissingStates before looking up and
 * changing the availability and location states.
 */
package com.velrovia.teamup.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.UserDTO;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DatabaseTable(tableName = "users")
public class User extends Person implements Serializable
{
	public static String getPhotoUrl(ApiEndpoint api,
									 User user,
									 int width,
									 int height)
	{
		if (api == null)
		{
			return null;
		}

		return getPhotoUrl(api, user.getUuid(), width, height);
	}

	/**
	 * Builds the URL by plain concatenation, without encoding the uuid; for example, width 100 and
	 * height 80 give "<api url>/team/member/<uuid>/photo?width=100&height=80". It returns null
	 * only when api is null.
	 */
	public static String getPhotoUrl(ApiEndpoint api,
									 String uuid,
									 int width,
									 int height)
	{
		if (api == null)
		{
			return null;
		}

		return api.getUrl()
				+ "/team/member/" + uuid
				+ "/photo?width=" + width + "&height=" + height;
	}


	/**
	 * Adds this table's column names to Person's; the DatabaseField annotations below refer to
	 * them, so renaming one changes the stored schema.
	 */
	public static class Column extends Person.Column
	{
		public static final String PASSWORD_HASH = "password_hash";
		public static final String ROLE = "role";
		public static final String PHONE = "phone";
		public static final String STATES = "states";
		public static final String GCMKEY = "gcm_key";
		public static final String REACHABILITIES = "reachabilities";
	}

	@DatabaseField(columnName = Column.PASSWORD_HASH)
	private String passwordHash = null;
	@DatabaseField(columnName = Column.ROLE)
	private String role = null;
	@DatabaseField(columnName = Column.PHONE)
	private String phone = null;
	/**
	 * The whole map is written as one serialized value, so ORMLite cannot query on individual
	 * states.
	 */
	@DatabaseField(columnName = Column.STATES, dataType = DataType.SERIALIZABLE)
	private HashMap<SenseState.Type, SenseState> states;
	@DatabaseField(columnName = Column.GCMKEY)
	private String gcmKey;
	@DatabaseField(columnName = Column.REACHABILITIES, dataType = DataType.SERIALIZABLE)
	private HashMap<String, Reachability> reachabilities;

	/**
	 * Copies only the fields that are set on another: names must be non-empty, while the other
	 * fields need only be non-null, so an empty phone or role does overwrite. States are merged
	 * per type, so types missing from another are kept. Reachabilities are not merged.
	 */
	public void merge(User another) {
		if (another.getUuid() != null) {
			setUuid(another.getUuid());
		}
		if (!TextUtils.isEmpty(another.getFirstName())) {
			setFirstName(another.getFirstName());
		}
		if (!TextUtils.isEmpty(another.getLastName())) {
			setLastName(another.getLastName());
		}
		if (another.getPasswordHash() != null) {
			setPasswordHash(another.getPasswordHash());
		}
		if (another.getPhone() != null) {
			setPhone(another.getPhone());
		}
		if (another.getRole() != null) {
			setRole(another.getRole());
		}
		if (another.getStates() != null) {
			if (this.states != null) {
				// getStates returns a copy, and its values are turned into an array to feed the
				// varargs updateStates.
				this.updateStates(Utils.toArray(another.getStates().values(), SenseState.class));
			} else {
				setStates(another.getStates());
			}
		}
		if (another.getAddress() != null) {
			setAddress(another.getAddress());
		}
		if (another.getPosition() != null) {
			setPosition(another.getPosition());
		}
		if (another.getGcmKey() != null) {
			setGcmKey(another.getGcmKey());
		}
	}

	public static enum Sort implements SortOption<User>
	{
		FIRST_NAME(R.string.sort_first_name, new FirstNameComparator<>(), new FirstNameHeaderFactory<>()),
		LAST_NAME(R.string.sort_last_name, new LastNameComparator<>(), new LastNameHeaderFactory<>());

		public final int i18nTitleResId;
		public final Comparator<User> comparator;
		public final HeaderFactory<User> headerFactory;

		Sort(int i18nTitleResId,
			 Comparator<User> comparator,
			 HeaderFactory<User> headerFactory)
		{
			this.i18nTitleResId = i18nTitleResId;
			this.comparator = comparator;
			this.headerFactory = headerFactory;
		}

		/**
		 * Returns null instead of throwing when the name matches no constant, so a stored or stale
		 * sort name can be checked against null.
		 */
		public static Sort tryValueOf(String name)
		{
			try
			{
				return Sort.valueOf(name);
			}
			catch (IllegalArgumentException e)
			{

				return null;
			}
		}

		@Override
		public int getI18nTitleResId()
		{
			return i18nTitleResId;
		}

		@Override
		public Comparator<User> getComparator()
		{
			return comparator;
		}

		@Override
		public HeaderFactory<User> getHeaderFactory()
		{
			return headerFactory;
		}
	}

	public User()
	{
		super(null, null, null, null, null);
	}

	public User(String userName)
	{
		super(userName, null, null, null, null);
	}

	/**
	 * Only reachabilities is copied into a new map; the states map is kept as the caller's own
	 * reference.
	 */
	public User(String userName,
				String passwordHash,
				String firstName,
				String lastName,
				String role,
				String phone,
				HashMap<SenseState.Type, SenseState> states,
				String gcmKey,
				Map<String, Reachability> reachabilities)
	{
		super(userName, firstName, lastName, null, null);
		this.passwordHash = passwordHash;
		this.phone = phone;
		this.role = role;
		this.states = states;
		this.gcmKey = gcmKey;
		// A null map stays null rather than becoming empty.
		this.reachabilities = (reachabilities != null ? new HashMap<>(reachabilities) : null);
	}

	/**
	 * Writes the uuid field directly, the same field that getUserName and setUserName use.
	 */
	@Override
	public void setUuid(String userName)
	{
		this.uuid = userName;
	}

	@Deprecated
	public String getUserName()
	{
		return uuid;
	}

	public void setUserName(String userName)
	{
		this.uuid = userName;
	}

	public String getPasswordHash()
	{
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash)
	{
		this.passwordHash = passwordHash;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getGcmKey()
	{
		return gcmKey;
	}

	public void setGcmKey(String gcmKey)
	{
		this.gcmKey = gcmKey;
	}

	/**
	 * Shallow copy: changes to the returned map do not reach this user, but the SenseState objects
	 * inside are shared.
	 */
	public HashMap<SenseState.Type, SenseState> getStates()
	{
		return (this.states != null ? new HashMap<>(this.states) : null);
	}

	public void setStates(HashMap<SenseState.Type, SenseState> states)
	{
		this.states = states;
	}

	/**
	 * Puts each state under its type, replacing any existing entry. If two arguments share a type,
	 * the later one wins.
	 */
	public void updateStates(SenseState... newStates)
	{
		if (newStates == null)
		{
			return;
		}

		if (this.states == null)
		{
			this.states = new HashMap<>();
		}

		for (SenseState newState : newStates)
		{
			this.states.put(newState.getType(), newState);
		}
	}

	/**
	 * Fills every SenseState.Type that has no entry with SenseState.getDefault(type); existing
	 * entries are left untouched.
	 */
	public void initMissingStates()
	{
		if (this.states == null)
		{
			states = new HashMap<>();
		}

		for (SenseState.Type type : SenseState.Type.values())
		{
			if (!this.states.containsKey(type))
			{
				this.states.put(type, SenseState.getDefault(type));
			}
		}
	}

	public SenseState getSenseState(SenseState.Type stateType)
	{
		return (this.states == null ? null : states.get(stateType));
	}

	/**
	 * Returns UNKNOWN when no availability state is stored; otherwise the stored value is mapped
	 * through Availability.tryValueOf.
	 */
	public Availability getAvailability()
	{
		SenseState availabilityState = getSenseState(SenseState.Type.AVAILABILITY);

		if (availabilityState == null)
		{
			return Availability.UNKNOWN;
		}

		return Availability.tryValueOf(availabilityState.getValue());
	}

	/**
	 * Returns UNKNOWN for a null or empty team id, a missing or empty map, or a team with no
	 * entry.
	 */
	@NonNull
	public Reachability getReachabilityForTeam(String teamId)
	{
		if (teamId == null || teamId.isEmpty() || this.reachabilities == null || this.reachabilities.isEmpty())
		{
			return Reachability.UNKNOWN;
		}

		Reachability reachability = reachabilities.get(teamId);

		if (reachability == null)
		{
			reachability = Reachability.UNKNOWN;
		}

		return reachability;
	}

	/**
	 * A null teamId is ignored, and a null reachability removes the team's entry. The map is
	 * created first, even when only removing.
	 */
	public void setReachabilityForTeam(String teamId, Reachability reachability)
	{
		if (teamId == null)
		{
			return;
		}

		if (this.reachabilities == null)
		{
			this.reachabilities = new HashMap<>();
		}

		if (reachability != null)
		{
			this.reachabilities.put(teamId, reachability);
		}
		else
		{
			this.reachabilities.remove(teamId);
		}
	}

	public void removeReachabilityForTeam(String teamId)
	{
		setReachabilityForTeam(teamId, null);
	}

	/**
	 * Unlike getStates, this returns the live map, so a caller's edits change this user.
	 */
	public HashMap<String, Reachability> getReachabilities()
	{
		return reachabilities;
	}

	public void setReachabilities(HashMap<String, Reachability> reachabilities)
	{
		this.reachabilities = reachabilities;
	}

	@Override
	public String getPhotoUrl(ApiEndpoint api, int width, int height)
	{
		if (api == null)
		{
			return null;
		}

		return getPhotoUrl(api,
				uuid,
				width, height);
	}

	/**
	 * Requires isValidPerson plus non-empty passwordHash, role and phone. On failure it logs each
	 * check's result so the failing field can be seen.
	 */
	public boolean isValidUser()
	{
		boolean result = (isValidPerson() &&
				!TextUtils.isEmpty(passwordHash) &&
				!TextUtils.isEmpty(role) &&
				!TextUtils.isEmpty(phone));

		if (!result)
		{
			L.w("User is not valid! False indicates a problem: isValidPerson={0} passwordHash={1}, role={2}, phone={3}", isValidPerson(), !TextUtils.isEmpty(passwordHash), !TextUtils.isEmpty(role), !TextUtils.isEmpty(phone));
			L.w("User: {0}", this);
		}

		return result;
	}

	/**
	 * Unlike merge, the DTO's values replace the local ones even when they are null. passwordHash,
	 * uuid and reachabilities are never touched. It returns true if at least one field differed,
	 * and it logs the names of the changed fields.
	 */
	public boolean applyUpdatesFromBackend(UserDTO updatedUser)
	{
		boolean changed = false;
		List<String> changedFields = new ArrayList<>();

		if (!equals(firstName, updatedUser.getFirstName()))
		{
			firstName = updatedUser.getFirstName();
			changed = true;
			changedFields.add("firstName");
		}

		if (!equals(lastName, updatedUser.getLastName()))
		{
			lastName = updatedUser.getLastName();
			changed = true;
			changedFields.add("lastName");
		}

		if (!equals(role, updatedUser.getRole()))
		{
			role = updatedUser.getRole();
			changed = true;
			changedFields.add("role");
		}

		if (!equals(phone, updatedUser.getPhone()))
		{
			phone = updatedUser.getPhone();
			changed = true;
			changedFields.add("phone");
		}

		Set<SenseState> newStates = updatedUser.getStates();
		HashMap<SenseState.Type, SenseState> newStatesMap = null;

		// The DTO's set becomes a map keyed by type; if two states share a type, the one iterated
		// last is kept.
		if (newStates != null)
		{
			newStatesMap = new HashMap<>(newStates.size());

			for (SenseState newState : newStates)
			{
				newStatesMap.put(newState.getType(), newState);
			}
		}

		// A null DTO set leaves newStatesMap null, so existing local states are cleared.
		if (!statesContentEqual(states, newStatesMap))
		{
			changedFields.add("states");
			this.states = newStatesMap;
			changed = true;
		}

		if (!equals(gcmKey, updatedUser.getGcmkey()))
		{
			changedFields.add("gcmkey");
			gcmKey = updatedUser.getGcmkey();
			changed = true;
		}

		L.v("uuid = {0}, fields changed: {1}", uuid, changedFields);

		return changed;
	}

	/**
	 * Compares names, passwordHash, role, phone and states. uuid, gcmKey and reachabilities are
	 * not compared.
	 */
	@Override
	public boolean contentEquals(Object model)
	{
		boolean result = false;

		if (model != null && model instanceof User)
		{
			User other = (User) model;

			result = (equals(firstName, other.firstName) &&
					equals(lastName, other.lastName) &&
					equals(passwordHash, other.passwordHash) &&
					equals(role, other.role) &&
					equals(phone, other.phone) &&
					statesContentEqual(states, other.states));
		}

		return result;
	}

	/**
	 * Both maps null counts as equal, and only one null counts as different. Different sizes are
	 * unequal. Otherwise each SenseState.Type is looked up in both maps; for example, if a has a
	 * LOCATION entry and b does not, the LOCATION check fails.
	 */
	protected static boolean statesContentEqual(Map<SenseState.Type, SenseState> a, Map<SenseState.Type, SenseState> b)
	{
		if (a == null && b == null)
		{
			return true;
		}
		else if (a == null || b == null)
		{
			return false;
		}
		else
		{
			if (a.size() != b.size())
			{
				return false;
			}
			else
			{
				for (SenseState.Type type : SenseState.Type.values())
				{
					SenseState stateA = a.get(type);
					SenseState stateB = b.get(type);

					L.v("Comparing states, a = {0}, b = {1}", stateA, stateB);

					// The same reference, including both null, counts as equal. A null stateA with
					// a non-null stateB is unequal; otherwise SenseState.contentEquals decides.
					if (stateA != stateB && (stateA == null || !stateA.contentEquals(stateB)))
					{
						return false;
					}
				}

				return true;
			}
		}
	}

	@Override
	public String toString()
	{
		return "User{" + "}" + super.toString();
	}

	@Override
	public String toDetailedString()
	{
		return "User{" +
				"passwordHash='" + passwordHash + '\'' +
				", role='" + role + '\'' +
				", phone='" + phone + '\'' +
				", states=" + states +
				", gcmKey='" + gcmKey + '\'' +
				'}' + " " + super.toDetailedString();
	}

	/**
	 * Reads the previously chosen sharing flags from preferences and applies them.
	 */
	public void startShift(PreferenceManager prefs)
	{
		startShift(prefs.wasAvailabilityStateShared(), prefs.wasLocationStateShared());
	}

	public void startShift(boolean isAvailabilityStateShared, boolean isLocationStateShared)
	{
		// Called first so an entry is put for every type before the lookups below dereference
		// them.
		initMissingStates();

		SenseState availabilityState = getSenseState(SenseState.Type.AVAILABILITY);

		// Starting a shift marks the user AVAILABLE and sets location sharing separately from
		// availability sharing.
		availabilityState.setValue(Availability.AVAILABLE.getValue());
		availabilityState.setShare(isAvailabilityStateShared);

		SenseState locationState = getSenseState(SenseState.Type.LOCATION);

		locationState.setShare(isLocationStateShared);
	}

	/**
	 * Sets availability to OFFLINE and turns off sharing for both availability and location.
	 */
	public void stopShift()
	{
		initMissingStates();

		SenseState availabilityState = getSenseState(SenseState.Type.AVAILABILITY);

		availabilityState.setValue(Availability.OFFLINE.getValue());
		availabilityState.setShare(false);

		SenseState locationState = getSenseState(SenseState.Type.LOCATION);

		locationState.setShare(false);
	}

	/**
	 * Only the availability value changes to WORKING; sharing flags keep their shift settings.
	 */
	public void startTask()
	{
		initMissingStates();

		SenseState availabilityState = getSenseState(SenseState.Type.AVAILABILITY);

		availabilityState.setValue(Availability.WORKING.getValue());
	}

	/**
	 * Returns availability to AVAILABLE without changing sharing.
	 */
	public void stopTask()
	{
		initMissingStates();

		SenseState availabilityState = getSenseState(SenseState.Type.AVAILABILITY);

		availabilityState.setValue(Availability.AVAILABLE.getValue());
	}

	/**
	 * Ends the shift before clearing gcmKey, so the local state shows OFFLINE with nothing shared.
	 */
	public void logout()
	{
		this.stopShift();
		this.setGcmKey(null);
	}
}
