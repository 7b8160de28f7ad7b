package com.velrovia.teamup.util;

import com.velrovia.teamup.model.Setting;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles any ACL checking and loads the information from the settings stored
 * in the local database.
 */
public class ACL {

    /**
     * Access Control key for 'teams'. Stored in the settings of the database under the key
     * acl_teams.
     */
    public static final String TEAMS = "teams";

    /**
     * Access Control key for 'clients'. Stored in the settings of the
     * database under the key {@literal acl_clients}.
     */
    public static final String CLIENTS = "clients";

    /**
     * Access Control key for 'client reports'. Stored in the settings of the
     * database under the key {@literal acl_clientReports}.
     */
    public static final String CLIENT_REPORTS = "clientReports";

    /**
     * Access Control key for 'tasks'. Stored in the settings of the
     * database under the key {@literal acl_tasks}.
     */
    public static final String TASKS = "tasks";

    /**
     * Access Control key for 'team telephone basic'. Stored in the settings of the
     * database under the key {@literal acl_teamTelephoneBasic}.
     */
    public static final String TEAM_TELEPHONE_BASIC = "teamTelephoneBasic";

    /**
     * Access Control key for 'team telephone advanced'. Stored in the settings of the
     * database under the key {@literal acl_teamTelephoneAdvanced}.
     */
    public static final String TEAM_TELEPHONE_ADVANCED = "teamTelephoneAdvanced";

    /**
     * Access Control key for 'chat'. Stored in the settings of the
     * database under the key {@literal acl_chat}.
     */
    public static final String CHAT = "chat";

    /**
     * Access Control key for 'video chat'. Stored in the settings of the
     * database under the key {@literal acl_videoChat}.
     */
    public static final String VIDEO_CHAT = "videoChat";

    /**
     * storeInDatabase only stores keys in this set. A new key must also get an entry in
     * aclToSettingKeyMap, or its setting key would be null.
     */
    private static Set<String> aclKeys = new HashSet<>(Arrays.asList(TEAMS, CLIENTS, CLIENT_REPORTS, TASKS, TEAM_TELEPHONE_BASIC, TEAM_TELEPHONE_ADVANCED, CHAT, VIDEO_CHAT));

    /**
     * Each flag stays false when the settings list passed to the constructor has no entry for it.
     */
    private boolean teamsEnabled = false;

    private boolean clientsEnabled = false;
    private boolean clientReportsEnabled = false;
    private boolean tasksEnabled = false;

    private boolean teamTelephoneBasicEnabled = false;
    private boolean teamTelephoneAdvancedEnabled = false;

    private boolean chatEnabled = false;
    private boolean videoChatEnabled = false;

    /**
     * The values here must match the case labels in the settings constructor, or stored settings
     * would never be read back.
     */
    private static Map<String, String> aclToSettingKeyMap = new HashMap<>();

    static {
        aclToSettingKeyMap.put(TEAMS, "acl_teams");
        aclToSettingKeyMap.put(CLIENTS, "acl_clients");
        aclToSettingKeyMap.put(CLIENT_REPORTS, "acl_clientReports");
        aclToSettingKeyMap.put(TASKS, "acl_tasks");
        aclToSettingKeyMap.put(TEAM_TELEPHONE_BASIC, "acl_teamTelephoneBasic");
        aclToSettingKeyMap.put(TEAM_TELEPHONE_ADVANCED, "acl_teamTelephoneAdvanced");
        aclToSettingKeyMap.put(CHAT, "acl_chat");
        aclToSettingKeyMap.put(VIDEO_CHAT, "acl_videoChat");

    }

    /**
     * Default ACL with only teams enabled. The settings constructor instead leaves teams false
     * when acl_teams is absent.
     */
    public ACL() {
        teamsEnabled = true;
        clientsEnabled = false;
        clientReportsEnabled = false;
        tasksEnabled = false;
        teamTelephoneBasicEnabled = false;
        teamTelephoneAdvancedEnabled = false;
        chatEnabled = false;
        videoChatEnabled = false;
    }

