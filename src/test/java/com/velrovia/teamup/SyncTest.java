/*
 * Checks the full sync end to end against the test back end. The test registers itself on the
 * event bus, runs the sync service and waits until at least four update events have arrived before
 * it reads the database. The four subscriber methods only append to one shared list, so the wait
 * counts events of any of the four kinds rather than one of each. The second test removes the
 * endpoint from both the application and the stored settings before syncing, to check that it is
 * recovered.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.event.report.ReportMediaUpdatedEvent;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.service.SyncService;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The full sync brings the clients, tasks, reports and report pictures of the user's teams.
 */
public class SyncTest extends TeamUpTestCase {

    /**
     * Shared by all four subscribers; only its size is read, and the order in which events arrive
     * is never checked.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onClients(ClientsUpdatedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onTasks(TasksUpdatedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onReports(ReportsUpdatedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onReportMedia(ReportMediaUpdatedEvent event) {
        events.add(event);
    }

    @Test
    public void fullSyncStoresClientsTasksReportsAndPicturesOfTheUsersTeams() throws Exception {
        startBackend();
        login("dirk.bakker", "dirk-welkom");
        // Registering after login means only events posted from then on, by the sync run below,
        // are collected.
        BusProvider.getBus().register(this);

        runService(SyncService.builder(SyncService.Action.SYNC_ALL).build(app));
        // Uses at least four, not exactly four, since a kind may be posted more than once; four
        // events therefore do not prove that each kind arrived.
        waitFor("the updated events", () -> events.size() >= 4);

        DBHelper db = app.getDbHelper();
        // Dirk is in team-noord only: its two clients, not client-003 of team-zuid.
        assertTrue(DBHelper.getClientDao(db).idExists("client-001"));
        assertTrue(DBHelper.getClientDao(db).idExists("client-002"));
        // A count of two, with both ids present, shows that no client outside the user's team was
        // stored.
        assertEquals(2, DBHelper.getClientDao(db).countOf());
        Task task = DBHelper.getTaskDao(db).queryForId("task-001");
        assertNotNull(task);
        // The task's client is linked to a stored client row with its fields filled, not just its
        // id.
        assertNotNull(task.getClient().getFirstName());
        Report report = DBHelper.getReportDao(db).queryForId("report-001");
        assertEquals("client-001", report.getClient().getUuid());
        List<ReportMedia> media = DBHelper.getReportMediaDao(db).queryForEq(ReportMedia.Column.REPORT, "report-001");
        assertEquals(1, media.size());
        // The report's single picture is stored and marked as uploaded.
        assertTrue(media.get(0).isUploaded());
    }

    @Test
    public void syncWithNoEndpointKnownLogsInAgainAndSyncs() throws Exception {
        startBackend();
        login("dirk.bakker", "dirk-welkom");
        // Neither the application nor the settings know the endpoint any more.
        app.setEndpoint(null);
        // Removes the stored setting by its key, so neither the application nor the settings table
        // can supply the endpoint.
        DBHelper.getSettingDao(app.getDbHelper()).deleteById("currentApiEndpoint");
        BusProvider.getBus().register(this);

        runService(SyncService.builder(SyncService.Action.SYNC_ALL).build(app));
        waitFor("the updated events", () -> events.size() >= 4);
        // The sync ends with the application's endpoint set to the test back end's URL again.
        assertEquals(backend.getUrl(), app.getEndpoint().getUrl());
    }
}
