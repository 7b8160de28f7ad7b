/*
 * Checks what TeamUpApplication.onCreate leaves behind on a fresh process and on a restart with
 * stored settings. The first test reads sqlite_master to confirm the schema. It also checks that
 * no user, team or chat right is loaded and that no service is started. The second test writes a
 * user id, a chat ACL setting and a team preference, then runs onTerminate and onCreate to restart
 * the app. It expects those values to be read back and a full sync to be started.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.service.SyncService;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app process as the host starts it: TeamUpApplication.onCreate.
 */
public class AppStartTest extends TeamUpTestCase {

    @Test
    public void freshStartOpensEveryTableWithNobodyLoggedInAndNoSync() {
        Set<String> tables = new HashSet<>();
        // Queries sqlite_master rather than the DAOs, so the check sees the tables actually
        // created; try-with-resources closes the cursor even if a read fails.
        try (Cursor cursor = app.getDbHelper().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // containsAll rather than equals, so extra tables such as SQLite's own do not fail the
        // test; the set's toString is the failure message, listing what exists.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("users", "clients", "teams", "teamuser",
                "messages", "task", "tasksequence", "reports", "reportmedia", "settings", "slot", "apiendpoint",
                "client_groups", "alarmnumber", "clientupdate", "messageupdate", "reportupdate",
                "reportmediaupdate", "taskupdate", "teamupdate", "userupdate")));

        assertNull(app.getLoggedInUserId());
        assertNotNull(app.getAcl());
        assertFalse(app.getAcl().chat());
        assertNull(app.getSelectedTeamLiveData().getValue());
        // With no stored user the start must queue no service; getNextStartedService returns null
        // when none was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void restartWithStoredUserLoadsAclAndTeamAndStartsFullSync() throws Exception {
        DBHelper.getSettingDao(app.getDbHelper()).create(new Setting(Setting.USER_UUID, "anna.devries"));
        DBHelper.getSettingDao(app.getDbHelper()).create(new Setting(Setting.ACL_CHAT, "true"));
        app.getPreferenceManager().setTeam("team-noord");

        // onTerminate then onCreate reruns the start path in the same process, so the settings
        // written above are read back the way a cold start reads them.
        app.onTerminate();
        app.onCreate();

        assertEquals("anna.devries", app.getLoggedInUserId());
        assertTrue(app.getAcl().chat());
        assertEquals("team-noord", app.getSelectedTeamLiveData().getValue());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(SyncService.Action.SYNC_ALL.name(), started.getAction());
    }
}
