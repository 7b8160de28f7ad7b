package com.velrovia.teamup.model;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.SlotDTO;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.TimeHeader;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * A time slot of a user in a team, with a reachability value.
 */
@DatabaseTable
public class Slot {

	public static class Column {
		public static final String RECURSIVE = "recursive";
		public static final String NEEDS_UPLOAD ="needsUpload";
		public static final String USER_ID = "userId";
		public static final String TEAM_ID = "teamId";
		public static final String START = "start";
		public static final String END = "end";
		public static final String TEXT = "text";
	}

	// Known values
	public static final String VALUE_REACHABLE = "com.ask-cs.State.Available";
	public static final String VALUE_UNREACHABLE = "com.ask-cs.State.Unavailable";
	public static final String VALUE_SECOND_LINE = "secondline";

	@DatabaseField(columnName = Column.RECURSIVE)
	private boolean recursive = false;

	@DatabaseField(columnName = Column.NEEDS_UPLOAD)
	private boolean needsUpload = false;
	
	@DatabaseField(columnName = Column.USER_ID)
	private String userId;

	@DatabaseField(columnName = Column.TEAM_ID)
	private String teamId;

	@DatabaseField(columnName = Column.START)
	private long start;

	@DatabaseField(columnName = Column.END)
	private long end;

	@DatabaseField(columnName = Column.TEXT)
	private String text;

	public Slot(){

	}

	public Slot(final Slot slot) {
		this(slot.userId, slot.teamId, slot.start, slot.end, slot.recursive, slot.text, slot.needsUpload);
	}

	public Slot(final String userId, final String teamId, final long start, final long end, final boolean recursive,
			final String text) {
		this(userId, teamId, start, end, recursive, text, false);
	}

	public Slot(final String userId, final String teamId, final long start, final long end, final boolean recursive,
			final String text, final boolean needsUpload) {
		this.userId = userId;
		this.teamId = teamId;
		this.start = start;
		this.end = end;
		this.recursive = recursive;
		this.text = text;
		this.needsUpload = needsUpload;
	}

	public boolean isNeedsUpload() {
		return needsUpload;
	}

	public void setNeedsUpload(final boolean needsUpload) {
		this.needsUpload = needsUpload;
	}

	/**
	 * Get the text (reachability value) of the {@link Slot}.
	 * @return The value as a String.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Get the start time of the slot. The time is represented in millisecond
	 * since midnight, January 1, 1970 UTC.
	 * @return The {@link Slot}'s start time
	 */
	public long getStart() {
		return start;
	}

	/**
	 * Sets the start time for the {@link Slot}
	 * @param start The time in milliseconds since January 1, 1970 midnight UTC
	 */
	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * Get the end time of the slot. The time is represented in millisecond
	 * since midnight, January 1, 1970 UTC.
	 * @return The {@link Slot}'s end time
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * Sets the end time for the {@link Slot}
	 * @param end The time in milliseconds since January 1, 1970 midnight UTC
	 */
	public void setEnd(long end) {
		this.end = end;
	}

	public Date getStartAsDate(){
		return new Date(start);
	}

	public Date getEndAsDate(){
		return new Date(end);
	}

