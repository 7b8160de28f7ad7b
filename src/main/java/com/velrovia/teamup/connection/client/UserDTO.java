package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data Transfer Object used for communicating with the api.
 */
public class UserDTO implements ModelDTO<User> {

    private String uuid;
    private String passwordHash;
    private String firstName;
    private String lastName;
    private String phone;
    private Set<SenseStateDTO> states;

    /**
     * Identifiers of the teams this user is part of
     */
    private Set<String> teamUuids;

    /**
     * Role of this user
     */
    private String role;

    /**
     * Birthdate of user
     */
    private long birthDate;

    /**
     * Address of user
     */
    private Address address;

    /**
     * GCM key of user
     */
    private String gcmkey;

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     */
    public UserDTO(User user) {
        if (null == user) {
            return;
        }

        this.uuid = user.getUuid();
        this.passwordHash = user.getPasswordHash();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.phone = user.getPhone();
        this.setStates(user.getStates());
        this.role = user.getRole();
        this.address = user.getAddress();
        this.gcmkey = user.getGcmKey();
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The userUuid
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The firstName
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The lastName
     */
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The phone
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * GCM key of this user
     * @return GCM key
     */
    public String getGcmkey() {
        return gcmkey;
    }

    /**
     * GCM key of this user
     */
    public void setGcmkey(String gcmkey) {
        this.gcmkey = gcmkey;
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The states
     */
    public Set<SenseStateDTO> getDtoStates() {
        return states;
    }

    public Set<SenseState> getStates() {
        if (null == states) {
            return null;
        }

        HashSet<SenseState> senseStates = new HashSet<>();
        for (SenseStateDTO senseStateDTO : states) {
            senseStates.add(senseStateDTO.toModel());
        }

        return senseStates;
    }

    public SenseState getState(SenseState.Type stateType) {
        if (null != states) {
            for (SenseStateDTO senseStateDTO : states) {
                SenseState senseStateModel = senseStateDTO.toModel();
                if (stateType.equals(senseStateModel.getType())) return senseStateModel;
            }
        }
        return null;
    }

    public void setStates(Map<SenseState.Type, SenseState> states) {
        if (Utils.isEmpty(states)) {
            this.states = null;
            return;
        }

        this.states = new HashSet<>(states.size());
        for (SenseState s : states.values()) {
            this.states.add(new SenseStateDTO(s));
        }
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The teamUuid
     */
    public Set<String> getTeamUuids() {
        return teamUuids;
    }

    public String getFirstTeamUuid() {
        if (null == teamUuids || teamUuids.size() <= 0) {
            return null;
        }

        return teamUuids.iterator().next();
    }

    public void setTeamUuids(Set<String> teamUuids) {
        this.teamUuids = teamUuids;
    }

    public void setTeams(Set<Team> teams) {
        if (null == teams) {
            this.teamUuids = null;
            return;
        }

        if (teams.size() == 0) {
            this.teamUuids = new HashSet<>(0);
            return;
        }

        this.teamUuids = new HashSet<>(teams.size());

        for (Team team : teams) {
            this.teamUuids.add(team.getUuid());
        }
    }

    /**
     * Set a single team for this user
     */
    public void setTeams(Team team) {
        if (null == team) {
            this.teamUuids = null;
            return;
        }

        this.teamUuids = new HashSet<>(1);
        this.teamUuids.add(team.getUuid());
    }

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @return The role
     */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Birthdate of this user
     * @return birthdate
     */
    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Get the address of this user. May be null
     * @return address of this user
     */
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public boolean isValid() {
        boolean isValid = !TextUtils.isEmpty(uuid) &&
                !TextUtils.isEmpty(firstName) &&
                !TextUtils.isEmpty(lastName) &&
                !TextUtils.isEmpty(passwordHash) &&
                !TextUtils.isEmpty(role) &&
                !TextUtils.isEmpty(phone) &&
                null != teamUuids && teamUuids.size() != 0;

        if (!isValid) {
            L.w("User is not valid! False indicates a problem: uuid={0}, firstName={1}, lastName={2}, passwordHash={3}, role={4}, phone={5}, teamUuids={6}",
                    !TextUtils.isEmpty(uuid),
                    !TextUtils.isEmpty(firstName),
                    !TextUtils.isEmpty(lastName),
                    !TextUtils.isEmpty(passwordHash),
                    !TextUtils.isEmpty(role),
                    !TextUtils.isEmpty(phone),
                    null != teamUuids && teamUuids.size() != 0
                    );
            L.w("User: {0}", this);
        }
        return isValid;
    }

    @Override
    public User toModel() {
        User user = new User();
        user.setUuid(this.uuid);
        user.setPasswordHash(this.passwordHash);
        user.setFirstName(this.firstName);
        user.setLastName(this.lastName);
        user.setPhone(this.phone);
        user.updateStates(null == states ? null : Utils.toArray(getStates(), SenseState.class));
        user.setRole(this.role);
        user.setAddress(address);
        user.setGcmKey(gcmkey);
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserDTO that = (UserDTO) o;

        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The password hash is masked, as this text ends up in the log
        return "UserDTO{" +
                "uuid='" + uuid + '\'' +
                ", passwordHash='" + (passwordHash == null ? null : "***") + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phone='" + phone + '\'' +
                ", states=" + states +
                ", teamUuids=" + teamUuids +
                ", role='" + role + '\'' +
                ", birthDate=" + birthDate +
                ", address=" + address +
                ", gcmkey='" + gcmkey + '\'' +
                '}';
    }
}
