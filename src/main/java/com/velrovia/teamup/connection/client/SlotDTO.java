/*
 * Holds a time slot in whole seconds for transfer while the Slot model uses milliseconds: the Slot
 * constructor divides by 1000 and toModel multiplies back.
 */
package com.velrovia.teamup.connection.client;

import com.velrovia.teamup.model.Slot;

public class SlotDTO implements ModelDTO<Slot> {

	public static final String VALUE_REACHABLE = "com.ask-cs.State.Available";
	public static final String VALUE_UNREACHABLE = "com.ask-cs.State.Unavailable";

	private long start;
	private long end;
	private boolean recursive = false;
	private String text;

	public SlotDTO() {
	}

	public SlotDTO(long start, long end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public SlotDTO(long start, long end, boolean recursive) {
		this.start = start;
		this.end = end;
		this.recursive = recursive;
	}

	public SlotDTO(Slot slot) {
		// Integer division drops sub-second parts: a start of 1,500 ms becomes 1 s and comes back
		// from toModel as 1,000 ms.
		this.start = slot.getStart() / 1000;
		this.end = slot.getEnd() / 1000;
		this.recursive = slot.isRecursive();
		this.text = slot.getText();
	}

	@Override
	public Slot toModel() {
		// The first two arguments are null, so the rebuilt Slot gets nothing in them from this
		// DTO.
		return new Slot(
				null,
				null,
				start * 1000,
				end * 1000,
				recursive,
				text);
	}

	@Override
	public String getUuid() {
		return null;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public String toString() {
		return "SlotDTO{" +
				"start=" + start + " (seconds)" +
				", end=" + end + " (seconds)" +
				", recursive=" + recursive +
				", text='" + text + '\'' +
				'}';
	}
}
