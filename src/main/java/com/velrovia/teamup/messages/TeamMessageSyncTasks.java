/*
 * Synchronises one team's messages with the backend in two phases and merges what each phase did.
 * syncForTeam first pushes every message that has rows in the update table, then fetches messages
 * sent since the newest up-to-date local message. It keeps the newest 250 of them and runs them
 * through SyncOperationHelper with MessageSyncDataProvider and MessagesSyncCallback. The
 * per-message operations from both phases are merged into one SyncResult, and the fetch phase wins
 * when both touch the same uuid. A 401 or 403 from the fetch call ends the sync with
 * SESSION_INVALID, and any other fetch failure also throws SyncFailedException.
 */
package com.velrovia.teamup.messages;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.MessageDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.connection.task.push.PushMessageTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.PushTaskDoneEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.sync.SyncOperation;
import com.velrovia.teamup.sync.SyncOperationHelper;
import com.velrovia.teamup.sync.SyncResult;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import retrofit.RetrofitError;

public class TeamMessageSyncTasks {

    public static SyncResult syncForTeam(String teamId, TeamUpApplication application, TeamTelephoneClient telephoneClient, DBHelper helper) throws SyncFailedException, SQLException {
        Dao<Message, String> messageDao = DBHelper.getMessageDao(helper);
        Dao<MessageUpdate, Long> messageUpdateDao = DBHelper.getMessageUpdateDao(helper);
        Dao<User, String> userDao = DBHelper.getUserDao(helper);
        // The timing covers both phases and is used only for the debug log.
        long start = System.currentTimeMillis();
        // Pending edits are pushed before the fetch, so the data provider built during the fetch
        // sees only the update rows that remain afterwards.
        SyncResult uploadSyncResult = uploadNewAndChangedMessages(application, messageUpdateDao, teamId);

        SyncResult fetchSyncResult = fetchTeamMessages(telephoneClient, messageDao, messageUpdateDao, userDao, teamId);

        SyncResult syncResult = mergeUploadAndFetchSyncResults(uploadSyncResult, fetchSyncResult);
        long msec = System.currentTimeMillis() - start;
        L.d("took {0} millis or {1} seconds for messages", msec, msec / 1000);
        return syncResult;
    }
    
    /**
     * The two deletes run as separate statements, so if the second one fails, the team's messages
     * are already gone while their update rows remain.
     */
    public static void deleteForTeam(String teamId, DBHelper helper) throws SyncFailedException, SQLException {
        Dao<Message, String> messageDao = DBHelper.getMessageDao(helper);
        Dao<MessageUpdate, Long> messageUpdateDao = DBHelper.getMessageUpdateDao(helper);

        // delete all local messages for the given team
        DeleteBuilder<Message, String> messagesDeleteBuilder = messageDao.deleteBuilder();
        messagesDeleteBuilder.where().eq("team_id", teamId);
        int rowsAffected = messagesDeleteBuilder.delete();
        L.i("Deleted {0} messages for team {1} from local database", rowsAffected, teamId);
        
        // delete all local message updates for the given team
        DeleteBuilder<MessageUpdate, Long> messageUpdatesDeleteBuilder = messageUpdateDao.deleteBuilder();
        messageUpdatesDeleteBuilder.where().eq("team_id", teamId);
        rowsAffected = messageUpdatesDeleteBuilder.delete();
        L.i("Deleted {0} messages updates for team {1} from local database", rowsAffected, teamId);
    }

