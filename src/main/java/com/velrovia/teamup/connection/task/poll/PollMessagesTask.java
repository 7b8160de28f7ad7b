/*
 * Merges the team messages returned by the service into the local message table through the
 * ModelPollTask hooks. Each poll asks only for messages sent since a timestamp taken from the
 * stored messages, and the local data compared against is limited to that same window, keyed by
 * uuid. Items outside the window are looked up by uuid one by one, the stored marked-as-handled
 * update is kept on updated messages, and invalid DTOs become null models.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.MessageDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.message.MessagesUpdatedEvent;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PollMessagesTask extends ModelPollTask<Message, MessageUpdate, MessageDTO> {
	public PollMessagesTask(Context context, AbsModelManager modelManager) {
		super(context, modelManager);
	}
	
	private Dao<User, String> userDao;
	
	{{
		userDao = DBHelper.getUserDao(getDbHelper());
	}}
	
	@Override
	protected List<MessageDTO> doPoll(TeamTelephoneClient service, String identifier) {
		long timestamp = getTimestampForPolling();
		L.i("Polling for messages with since={0} ({1})", timestamp, new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss").format(new Date(timestamp)));
		// The timestamp is recomputed from the table on every call, so each poll starts from
		// whatever is stored at that moment.
		return service.getTeamMessages(identifier, timestamp);
	}
	
	@Override
	public void processItem(MessageDTO messageDTO, Message fromService, Message fromDb) {
		// When no local match was passed in, the message is looked up directly by uuid, because
		// getLocalData loads only messages inside the polling window and an older stored copy
		// would otherwise reach the base class as null.
		if(fromDb == null && fromService != null && fromService.getUuid() != null) {
			try {
				fromDb = getModelDao().queryForId(fromService.getUuid());
			} catch (SQLException e) {
				L.e(e, "Could not query local message");
			}
		}
		
		super.processItem(messageDTO, fromService, fromDb);
	}
	
	@Override
	protected HashMap<String, Message> getLocalData(Dao<Message, String> modelDao) throws SQLException {
		HashMap<String, Message> messages = new HashMap<String, Message>();
		
		// Loads only messages that have a uuid and a send_time at or after the polling timestamp,
		// the same window the service is asked for, so messages without a uuid never enter the
		// map.
		List<Message> localData = modelDao.queryBuilder()
		.orderBy("send_time", false)
		.where()
		.isNotNull("uuid")
		.and()
		.ge("send_time", getTimestampForPolling())
		.query();
		
		if(localData != null && localData.size() != 0) {
			for(Message message: localData) {
				messages.put(message.getUuid(), message);
			}
		}
    	
    	return messages;
	}
	
	@Override
	protected void onUpdate(MessageDTO messageDTO, Message fromService, Message fromDb) {
		if(fromService != null && fromDb != null) {
			// Copies the locally recorded marked-as-handled update onto the service copy before
			// the base update runs, so the value held in the database is carried over.
			fromService.setUpdatingMarkedAsHandled(fromDb.getMarkedAsHandledUpdate());
		}
		
		super.onUpdate(messageDTO, fromService, fromDb);
		
		L.v("Back-end: {0}", fromService);
		L.v("Database: {0}", fromDb);
	}
	
	private long getTimestampForPolling() {
		try{
			// Reads the five newest messages by send_time, descending, and returns the last one's
			// send time: stored times 900, 800, 700, 600, 500, 400 give 500, while only 900 and
			// 800 give 800. An empty table or a failed query gives 0, so the poll uses since=0.
			List<Message> msgs = getModelDao().queryBuilder().limit(5L).orderBy("send_time", false).query();
	    	
	    	if(Utils.isEmpty(msgs)) {
	    		return 0;
	    	}
	    	else {
	    		int size = msgs.size();
	    		
	    		if(size == 0){
	    			return 0;
	    		}
	    		
	    		Message message = msgs.get(size-1);
	    		return message.getSendTime();
	    	}
		}
		catch(SQLException e){
			L.e(e, "Could not retuuuurn");
		}
		
		return 0;
	}
	
	@Override
	protected Message dtoToModel(MessageDTO messageDTO) {
		// A null or invalid DTO yields a null model instead of a conversion.
		if(messageDTO != null && messageDTO.isValid()) {
			return messageDTO.toModel();
		}
		else{
			L.e("Can't process a MessageDTO that is null");
			return null;
		}
	}
	
	@Override
	protected MessagesUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds, HashSet<String> updateDataIds, HashSet<String> deleteDataIds) {
		return new MessagesUpdatedEvent(numberOfItems, newDataIds, updateDataIds, deleteDataIds);
	}
	
	@Override
	protected Dao<Message, String> getModelDao() {
		return DBHelper.getMessageDao(getDbHelper());
	}
	
	@Override
	protected Dao<MessageUpdate, Long> getModelUpdateDao() {
    	return DBHelper.getMessageUpdateDao(getDbHelper());
	}
}
