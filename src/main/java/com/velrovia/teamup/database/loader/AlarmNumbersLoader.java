/*
 * Loads every AlarmNumber row through the ModelListLoader base, using a Long-keyed dao. While the
 * loader is started it listens on the event bus, and each AlarmNumbersUpdatedEvent marks its
 * content as changed so the list is queried again.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.AlarmNumbersUpdatedEvent;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.model.AlarmNumber;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

public class AlarmNumbersLoader extends ModelListLoader<AlarmNumber, Long> {

    public AlarmNumbersLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Registering after the base start, and unregistering on stop, limits event delivery to
        // the time the loader is started.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        BusProvider.getBus().unregister(this);
    }

    @Override
    protected Dao<AlarmNumber, Long> getDao(DBHelper dbHelper) {
        return dbHelper.getDao(AlarmNumber.class, Long.class);
    }

    @Subscribe
    public void onAlarmNumbersUpdatedEvent(AlarmNumbersUpdatedEvent event){
        L.v("called");
        // Any update event triggers a reload, whatever rows it touched.
        onContentChanged();
    }
}