    /**
     * A null list returns at once, so every flag stays false, teams included. Keys not listed
     * below are ignored. If a key appears twice, the later setting wins.
     */
    public ACL(List<Setting> settings) {

        if (settings == null) {
            return;
        }

        for (Setting setting : settings) {
            switch (setting.getKey()) {
                case "acl_teams":
                    teamsEnabled = setting.asBoolean();
                    break;
                case "acl_clients":
                    clientsEnabled = setting.asBoolean();
                    break;
                case "acl_clientReports":
                    clientReportsEnabled = setting.asBoolean();
                    break;
                case "acl_tasks":
                    tasksEnabled = setting.asBoolean();
                    break;
                case "acl_teamTelephoneBasic":
                    teamTelephoneBasicEnabled = setting.asBoolean();
                    break;
                case "acl_teamTelephoneAdvanced":
                    teamTelephoneAdvancedEnabled = setting.asBoolean();
                    break;
                case "acl_chat":
                    chatEnabled = setting.asBoolean();
                    break;
                case "acl_videoChat":
                    videoChatEnabled = setting.asBoolean();
                    break;
            }
        }
    }

    public boolean teams() {
        return teamsEnabled;
    }

    public boolean clients() {
        return clientsEnabled;
    }

    public boolean clientReports() {
        return clientReportsEnabled;
    }

    public boolean tasks() {
        return tasksEnabled;
    }

    public boolean teamTelephoneBasic() {
        return teamTelephoneBasicEnabled;
    }

    public boolean teamTelephoneAdvanced() {
        return teamTelephoneAdvancedEnabled;
    }

    public boolean chat() {
        return chatEnabled;
    }

    public boolean videoChat() {
        return videoChatEnabled;
    }

    @Override
    public String toString() {
        return "ACL{" +
                "teams=" + teamsEnabled +
                ", clients=" + clientsEnabled +
                ", clientReports=" + clientReportsEnabled +
                ", tasks=" + tasksEnabled +
                ", teamTelephoneBasic=" + teamTelephoneBasicEnabled +
                ", teamTelephoneAdvanced=" + teamTelephoneAdvancedEnabled +
                ", chat=" + chatEnabled +
                ", videoChat=" + videoChatEnabled +
                '}';
    }

    /**
     * Converts the given key to its respective key in the {@link Setting} table.
     *
     * @see #aclToSettingKeyMap
     */
    static String aclKeyToSettingKey(String key) {
        // Returns null for a key that has no mapping.
        return aclToSettingKeyMap.get(key);
    }

    /**
     * Iterates through the given ACL enabled/disabled set and tries to store
     * each one as a setting in the database. All of the given key-value pairs
     * will be stored with the prefix <b>acl_</b>. That is, the setting key
     * will become <b>acl_[KEY]</b> and the value of this key will be
     * { [VALUE] } (any Object will be converted to String using
     * {@link String#valueOf(Object)}). It will not override existing values
     * in the database!
     */
    public static void storeInDatabase(Dao<Setting, String> settingDao, Map<String, Object> map) {
        // A null or empty map returns before the DAO check, so a null DAO only throws when there
        // is something to store.
        if (map == null || map.isEmpty()) {
            return;
        }

        if (settingDao == null) {
            throw new IllegalArgumentException("Parameter 'settingDao' should be not null");
        }

        L.v("ACL keys: {0}", Arrays.deepToString(aclKeys.toArray()));

        // Go through every key to see if we support it
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            final String aclKey = entry.getKey();
            L.v("Checking for ACL key {0}", aclKey);
            // Keys outside aclKeys are logged and skipped, never stored.
            if (aclKeys.contains(entry.getKey())) {
                try {
                    final String settingKey = aclKeyToSettingKey(aclKey);
                    L.v("Storing acl with key {0} in database as key {1}", aclKey, settingKey);
                    // The value is stored through String.valueOf, so a null value is stored as
                    // "null".
                    settingDao.createIfNotExists(new Setting(settingKey, String.valueOf(entry.getValue())));
                } catch (SQLException e) {
                    // A failed insert is logged and the loop goes on with the remaining keys.
                    L.e(e, "Could not insert ACL setting (key: {0}) into database", entry.getKey());
                }
            } else {
                L.i("Encountered an unknown ACL key: {0}", aclKey);
            }
        }
    }
}
