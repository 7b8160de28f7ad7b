package com.velrovia.teamup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velrovia.teamup.model.AlarmNumber;
import com.velrovia.teamup.model.ApiEndpoint;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ClientGroup;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.TaskSequence;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.model.updates.TeamUpdate;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.teammembership.TeamUser;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table per ORMLite table class. The DAOs keep no object cache, so
 * rows changed through update builders are read back as they are stored.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The file name is also used by CopyDatabase.
     */
    private static final String DATABASE_NAME = "velrovia_teamup.db";

    /**
     * Raising it drops every table on the next start (see onUpgrade).
     */
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLE_CLASSES = {
            User.class,
            Client.class,
            Team.class,
            TeamUser.class,
            Message.class,
            Task.class,
            TaskSequence.class,
            Report.class,
            ReportMedia.class,
            Setting.class,
            Slot.class,
            ApiEndpoint.class,
            ClientGroup.class,
            AlarmNumber.class,
            ClientUpdate.class,
            MessageUpdate.class,
            ReportUpdate.class,
            ReportMediaUpdate.class,
            TaskUpdate.class,
            TeamUpdate.class,
            UserUpdate.class
    };

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> tableClass : TABLE_CLASSES) {
                TableUtils.createTable(connectionSource, tableClass);
            }
        } catch (SQLException e) {
            L.e(e, "Could not create the database tables");
            throw new RuntimeException(e);
        }
    }

    /**
     * Everything but the queued updates is synchronized again from the back end, so an upgrade
     * drops all tables and creates them anew; queued updates are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        L.i("Upgrading database from version {0} to {1}", oldVersion, newVersion);
        try {
            for (Class<?> tableClass : TABLE_CLASSES) {
                TableUtils.dropTable(connectionSource, tableClass, true);
            }
        } catch (SQLException e) {
            L.e(e, "Could not drop the database tables");
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Like getDao(Class), without a checked exception. The id class only types the result; it is
     * not checked against the table's id.
     */
    public <T, ID> Dao<T, ID> getDao(Class<T> clazz, Class<ID> idClass) {
        try {
            return super.getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException("Could not create the DAO for " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Drops the tables of the given classes and creates them empty.
     */
    public void dropAndCreateTables(Context context, Class<?>... classes) throws SQLException {
        for (Class<?> tableClass : classes) {
            L.v("Dropping and creating table of {0}", tableClass.getSimpleName());
            TableUtils.dropTable(getConnectionSource(), tableClass, true);
            TableUtils.createTable(getConnectionSource(), tableClass);
        }
    }

    /**
     * The DAOs hold no object cache. This clears ORMLite's cache of DAOs and table configurations,
     * which are made again on their next use.
     */
    public void cleanUpObjectCache() {
        DaoManager.clearCache();
    }

    public static Dao<User, String> getUserDao(DBHelper helper) {
        return helper.getDao(User.class, String.class);
    }

    public static Dao<Client, String> getClientDao(DBHelper helper) {
        return helper.getDao(Client.class, String.class);
    }

    public static Dao<Team, String> getTeamDao(DBHelper helper) {
        return helper.getDao(Team.class, String.class);
    }

    public static Dao<TeamUser, Long> getTeamUserDao(DBHelper helper) {
        return helper.getDao(TeamUser.class, Long.class);
    }

    public static Dao<Message, String> getMessageDao(DBHelper helper) {
        return helper.getDao(Message.class, String.class);
    }

    public static Dao<Task, String> getTaskDao(DBHelper helper) {
        return helper.getDao(Task.class, String.class);
    }

    public static Dao<Report, String> getReportDao(DBHelper helper) {
        return helper.getDao(Report.class, String.class);
    }

    public static Dao<ReportMedia, String> getReportMediaDao(DBHelper helper) {
        return helper.getDao(ReportMedia.class, String.class);
    }

    public static Dao<Setting, String> getSettingDao(DBHelper helper) {
        return helper.getDao(Setting.class, String.class);
    }

    /**
     * Slot has no id column.
     */
    public static Dao<Slot, Void> getSlotDao(DBHelper helper) {
        return helper.getDao(Slot.class, Void.class);
    }

    public static Dao<ClientUpdate, Long> getClientUpdateDao(DBHelper helper) {
        return helper.getDao(ClientUpdate.class, Long.class);
    }

    public static Dao<MessageUpdate, Long> getMessageUpdateDao(DBHelper helper) {
        return helper.getDao(MessageUpdate.class, Long.class);
    }

    public static Dao<ReportUpdate, Long> getReportUpdateDao(DBHelper helper) {
        return helper.getDao(ReportUpdate.class, Long.class);
    }

    public static Dao<ReportMediaUpdate, Long> getReportMediaUpdateDao(DBHelper helper) {
        return helper.getDao(ReportMediaUpdate.class, Long.class);
    }

    public static Dao<TaskUpdate, Long> getTaskUpdateDao(DBHelper helper) {
        return helper.getDao(TaskUpdate.class, Long.class);
    }

    public static Dao<UserUpdate, Long> getUserUpdateDao(DBHelper helper) {
        return helper.getDao(UserUpdate.class, Long.class);
    }

}