	public boolean isRecursive() {
		return recursive;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public boolean isCrossingMidnight() {
		// Uses the default time zone. A slot ending exactly at midnight counts as crossing, unlike
		// in splitOnMidnights.
		final DateTime startMidnight = new LocalDate(start).toDateTimeAtStartOfDay();
		final DateTime endMidnight = new LocalDate(end).toDateTimeAtStartOfDay();
		return !endMidnight.equals(startMidnight);
	}

	public boolean isStartTimeAfterNow() {
		return start > System.currentTimeMillis();
	}

	public Reachability getReachability() {
		// The two state values match in any case, the second-line value only exactly. Null or any
		// other text reads as POSSIBLY_REACHABLE.
		if (VALUE_REACHABLE.equalsIgnoreCase(text)) {
			return Reachability.REACHABLE;
		} else if (VALUE_UNREACHABLE.equalsIgnoreCase(text)) {
			return Reachability.UNREACHABLE;
		} else if (VALUE_SECOND_LINE.equals(text)) {
			return Reachability.SECOND_LINE;
		} else {
			// assume possibly reachable
			return Reachability.POSSIBLY_REACHABLE;
		}
	}

	/** Sets the text to the value matching the given {@link Reachability} */
	public void setReachability(Reachability reachability) {
		if (Reachability.REACHABLE.equals(reachability)) {
			text = VALUE_REACHABLE;
		} else if (Reachability.UNREACHABLE.equals(reachability)) {
			text = VALUE_UNREACHABLE;
		} else if (Reachability.SECOND_LINE.equals(reachability)) {
			text = VALUE_SECOND_LINE;
		} else {
			// Any other reachability, including null, clears the text, which getReachability reads
			// back as POSSIBLY_REACHABLE.
			text = null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Slot)) {
			return false;
		}

		final Slot slot = (Slot) o;

		// Equality ignores teamId and needsUpload. hashCode uses the same fields, so equal slots
		// hash alike.
		if (start != slot.start) {
			return false;
		}
		if (end != slot.end) {
			return false;
		}
		if (recursive != slot.recursive) {
			return false;
		}
		if (text != null ? !text.equals(slot.text) : slot.text != null) {
			return false;
		}
		return !(userId != null ? !userId.equals(slot.userId) : slot.userId != null);
	}

