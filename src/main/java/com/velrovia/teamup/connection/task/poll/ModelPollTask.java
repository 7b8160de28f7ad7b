package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.ModelDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Polls the back end for the models of one or more identifiers (team uuids), and merges them
 * into the local table: new models are added, changed ones updated and local models that the back
 * end no longer lists are deleted. Models with local updates that were not pushed yet are left as
 * they are. When done, the updated event of the model is posted.
 */
public abstract class ModelPollTask<Model extends ISynchronizable, ModelUpdate extends IModelUpdate, DTO extends ModelDTO<?>>
        extends RESTTask<String, Void, SynchronizableModelUpdatedEvent> {

    protected final AbsModelManager modelManager;

    private final HashSet<String> newIds = new HashSet<>();
    private final HashSet<String> updatedIds = new HashSet<>();
    private final HashSet<String> deletedIds = new HashSet<>();

    public ModelPollTask(Context context, AbsModelManager modelManager) {
        super(context);
        this.modelManager = modelManager;
    }

    protected abstract List<DTO> doPoll(TeamTelephoneClient service, String identifier);

    protected abstract Dao<Model, String> getModelDao();

    protected abstract Dao<ModelUpdate, Long> getModelUpdateDao();

    protected abstract SynchronizableModelUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds,
            HashSet<String> updateDataIds, HashSet<String> deleteDataIds);

    @Override
    protected SynchronizableModelUpdatedEvent doInBackground(String... identifiers) {
        try {
            return performPoll(identifiers);
        } catch (SyncFailedException e) {
            L.w(e, "Poll failed: {0}", e.syncFailureCause);
            return null;
        }
    }

    /**
     * Polls every identifier and merges the union of the results, so a model listed for any of
     * them is kept. Returns the posted event, or null when a poll failed and nothing was merged.
     */
    public SynchronizableModelUpdatedEvent performPoll(String... identifiers) throws SyncFailedException {
        TeamTelephoneClient service = createService();
        if (service == null) {
            L.w("No service, cannot poll {0}", getClass().getSimpleName());
            return null;
        }

        HashMap<String, DTO> polled = new HashMap<>();
        for (String identifier : identifiers) {
            List<DTO> dtos;
            try {
                dtos = doPoll(service, identifier);
            } catch (RetrofitError e) {
                int status = getStatus(e);
                L.e(e, "Could not poll {0} for {1}, status {2}", getClass().getSimpleName(), identifier, status);
                if (status == 401 || status == 403) {
                    throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
                }
                return null;
            }
            if (dtos != null) {
                for (DTO dto : dtos) {
                    if (dto != null && dto.getUuid() != null) {
                        polled.put(dto.getUuid(), dto);
                    }
                }
            }
        }

        newIds.clear();
        updatedIds.clear();
        deletedIds.clear();
        try {
            HashMap<String, Model> localData = getLocalData(getModelDao());
            for (DTO dto : polled.values()) {
                processItem(dto, dtoToModel(dto), localData.remove(dto.getUuid()));
            }
            for (Model leftOver : localData.values()) {
                if (!hasLocalUpdates(leftOver.getUuid())) {
                    getModelDao().delete(leftOver);
                    deletedIds.add(leftOver.getUuid());
                }
            }
        } catch (SQLException e) {
            L.e(e, "Could not merge the polled {0}", getClass().getSimpleName());
        }

        SynchronizableModelUpdatedEvent event = getUpdatedEvent(polled.size(), newIds, updatedIds, deletedIds);
        L.d("Polled {0}: {1}", getClass().getSimpleName(), event);
        BusProvider.getBus().post(event);
        return event;
    }

    /**
     * Adds the model when it is new, and updates it when it changed and has no local updates.
     */
    public void processItem(DTO dto, Model fromService, Model fromDb) {
        if (fromService == null) {
            return;
        }
        try {
            if (fromDb == null) {
                fromService.setState(ISynchronizable.State.UP_TO_DATE);
                getModelDao().createOrUpdate(fromService);
                newIds.add(fromService.getUuid());
            } else if (hasLocalUpdates(fromDb.getUuid())) {
                L.v("Keeping local {0}, it has updates that were not pushed", fromDb.getUuid());
            } else if (!fromService.contentEquals(fromDb)) {
                onUpdate(dto, fromService, fromDb);
            }
        } catch (SQLException e) {
            L.e(e, "Could not store {0}", fromService);
        }
    }

    /**
     * All local models, by uuid.
     */
    protected HashMap<String, Model> getLocalData(Dao<Model, String> modelDao) throws SQLException {
        HashMap<String, Model> models = new HashMap<>();
        for (Model model : modelDao.queryForAll()) {
            models.put(model.getUuid(), model);
        }
        return models;
    }

    protected void onUpdate(DTO dto, Model fromService, Model fromDb) {
        fromService.setState(ISynchronizable.State.UP_TO_DATE);
        try {
            getModelDao().update(fromService);
            updatedIds.add(fromService.getUuid());
        } catch (SQLException e) {
            L.e(e, "Could not update {0}", fromService);
        }
    }

    /**
     * The DTO's model, which is of this task's model type; null for a DTO that is not valid.
     */
    @SuppressWarnings("unchecked")
    protected Model dtoToModel(DTO dto) {
        return dto != null && dto.isValid() ? (Model) dto.toModel() : null;
    }

    private boolean hasLocalUpdates(String uuid) throws SQLException {
        return getModelUpdateDao().queryBuilder().where().eq("uuid", uuid).countOf() > 0;
    }
}
