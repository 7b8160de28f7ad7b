package com.velrovia.teamup.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.client.ClientPushScheduledEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Contact;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contacts come from the client's own contact collection, not from a Contact table, hence the Void
 * id type and the null dao.
 */
public class ContactListLoader extends ModelListLoader<Contact, Void> {

    protected final String clientUuid;

    /**
     * Create a ContactListLoader with default sorting
     *
     * @param context     The context the Loader is running in
     * @param clientUuid  The uuid of the client whose contacts should be loaded
     */
    public ContactListLoader(Context context, String clientUuid) {
        this(context, null, null, clientUuid);
    }


    /**
     * Create a ContactListLoader with a sort order
     *
     * @param context     The context the Loader is running in
     * @param sortOption  The sort order the Loader should use
     * @param searchQuery The text contacts are filtered on
     * @param clientUuid  The uuid of the client whose contacts should be loaded
     */
    public ContactListLoader(Context context, SortOption<Contact> sortOption, String searchQuery, String clientUuid) {
        super(context, sortOption, null, searchQuery);
        this.clientUuid = clientUuid;
    }

    /**
     * No dao is used; contacts are loaded through their client
     *
     * @param dbHelper TeamUp's database helper
     *
     * @return null
     */
    @Override
    protected final Dao<Contact, Void> getDao(DBHelper dbHelper) {
        return null;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public List<Contact> loadInBackground() {
            
        try {
            // The client is matched on its uuid column, not on its primary key.
            Client client = getDbHelper().getDao(Client.class, Long.class).queryBuilder().where().eq("uuid", clientUuid).queryForFirst();

            if(client == null) {
                L.w("No Client was returned with clientLocalId {0}", clientUuid);
                // Returns null rather than the previous items when no client has this uuid.
                return null;
            }

            List<Contact> fromDatabase = null;

            if(client.getContacts() == null) {
                processResult(null);
            }
            else {
                // Copied first because processResult removes non-matching contacts in place.
                // Filtering the client's own collection would drop them from it.
                fromDatabase = processResult(new ArrayList<>(client.getContacts()));
            }

            // When the client has no contacts, items keeps its earlier value and that is returned.
            if (fromDatabase != null) {
                items = new ArrayList<>(fromDatabase.size());
                items.addAll(fromDatabase);
            }
        } catch (SQLException e) {
            // On SQLException the previous items are returned.
            L.e(e, "something went wrong loading the data from the database: {0}", e.getMessage());
        }
         
        return items;
         
    }

    @Override
    protected List<Contact> processResult(List<Contact> fromDatabase) {
        //Filter for search query

        if(fromDatabase == null) {
            return null;
        } else if(searchQuery == null) {
            return fromDatabase;
        }
        else {
            Iterator<Contact> iterator =  fromDatabase.iterator();

            while(iterator.hasNext()) {
                Contact contact = iterator.next();

                // Case-sensitive substring match: a contact stays if its full name contains the
                // query, or if it has a phone that does.
                if(!contact.getFullName().contains(searchQuery) &&
                        (TextUtils.isEmpty(contact.getPhone()) || !contact.getPhone().contains(searchQuery))) {
                    iterator.remove();
                }
            }

            return fromDatabase;
        }

    }

    @Subscribe
    public void onUpdatedEvent(ClientsUpdatedEvent event) {
        // Reloads only if this client was removed or updated. When both apply, onContentChanged
        // runs twice.
        if(event.hasRemovedItems() && event.getRemoved().contains(clientUuid)) {
            onContentChanged();
        }

        if(event.hasUpdatedItems() && event.getUpdated().contains(clientUuid)) {
            onContentChanged();
        }
    }

    @Subscribe
    public void onEvent(ClientPushScheduledEvent event) {

        // Only a push scheduled for this client's uuid triggers a reload.
        if(Utils.isNotEmptyAndEquals(event.localModelId, clientUuid)) {
            onContentChanged();
        }
    }

}
