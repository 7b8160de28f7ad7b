/*
 * Replaces the stored organization alarm numbers with the list the service returns, as a
 * background REST task with no input or result. It fetches first and stops on any fetch error,
 * then deletes every stored row and inserts each fetched number, reading it back by id only to log
 * it. A failed delete or insert is logged and the remaining inserts still run.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.model.AlarmNumber;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class PollAlarmNumbersTask extends RESTTask<Void, Void, Void>{
	public PollAlarmNumbersTask(Context context) {
		super(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Dao<AlarmNumber, Long> dao = getDbHelper().getDao(AlarmNumber.class, Long.class);
		
		List<AlarmNumber> alarmNumbers;
		try{
			alarmNumbers = createService().getOrganizationAlarmNumbers();
		}
		catch(Exception e){
			L.w("Could nog retrieve list of organization alarm numbers");
			return null;
		}
		
		// The delete runs after the fetch, so if the fetch fails the stored numbers stay.
		try{
			dao.deleteBuilder().delete();
		} 
		catch (SQLException e) {
			L.e(e, "Could not delete all alarm numbers");
		}
		
		L.v("Got alarm numbers: {0}", alarmNumbers);
		
		// A null or empty list leaves the table empty, because the delete has already run.
		if(alarmNumbers != null && !alarmNumbers.isEmpty()) {
			for(AlarmNumber alarmNumber : alarmNumbers) {
				try {
					dao.create(alarmNumber);
							
					AlarmNumber inserted = dao.queryForId(dao.extractId(alarmNumber));
					
					L.v("Created alarm number in the database: {0}", inserted);
				} 
				catch (SQLException e) {
					L.e(e, "Could not create alarm number in database");
				}
			}
		}
		
		return null;
	}

}