    public static SyncResult uploadNewAndChangedMessages(TeamUpApplication application, Dao<MessageUpdate, Long> messageUpdateDao, String teamId) throws SQLException, SyncFailedException {
        QueryBuilder<MessageUpdate, Long> qb = messageUpdateDao.queryBuilder();

        //get one update for message which have updates
        qb.groupBy("uuid").orderBy("timestamp", true); // update, not dto field names

        List<MessageUpdate> messageUpdates = qb.where().eq("team_id", teamId).query();
        Map<String, SyncOperation> syncOperationMap;
        if (messageUpdates != null && !messageUpdates.isEmpty()) {
            L.v("Uploading messages changes. Messages to be uploaded: {0}", messageUpdates.size());
            List<String> messageUuids = new ArrayList<>(messageUpdates.size());
            syncOperationMap = new HashMap<>();
            for (MessageUpdate messageUpdate : messageUpdates) {
                L.v("Uploading messages changes. Start running for message uuid {0}", messageUpdate.getUuid());
                PushMessageTask pmt = new PushMessageTask(application, messageUpdate.getUuid());
                // A null result is skipped, so that message gets no entry in the result and the
                // loop goes on with the next one.
                PushTaskDoneEvent res = pmt.performPush();
                L.v("Uploading messages changes. Result for message uuid {0}: ", messageUpdate.getUuid(), res);
                if (res != null) {
                    messageUuids.add(res.localModelId);
                    // The key is the result's localModelId rather than the update row's uuid.
                    syncOperationMap.put(res.localModelId, SyncOperation.UPDATE);
                }
            }
            // The second count includes only pushes that returned a non-null result.
            L.v("Uploading messages changes. Messages uploaded: {0}, uploaded without errors: {1}", messageUpdates.size(), messageUuids.size());
        } else {
            L.v("Uploading messages changes. Messages to be updated: 0");
            return new SyncResult();
        }
        return new SyncResult(syncOperationMap);
    }

    public static SyncResult fetchTeamMessages(TeamTelephoneClient client, Dao<Message, String> messageDao, Dao<MessageUpdate, Long> messageUpdateDao, Dao<User, String> userDao, String teamId) throws SQLException, SyncFailedException {
        // The fetch starts at the send time of the newest up-to-date local message, or two weeks
        // back if there is none.
        long from = getTimestampForFetching(messageDao, teamId);

        final Result<List<MessageDTO>> result = fetchTeamMessages(client, teamId, from);
        // Any status other than 200 fails the whole sync before local data is touched; the 1002
        // code set for unexpected exceptions falls into the OTHER branch.
        if (!result.success()) {
            if (result.statusCode == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            }
            throw new SyncFailedException(SyncFailureCause.OTHER, "Could not retrieve team members from backend");
        }

        List<MessageDTO> dtos = result.object;
        // A null body is treated as an empty list, so the sync still runs and simply finds no
        // backend ids.
        if (dtos == null) {
            dtos = Collections.emptyList();
        }

        // Sort messages by creation time descending
        Collections.sort(dtos, new Comparator<MessageDTO>() {
            @Override
            public int compare(MessageDTO message1, MessageDTO message2) {
                return Long.compare(message2.getCreationTime(), message1.getCreationTime());
            }
        });

        // prune messages to the last 250
        if (dtos.size() > 250) {
            dtos = dtos.subList(0, 250);
        }

        // The provider is built after pruning, so its local queries look only at the ids that are
        // kept.
        MessageSyncDataProvider dataProvider = MessageSyncDataProvider.fromQuery(messageDao, messageUpdateDao, dtos);
        MessagesSyncCallback callback = new MessagesSyncCallback(teamId, messageDao, userDao);
        SyncOperationHelper syncOperationHelper = new SyncOperationHelper<>(dataProvider, callback);
        try {
            return syncOperationHelper.performSync();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SyncFailedException();
        }
    }

    /**
     * Combines the per-uuid operations of both phases. If either map is empty, the other result is
     * returned unchanged. Otherwise the maps are merged key by key, and fetch wins on shared keys.
     * Example: upload {a: UPDATE} and fetch {a: X, b: Y} give {a: X, b: Y}.
     */
    private static SyncResult mergeUploadAndFetchSyncResults(SyncResult uploadSyncResult, SyncResult fetchSyncResult) {
        Map<String, SyncOperation> uploadOperationMap = uploadSyncResult.getSyncOperations();
        Map<String, SyncOperation> fetchOperationMap = fetchSyncResult.getSyncOperations();
        if (uploadOperationMap.isEmpty() && fetchOperationMap.isEmpty()) { // both operations were empty
            return new SyncResult();
        } else if (uploadOperationMap.isEmpty()) { // if just one is empty, simply return the other
            return fetchSyncResult;
        } else if (fetchOperationMap.isEmpty()) {
            return uploadSyncResult;
        } else { // if both present, we have to merge them

            // first gather the sync operations, and after the merge they can be combined
            Map<String, SyncOperation> allOperationMap = new HashMap<>();
            Set<String> allUuids = Utils.mergeSets(uploadOperationMap.keySet(), fetchOperationMap.keySet());
            for (String uuid : allUuids) {
                SyncOperation uploadOp = uploadOperationMap.get(uuid);
                SyncOperation fetchOp = fetchOperationMap.get(uuid);
                // This branch only logs and adds nothing, so such a uuid does not appear in the
                // merged result.
                if (uploadOp == null && fetchOp == null) {
                    L.w("This should not happen: uploadOp and fetchOp are null!");
                } else if (uploadOp == null) {
                    allOperationMap.put(uuid, fetchOp);
                } else if (fetchOp == null) {
                    allOperationMap.put(uuid, uploadOp);
                } else { //neither uploadOp, nor fetchOp is null, so it can be that both exist, so we have to choose here which is "more important"
                    // When both phases touched the uuid, the fetch operation is kept and the
                    // upload one is dropped.
                    allOperationMap.put(uuid, fetchOp);
                }
            }
            return new SyncResult(allOperationMap);
        }
    }

