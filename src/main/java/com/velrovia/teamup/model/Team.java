/*
 * Team is a persisted team stored in the "teams" table, with a name and a phone number. Changing
 * its uuid posts a TeamUuidChangedEvent on the shared bus. applyUpdatesFromBackend folds a backend
 * team and its phone configuration into the stored fields and reports whether anything changed.
 * The single sort option orders teams by name, ignoring case, and never produces section headers.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.TeamUuidChangedEvent;
import com.velrovia.teamup.team.TeamWithPhoneConfig;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Represents a team in TeamUp.
 */
@DatabaseTable(tableName = "teams")
public class Team extends AbsSynchronizable implements Serializable {
	/**
	 * The only option is NAME, which has no title resource, so getI18nTitleResId returns 0.
	 */
	public enum Sort implements SortOption<Team> {
		NAME(
				new NameComparator(),
				new NameHeaderFactory<Team>());

		public final Comparator<Team> comparator;
		public final HeaderFactory<Team> headerFactory;

		private Sort(Comparator<Team> comparator, HeaderFactory<Team> headerFactory) {
			this.comparator = comparator;
			this.headerFactory = headerFactory;
		}

		@Override
		public Comparator<Team> getComparator() {
			return comparator;
		}

		@Override
		public HeaderFactory<Team> getHeaderFactory() {
			return headerFactory;
		}

		@Override
		public int getI18nTitleResId() {
			return 0;
		}
	}

	/**
	 * Column names for persistence
	 */
	public static class Column extends ISynchronizable.Column {
		public static final String NAME = "name";
		public static final String PHONE = "phone";
	}

	@DatabaseField(columnName = Column.NAME)
	private String name = null;
	@DatabaseField(columnName = Column.PHONE)
	private String phone = null;

	public Team() {
	}

    public Team(String uuid, String name) {
        super(uuid);
        this.name = name;
    }

    public Team(String uuid, String name, String phone) {
		super(uuid);
		this.name = name;
		this.phone = phone;
	}

    /**
     * The old uuid is read before the superclass overwrites it, so the two values can be compared.
     * The event is posted only on a real change. For example, "a" to "a" posts nothing, while "a"
     * to "b" posts an event carrying "a" and "b".
     */
    @Override
    public void setUuid(String uuid) {
        String oldUuid = getUuid();
        super.setUuid(uuid);

        if (!equals(uuid, oldUuid)) {
            L.v("Uuid changed! old: {0}, new: {1}. Team: {2}", oldUuid, uuid, this);
            BusProvider.getBus().post(new TeamUuidChangedEvent(oldUuid, uuid));
        }
    }

    /**
     * Get the name of the team
     *
     * @return String name of the team
     */
	public String getName() {
		return this.name;
	}

    /**
     * Set the name of the team
     *
     * @param name Name of the team
     */
	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public boolean contentEquals(Object comparable) {
		// Only name and phone are compared. The uuid and the inherited fields play no part.
		boolean equals = false;

		if (comparable != null && comparable instanceof Team) {
			Team other = (Team) comparable;

			equals = equals(this.name, other.name)
				&& equals(this.phone, other.phone);
		}

		return equals;
	}

	/**
	 * A null dto throws NullPointerException at once, and dto.getTeam() is used without a null
	 * check. The method returns true if the name, the phone or both were replaced.
	 */
	public boolean applyUpdatesFromBackend(TeamWithPhoneConfig dto) {
		if (dto == null) throw new NullPointerException("Parameter dto should not be null");
		boolean updated = false;

		TeamDTO teamDTO = dto.getTeam();
		TeamTelephoneClient.TeamPhoneResponse phoneConfig = dto.getTeamTelephoneConfig();

		if (!equals(name, teamDTO.getName())) {
			name = teamDTO.getName();
			updated = true;
		}

		// A missing phone configuration and an empty phone number both become null. This way ""
		// never counts as a change against a stored null. For example, a stored "123" against a
		// configured "" becomes null and returns true.
		String phoneNumber = (phoneConfig != null) ? phoneConfig.phoneNumber : null;
		if (phoneNumber != null && phoneNumber.isEmpty()) phoneNumber = null;

		if (!equals(phone, phoneNumber)) {
			phone = phoneNumber;
			updated = true;
		}

		return updated;
	}

	@Override
	public String toString() {
		return "Team{" +
				"name='" + name + '\'' +
				", phone='" + phone + '\'' +
				'}' +
				" " + super.toString();
	}

	public static class NameComparator implements Comparator<Team> {
		@Override
		public int compare(Team team1, Team team2) {
			// Null teams and null names sort as "", and the comparison ignores case. For example,
			// "alpha" comes before "Beta".
			String name1 = (team1 != null ? Utils.valueOrDefault(team1.getName(), "") : "");
			String name2 = (team2 != null ? Utils.valueOrDefault(team2.getName(), "") : "");

			return name1.compareToIgnoreCase(name2);
		}
	}

	/**
	 * needsHeader always returns false, so a team list sorted by name gets no section headers.
	 * produce still returns a header with empty text if called.
	 */
	public static class NameHeaderFactory<Team> implements HeaderFactory<Team> {
		@Override
		public boolean needsHeader(Team team, Team team2) {
			return false;
		}

		@Override
		public Header produce(Context context, Team team) {
			return new Header("");
		}
	}
}
