/*
 * Loads the reports of one client from the local database. A search text can narrow them by title,
 * body or author name. The inherited list loader passes query a builder, and every result is
 * limited to the client uuid set at construction. Report update and push-scheduled events trigger
 * a reload, and so does a finished push task when the pushed report is among those shown.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.report.ReportPushScheduledEvent;
import com.velrovia.teamup.event.report.ReportPushTaskDoneEvent;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

public class ReportListLoader extends SynchronizableModelListLoader<Report, ReportUpdate> {

    public final String clientUuid;

    public ReportListLoader(Context context, String clientUuid) {
        this(context, null, null, null, clientUuid);
    }

    public ReportListLoader(Context context, SortOption<Report> sortOption, ModelListFragment.FilterOption filterOption,
                            String searchQuery, String clientUuid) {
        super(context, sortOption, filterOption, searchQuery);
        this.clientUuid = clientUuid;
    }

    @Override
    protected List<Report> query(QueryBuilder<Report, String> queryBuilder) throws SQLException {
        // A Client holding only this uuid is the value compared with the client_uuid column.
        Client client = new Client();
        client.setUuid(clientUuid);

        Where<Report, String> where = queryBuilder.where();
        // With search text, the OR of title, body and author matches is built first, and
        // where.and() leaves an AND open so the client clause below becomes its second operand.
        // Searching "pump" gives (title LIKE %pump% OR body LIKE %pump% OR author_uuid IN users
        // named like pump) AND client_uuid = client. Without search text only the client clause is
        // used.
        if (!TextUtils.isEmpty(searchQuery)) {
            QueryBuilder userQuery = DBHelper.getUserDao(getDbHelper()).queryBuilder();
            // Subquery of the uuids of users whose first or last name contains the search text.
            userQuery.selectColumns("uuid").where().like("first_name", new SelectArg('%' + searchQuery + '%')).or().like("last_name", new SelectArg('%' + searchQuery + '%'));
            where.or(
                    where.like("title", new SelectArg('%' + searchQuery + '%')),
                    where.like("body", new SelectArg('%' + searchQuery + '%')),
                    where.in("author_uuid", userQuery));

            where.and();
        }

        where.eq("client_uuid", client);

        queryBuilder.setWhere(where);
        L.d("query sql: {0}", queryBuilder.prepareStatementString());
        return queryBuilder.query();
    }

    @Override
    protected Dao<Report, String> getDao(DBHelper helper) {
        return DBHelper.getReportDao(helper);
    }

    @Override
    protected Dao<ReportUpdate, Long> getUpdateDao(DBHelper helper) {
        return DBHelper.getReportUpdateDao(helper);
    }

    @Subscribe
    public void onUpdatedEvent(ReportsUpdatedEvent event) {
        checkForContentChanged(event);
    }

    @Subscribe
    public void onEvent(ReportPushScheduledEvent event) {
        checkForContentChanged(event);
    }

    @Subscribe
    public void onReportPushTaskDoneEvent(ReportPushTaskDoneEvent event) {
        // Reloads only while started, when ids is non-empty and holds the local id of the report
        // whose push finished; pushes of other reports leave the list as it is.
        if (isStarted() && Utils.isNotEmpty(ids)) {
            if (ids.contains(event.localModelId)) {
                onContentChanged();
            }
        }
    }
}