    /**
     * Wraps the fetch in a Result. A RetrofitError with 401 or 403 throws SESSION_INVALID at once,
     * any other RetrofitError keeps its HTTP status, and any other exception becomes status 1002.
     * In each of these failure cases success() is false.
     */
    private static Result<List<MessageDTO>> fetchTeamMessages(TeamTelephoneClient client, String teamId, long ts) throws SQLException, SyncFailedException {
        Result<List<MessageDTO>> r;
        try {
            List<MessageDTO> body = client.getTeamMessages(teamId, ts);
            r = new Result<>(body);
        } catch (RetrofitError e) {
            L.e(e, "something unexpected happened");
            int httpStatus = RESTTask.getStatus(e);
            L.d("httpStatus = {0}", httpStatus);
            if (httpStatus == 401 || httpStatus == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            }
            r = new Result<>(RESTTask.getStatus(e));
        } catch (Exception e) {
            L.e(e, "something unexpected happened");
            r = new Result<>(1002);
        }
        return r;
    }

    /**
     * Uses the same error mapping as the fetch above, for sending a single message.
     */
    private static Result<TeamTelephoneClient.CreateResult> sendTeamMessage(TeamTelephoneClient client, String teamId, MessageDTO message) throws SyncFailedException {
        Result<TeamTelephoneClient.CreateResult> r;
        try {
            TeamTelephoneClient.CreateResult body = client.sendTeamMessage(teamId, message);
            r = new Result<>(body);
        } catch (RetrofitError e) {
            L.e(e, "something unexpected happened");
            int httpStatus = RESTTask.getStatus(e);
            L.d("httpStatus = {0}", httpStatus);
            if (httpStatus == 401 || httpStatus == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            }
            r = new Result<>(RESTTask.getStatus(e));
        } catch (Exception e) {
            L.e(e, "something unexpected happened");
            r = new Result<>(1002);
        }
        return r;
    }


    private static long getTimestampForFetching(Dao<Message, String> messageDao, String teamId) throws SQLException {
        long timeStamp;
        // Orders by send_time descending with limit 1 to get only the newest UP_TO_DATE message of
        // this team.
        List<Message> msgs = messageDao.queryBuilder().limit(1L).orderBy("send_time", false).where().in("state", ISynchronizable.State.UP_TO_DATE).and().eq("team_id", teamId).query();
        if (Utils.isEmpty(msgs)) {
            // LocalDate has no time part, so the fallback is the start of the day two weeks ago in
            // the default time zone.
            timeStamp = new LocalDate().minusWeeks(2).toDate().getTime();
        } else {
            int cnt = msgs.size();
            if (cnt == 0) {
                timeStamp = new LocalDate().minusWeeks(2).toDate().getTime();
            } else {
                // With limit 1 the list holds at most one message, so cnt - 1 is index 0.
                timeStamp = msgs.get(cnt - 1).getSendTime();
            }
        }
        return timeStamp;
    }

    /**
     * Status 200 means success. The single-object constructor assumes 200, and the status-only
     * constructor leaves object null, so callers check success() before reading object.
     */
    private static class Result<T> {
        final int statusCode;
        final T object;

        public Result(T object) {
            this.statusCode = 200;
            this.object = object;
        }

        public Result(int statusCode) {
            this.statusCode = statusCode;
            this.object = null;
        }

        public Result(int statusCode, T object) {
            this.statusCode = statusCode;
            this.object = object;
        }

        public boolean success() {
            return this.statusCode == 200;
        }
    }

    private static class MessageResponseBody {
        private String uuid;
        private String error;
    }
}
