package com.velrovia.teamup.reachabilityslots;

import com.velrovia.teamup.connection.client.SlotDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDateTime;

import retrofit.RetrofitError;

public class ReachabilitySyncTasks {

	/**
	 * Returns how many slots were pushed. Pushing happens only when userId equals currentUserId,
	 * but polling always runs. Throws NullPointerException for a null or unknown userId.
	 */
	public static int syncReachabilitySlots(TeamTelephoneClient client, DBHelper dbHelper, String userId, String teamId, String currentUserId) throws SyncFailedException, SQLException {
		if (userId == null)
			throw new NullPointerException("Parameter 'userId' must be not null");

		Dao<User, String> userDao = DBHelper.getUserDao(dbHelper);
		User user = userDao.queryForId(userId);

		if (user == null)
			throw new NullPointerException("Could not find user " + userId);

		boolean isCurrentUser = userId.equals(currentUserId);

		// check if there are slot updates that need to be synced
		int count = 0;

		// only push slots when they belong to the current user
		if (isCurrentUser) {
			count = pushSlots(client, dbHelper, userId, teamId);
		}

		// Push runs before poll. After a push the uploaded rows are no longer flagged, so the poll
		// replaces them with the back-end's copies instead of keeping duplicates.
		pollSlots(client, dbHelper, userId, teamId);

		return count;
	}

	private static void pollSlots(TeamTelephoneClient client, DBHelper dbHelper, String userId, String teamId) {
		Dao<Slot, Void> slotDao = DBHelper.getSlotDao(dbHelper);

		// The period runs from now to midnight two days ahead. At 15:00 on day D, that is D 15:00
		// to D+2 00:00.
		long from = System.currentTimeMillis(),
				to = new LocalDateTime().plusDays(2).withTime(0, 0, 0, 0).toDate().getTime();

		// Fetch reachability slots from back-end
		List<Slot> slots;

		try {
			slots = fetchSlots(client, from, to, userId, teamId);
		} catch (Exception e) {
			L.e(e, "Could not fetch slots from the back-end");
			return;
		}

		// Delete all planned slots from the DB
		try {
			// Slots still flagged needsUpload are kept, so unpushed local edits survive.
			DeleteBuilder<Slot, Void> deleteBuilder = slotDao.deleteBuilder();
			deleteBuilder.where()
					.eq("needsUpload", false)
					.and().eq("userId", userId)
					.and().eq("teamId", teamId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			L.e(e, "Could not delete slots! Aborting.");
			return;
		}

		if (slots.isEmpty()) {
			L.v("Got no slots from the back-end");
			return;
		}

		L.v("Got slots from the back-end: {0}", slots);

		slots = ReachabilitySlotSyncHelper.clipSlots(slots, from, to);

		List<Slot> split = new ArrayList<>(slots.size());

		for (Slot slot : slots) {
			split.addAll(slot.splitOnMidnight(2));
		}

		slots = split;

		// remove slots with a duration of 1 or less
		for (Iterator<Slot> iterator = slots.iterator(); iterator.hasNext(); ) {
			Slot slot = iterator.next();
			// Removal goes through the iterator to avoid ConcurrentModificationException.
			if (slot.getDuration() <= 1) {
				iterator.remove();
			}
		}

		for (Slot slot : slots) {
			try {
				// A failed insert is logged, and the remaining slots are still inserted.
				slotDao.create(slot);
			} catch (SQLException e) {
				L.e(e, "Could not insert slot! Slot: {0}", slot);
			}
		}
	}

	private static int pushSlots(TeamTelephoneClient client, DBHelper dbHelper, String userId, String teamId) throws SyncFailedException {

		Dao<Slot, Void> slotDao = DBHelper.getSlotDao(dbHelper);
		List<Slot> slots = null;

		try {
			slots = slotDao.queryForEq("needsUpload", true);
			// Only this user's pending slots in this team are selected.
			slots = slotDao.queryBuilder().where()
					.eq("needsUpload", true)
					.and().eq("userId", userId)
					.and().eq("teamId", teamId).query();
		} catch (SQLException e) {
			// A query failure counts as nothing to upload and returns 0.
			L.e(e, "Something went wrong while retrieving slots for upload");
		}

		if (slots == null || slots.isEmpty()) {
			L.v("No slots to upload");
			return 0;
		}

		L.v("Slots to upload: {0}", slots);

		int count = 0;

		try {

			// Sending stops at the first failure, and count holds the slots sent so far. Flags are
			// cleared only after every slot was sent, so a partial failure resends all of them
			// next time.
			for (Slot slot : slots) {
				client.setSlot(userId, teamId, slot.toDTO());
				count++;
			}

			UpdateBuilder<Slot, Void> builder = slotDao.updateBuilder();

			builder.where()
					.eq("needsUpload", true)
					.and().eq("teamId", teamId);

			builder.updateColumnValue("needsUpload", false);

			builder.update();

		} catch (RetrofitError e) {
			int httpStatus = RESTTask.getStatus(e);

			// Only 401/403 is raised. Other Retrofit errors return the partial count.
			if (httpStatus == 401 || httpStatus == 403) {
				L.d("httpStatus = {0}", httpStatus);
				throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
			}

		} catch (Exception e) {
			L.e(e, "Something went wrong while pushing Slots");
		}

		return count;
	}

	/**
	 * Also removes slots still pending upload. A SQLException is printed, not thrown.
	 */
	public static void deleteSlotsFromMember(DBHelper dbHelper, String userId, String teamId) {

		if (userId == null)
			throw new NullPointerException("Parameter 'userId' should not be null");

		Dao<Slot, Void> slotDao = DBHelper.getSlotDao(dbHelper);

		try {
			DeleteBuilder<Slot, Void> deleteBuilder = slotDao.deleteBuilder();
			deleteBuilder.where().eq("userId", userId).and().eq("teamId", teamId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the reachability slots of a user from the back-end
	 *
	 * @param from start of the period in millis
	 * @param to end of the period in millis
	 * @param userId the user whose slots are fetched
	 * @param teamId the team the slots belong to
	 * @return the fetched slots, or an empty list when the back-end has none
	 */
	private static List<Slot> fetchSlots(TeamTelephoneClient client, long from, long to, String userId, String teamId) throws RetrofitError, SyncFailedException {
		List<SlotDTO> response = null;

		try {
			// The back-end takes seconds, and the division truncates: 90500 ms becomes 90.
			response = client.getSlotsByUserId(userId, from / 1000, to / 1000, "both", teamId);
		} catch (RetrofitError e) {
			int httpStatus = RESTTask.getStatus(e);

			L.d("httpStatus = {0}", httpStatus);

			if (httpStatus == 401 || httpStatus == 403) {
				throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
			}
			// Any other failure is thrown on, so the caller keeps the stored slots.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		List<Slot> slots;

		if (response != null && response.size() != 0) {
			slots = new ArrayList<>(response.size());

			for (SlotDTO dto : response) {
				Slot slot = dto.toModel();

				/** Make sure these are set! */

				slot.setUserId(userId);
				slot.setTeamId(teamId);

				slots.add(slot);
			}
		} else {
			// No slots, or a null body

			slots = new ArrayList<>(0);
		}

		return slots;
	}

}
