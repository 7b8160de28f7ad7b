/*
 * Transfers a named sense state and its share flag, and withholds the value unless sharing is
 * explicitly on. Both constructors pass through the same check, while the setters and toModel hand
 * fields over unchanged.
 */
package com.velrovia.teamup.connection.client;

import com.velrovia.teamup.model.SenseState;

public class SenseStateDTO {

	private Long uuid = null;
	private String name = null;
	private String value = null;
	private Boolean share = null;

	public SenseStateDTO(Long uuid, String name, String value, Boolean share) {
		this.uuid = uuid;
		this.name = name;
		this.value = value;
		this.share = share;

		// Only Boolean.TRUE keeps the value; null or false clears it, so share null with value
		// "42" ends with value null. The null test comes first so that a null share is never
		// unboxed.
		if(share == null || !share) {
			this.value = null;
		}
	}

	/**
	 * Delegates to the main constructor, so values read from a model are also cleared when they
	 * are not shared.
	 */
	public SenseStateDTO(SenseState model) {
		this(model.getUuid(), model.getName(), model.getValue(), model.getShare());
	}

	public Long getUuid() {
		return uuid;
	}

	public SenseState toModel() {
		return new SenseState(uuid, name, value, share);
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getShare() {
		return share;
	}

	public void setShare(Boolean share) {
		this.share = share;
	}

	@Override
	public String toString() {
		return "SenseStateDTO{" +
				"uuid=" + uuid +
				", name='" + name + '\'' +
				", value='" + value + '\'' +
				", share=" + share +
				'}';
	}
}