	@Override
	public int hashCode() {
		// Folds each 64-bit time into an int by XOR of its high and low halves.
		int result = (int) (start ^ (start >>> 32));
		result = 31 * result + (int) (end ^ (end >>> 32));
		result = 31 * result + (recursive ? 1 : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Slot{");
		sb.append("start=").append(start);
		sb.append(", end=").append(end);
		sb.append(", recursive=").append(recursive);
		sb.append(", text='").append(text).append('\'');
		sb.append(", needsUpload=").append(needsUpload);
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", teamId='").append(teamId).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public enum Sort implements SortOption<Slot> {

		TIME(R.string.sort_creation_time, new StartTimeComparator(), new StartTimeHeaderFactory())

		;

		public final int i18nTitleResId;
		public final Comparator<Slot> comparator;
		public final HeaderFactory<Slot> headerFactory;

		Sort(final int i18nTitleResId, final Comparator<Slot> comparator, final HeaderFactory<Slot> headerFactory) {
			this.i18nTitleResId = i18nTitleResId;
			this.comparator = comparator;
			this.headerFactory = headerFactory;
		}

		@Override
		public int getI18nTitleResId() {
			return 0;
		}

		@Override
		public Comparator<Slot> getComparator() {
			return comparator;
		}

		@Override
		public HeaderFactory<Slot> getHeaderFactory() {
			return headerFactory;
		}
	}

	protected static class StartTimeComparator implements Comparator<Slot> {
		@Override
		public int compare(final Slot s1, final Slot s2) {
			// Compares explicitly instead of subtracting, since the long difference cast to int
			// can overflow and flip the sign.
			return (s1.getStart() < s2.getStart()) ? -1 : (s1.getStart() == s2.getStart()) ? 0 : 1;
		}
	}

	protected static class StartTimeHeaderFactory implements HeaderFactory<Slot> {

		@Override
		public boolean needsHeader(final Slot s1, final Slot s2) {
			// A null slot counts as the UNKNOWN header, so a neighbour gets a header whenever its
			// own header differs from that.
			final TimeHeader h1 = s1 != null ? TimeHeader.getHeader(s1.getStart()) : TimeHeader.UNKNOWN;
			final TimeHeader h2 = s2 != null ? TimeHeader.getHeader(s2.getStart()) : TimeHeader.UNKNOWN;
			return !h1.equals(h2);
		}

		@Override
		public Header produce(final Context context, final Slot slot) {
			final TimeHeader header = TimeHeader.getHeader(slot.getStart());
			return new Header(header.getString(context));
		}
	}

	public SlotDTO toDTO() {
		return new SlotDTO(this);
	}

	/**
	 * Splits this slot if it crosses midnight, so that no slots remain that cross midnight.
	 * @param sizeLimit Maximum size of the resulting list (if smaller than 2, no limit).
	 * @return List of slots that do not cross midnight
	 */
	public List<Slot> splitOnMidnight(int sizeLimit) {
		return splitOnMidnights(this, sizeLimit);
	}

	/**
	 * Splits at each local midnight. For example, 22:00 on day 1 to 02:00 on day 3 gives three
	 * pieces: 22:00–00:00, all of day 2, and 00:00–02:00 on day 3. A slot ending exactly at
	 * midnight is not split at that last midnight. The Joda Interval built here throws
	 * IllegalArgumentException if end is before start.
	 */
	public static List<Slot> splitOnMidnights(final Slot slot, final int sizeLimit) {
		final String userId = slot.getUserId();
		final String teamId = slot.getTeamId();

		// calculate midnight crossings
		final Interval interval = new Interval(slot.getStart(), slot.getEnd());
		int midnights = getCountOfMidnights(interval);
		if (midnights > 0) {
			// For example, 22:00 to the next 00:00 counts one midnight, which is dropped here, so
			// the slot is returned unsplit.
			if (slot.getEnd() == new DateTime(slot.getEnd()).withTimeAtStartOfDay().getMillis()) {
				// Slot ends at a midnight, so we can take one away from the overall midnight count
				midnights--;
			}
		}

		if (midnights == 0) {
			// Nothing to do, no midnight crossings
			return Collections.singletonList(slot);
		}
		
		// This path ignores sizeLimit and always yields two pieces, both with needsUpload false.
		if (midnights == 1) {
			// simple case, only one midnight crossing
			final List<Slot> thisList = new ArrayList<Slot>(2);
			final long nextMidnight = new LocalDate(slot.getStart()).plusDays(1).toDateTimeAtStartOfDay().getMillis();
			thisList.add(new Slot(userId, teamId, slot.getStart(), nextMidnight, slot.isRecursive(), slot.getText()));
			thisList.add(new Slot(userId, teamId, nextMidnight, slot.getEnd(), slot.isRecursive(), slot.getText()));
			return thisList;
		}

		// the size limit is only used if it is at least 2
		final boolean limited = sizeLimit >= 2;

		final List<Slot> thisList = new ArrayList<Slot>(midnights + 1);

		// first piece
		long currentMidnight = new LocalDate(slot.getStart()).plusDays(1).toDateTimeAtStartOfDay().getMillis();
		thisList.add(new Slot(userId, teamId, slot.getStart(), currentMidnight, slot.isRecursive(), slot.getText()));

		// intermediate pieces, each spanning a whole day
		final int intermediates = midnights - 1;
		// With a limit, pieces stop being added once the list holds sizeLimit slots, so the result
		// can stop short of the slot's end. For example, three midnights with sizeLimit 2 give the
		// first piece and one full day only.
		for (int day = 0; limited ? day < intermediates && thisList.size() < sizeLimit : day < intermediates; day++) {
			// Copying the slot keeps its needsUpload flag on intermediate pieces, while first and
			// last pieces are built with needsUpload false.
			Slot newSlot = new Slot(slot);
			newSlot.setStart(currentMidnight);
			// Each intermediate piece ends at the next local midnight, which is 23 or 25 hours on
			// a daylight-saving change.
			currentMidnight = new LocalDate(currentMidnight).plusDays(1).toDateTimeAtStartOfDay().getMillis();
			newSlot.setEnd(currentMidnight);
			thisList.add(newSlot);
		}

		// last piece, only if the size limit allows it
		if (!limited || thisList.size() < sizeLimit) {
			thisList.add(new Slot(userId, teamId, currentMidnight, slot.getEnd(), slot.isRecursive(), slot.getText()));
		}

		return thisList;
	}

	/**
	 * Counts whole days from the start's midnight to the end, so 23:00 to 01:00 the next day gives
	 * 1.
	 */
	private static int getCountOfMidnights(final Interval interval) {
		final DateTime startMidnight = interval.getStart().withTimeAtStartOfDay();
		final Interval midnightInterval = interval.withStart(startMidnight);
		final Days midnightDays = Days.daysIn(midnightInterval);
		return midnightDays.getDays();
	}

	public static boolean canMerge(final Slot slot1, final Slot slot2) {
		return slot1 != null && slot2 != null && slot1.canMerge(slot2);
	}

	/**
	 * All must hold: the slots touch within one second, they overlap, and they share text, user
	 * and team.
	 */
	public boolean canMerge(final Slot slot) {
		if (slot == null) {
			return false;
		}
		if (!isAdjacent(slot)) {
			return false;
		}
		if (!overlaps(slot)) {
			return false;
		}
		if (!TextUtils.equals(text, slot.text)) {
			return false;
		}
		if (!TextUtils.equals(userId, slot.userId)) {
			return false;
		}
		if (!TextUtils.equals(teamId, slot.teamId)) {
			return false;
		}
		return true;
	}

	/** Merges two slots without changing the input, returns the merged slot as a copy */
	public static Slot merge(final Slot slot1, final Slot slot2) {
		if (!canMerge(slot1, slot2)) {
			throw new IllegalStateException("Parameters slot1 and slot2 are not mergeable!");
		}
		// sanity check
		if (!TextUtils.equals(slot1.text, slot2.text)) {
			throw new IllegalArgumentException("Both slot.text values should equal");
		}
		// The merged slot takes recursive, user, team and needsUpload from slot1 and spans from
		// the earliest start to the latest end.
		final Slot merged = new Slot(slot1);
		merged.setStart(Math.min(slot1.start, slot2.start));
		merged.setEnd(Math.max(slot1.end, slot2.end));
		return merged;
	}

	public static boolean overlaps(final Slot s1, final Slot s2) {
		return s1 != null && s2 != null && s1.overlaps(s2);
	}

	public boolean overlaps(final Slot s) {
		if (s == null) {
			return false;
		}
		// True when s starts or ends inside this slot, or holds all of it, boundaries included.
		if (s.start >= this.start && s.start <= this.end) {
			return true;
		}
		if (s.end >= this.start && s.end <= this.end) {
			return true;
		}
		if (s.start <= this.start && s.end >= this.end) {
			return true;
		}
		return false;
	}

	/** Returns true if one slot ends within 1 second of the start of the other */
	public static boolean isAdjacent(final Slot slot1, final Slot slot2) {
		return slot1 != null && slot2 != null && slot1.isAdjacent(slot2);
	}

	/** Returns true if one slot ends within 1 second of the start of the other */
	public boolean isAdjacent(final Slot slot) {
		if (slot == null) {
			return false;
		}
		// Either order counts: this end near the other's start, or the other's end near this
		// start, within 1000 ms.
		if (Math.abs(this.end - slot.start) <= 1000) {
			return true;
		}
		if (Math.abs(slot.end - this.start) <= 1000) {
			return true;
		}
		return false;
	}

	public long getDuration() {
		return this.end - this.start;
	}

	public static boolean isMilliSecondBeforeNextMidnight(long timeMillis){
		DateTime originalDate = new DateTime(timeMillis);
		// For example, 23:59:59.999 local time is 1 ms before the next midnight and gives true.
		long endOfDay =  originalDate.plusDays(1).withTimeAtStartOfDay().getMillis();
		long diff =  endOfDay - timeMillis;
		return diff == 1; // 1 millisecond before the end of the day.
	}

	public boolean isEndOneMilliSecondBeforeNextMidnight(){
		return isMilliSecondBeforeNextMidnight(end);
	}

	public boolean endsOnMidnight() {
		// True only when end is exactly a local midnight.
		final DateTime endMidnight = new LocalDate(end).toDateTimeAtStartOfDay();
		return endMidnight.getMillis() == end;
	}
	
}
