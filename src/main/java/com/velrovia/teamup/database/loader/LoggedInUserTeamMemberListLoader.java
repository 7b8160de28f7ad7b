/*
 * Loads a team's members through TeamMemberListLoader, then removes the logged-in user from the
 * result. The logged-in user's uuid is read from the Setting row keyed by Setting.USER_UUID. If
 * that uuid cannot be found or read, the list is returned unchanged.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class LoggedInUserTeamMemberListLoader extends TeamMemberListLoader {

    public LoggedInUserTeamMemberListLoader(Context context, SortOption<User> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery, String teamId) {
        super(context, sortOption, filterOption, searchQuery, teamId);

        L.v("TEAMS DEBUG - Team: {0}", teamId);
    }

    @Override
    protected List<User> processResult(List<User> fromDatabase) {
        L.v("fromDatabase: {0}", fromDatabase);

        // A null list stays null, so no settings lookup happens.
        if(fromDatabase == null) {
            return null;
        }
        else {
            //Get logged in user uuid
            Dao<Setting, String> dao = getDbHelper().getDao(Setting.class, String.class);

            String loggedInUserUuid = null;

            try {
                // If no setting row exists, loggedInUserUuid stays null and no member is removed.
                Setting setting = dao.queryForId(Setting.USER_UUID);

                if(setting != null) {
                    loggedInUserUuid = setting.getValue();
                }
            } catch (SQLException e) {
                L.e(e, "Could not retrieve user uuid from settings dao");
                // On a read failure the unfiltered list is returned, so the logged-in user still
                // appears among the members.
                return fromDatabase;
            } catch (NullPointerException e) {
                L.e(e, "Could not retrieve user uuid from settings dao");
                return fromDatabase;
            }

            //Remove logged in user from team members
            Iterator<User> iterator = fromDatabase.iterator();

            while(iterator.hasNext()) {
                User user = iterator.next();

                // With members A, B and C and a stored uuid of B, the loop removes B and returns A
                // and C.
                if(loggedInUserUuid != null && loggedInUserUuid.equals(user.getUuid())) {
                    iterator.remove();

                    // Only the first member whose uuid matches is removed; any later duplicate
                    // stays.
                    break;
                }
            }

            L.v("fromDatabase after filter: {0}", fromDatabase);

            return fromDatabase;
        }
    }
}
