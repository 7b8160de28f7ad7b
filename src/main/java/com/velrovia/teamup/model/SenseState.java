package com.velrovia.teamup.model;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.L;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

/**
 * This object holds the information of a {@link User}'s sense.
 */
public class SenseState implements Serializable {

	static final long serialVersionUID = -1863514416514763210L;

	public enum Type {
		
		REACHABILITY(R.drawable.ic_user_state_reachability, 100, "Reachability", Reachability.UNKNOWN.getValue()),
		AVAILABILITY(R.drawable.ic_user_state_availability, 102, "Availability", Availability.UNKNOWN.getValue()),
		LOCATION(R.drawable.ic_user_state_pin, 104, "Location", "");
		
		public final int iconId;
		public final long senseId;
		public final String senseName;
		public final String defaultValue;
		
		
		Type(int iconId, int senseId, String senseName, String defaultValue) {
			this.iconId = iconId;
			this.senseId = senseId;
			this.senseName = senseName;
			this.defaultValue = defaultValue;
		}
		
		/**
		 * Try to find a {@link Type} by name.
		 * @param name The name of the {@link Type} to find as a {@link String}.
		 * @return The found {@link Type}, or null if no {@link Type} is found.
		 */
		public static Type tryValueOf(String name) {
			if (name == null) {
				L.w("no State for name == null");
				return null;
			} else {
				try {
					// The input is upper-cased first, in English whatever the device's locale, so
					// "location" finds LOCATION. Any unknown name is logged and gives null instead
					// of throwing.
					return Type.valueOf(name.toUpperCase(Locale.ENGLISH));
				} catch (Exception e) {
					L.w("could not find a Status for name: {0}", name);
					return null;
				}
			}
		}
		
	}

	/** Returns the default value for the given {@link Type} */
	public static SenseState getDefault(final Type type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		switch (type) {
			case REACHABILITY:
				return new SenseState(type.senseId, type.senseName, Reachability.UNKNOWN.getValue(), false);
			case AVAILABILITY:
				return new SenseState(type.senseId, type.senseName, Availability.UNKNOWN.getValue(), false);
			case LOCATION:
				return new SenseState(type.senseId, type.senseName, "", false);
		}
		// Reached only if a Type constant has no case above. Java still needs a return or throw
		// after a switch on an enum.
		throw new RuntimeException("Unhandled case");
	}
	
	private Long uuid = null;
	private String name = null;
	private String value = null;
	private Boolean share = null;
	
	
	public SenseState() {
		
	}
	
	public SenseState(final Long uuid, final String name, final String value, final Boolean share) {
		this.uuid = uuid;
		this.name = name;
		this.value = value;
		this.share = share;
	}
	
	/**
	 * Uses the Type's sense id as uuid and its name as name, with share false.
	 */
	public SenseState(final Type type, final String value) {
		this(type.senseId, type.senseName, value, false);
	}


	public Long getUuid() {
		return uuid;
	}
	
	public String getName() {
		return name;
	}


	public String getValue() {

		if (this.value == null) {
			return null;
		}

		int locationValueStart = value.indexOf("(");
		int locationValueEnd = value.indexOf(")");

		// Strips a trailing "(coords)" part, so "Home (52.1, 4.3)" gives "Home " with the space
		// kept. A value without a "(" before a ")" is returned whole.
		if(locationValueStart >=0 && locationValueEnd >= 0 && locationValueStart < locationValueEnd) {
			return value.substring(0, locationValueStart);
		} else {
			return value;
		}

	}

	public LatLng getLocation() {

		if (this.value == null) {
			return null;
		}

		String coords = null;
		if (this.value.contains("(")) {
			// Value format is "geofencename (coords)"
			int locationValueStart = value.indexOf("(");
			int locationValueEnd = value.indexOf(")");

			if(locationValueStart < 0 || locationValueEnd < 0 || locationValueStart >= locationValueEnd) {
				return null;
			}
			// Keeps only the text between the last "(" that has a closing ")" and that ")". For
			// example, "Home (52.1, 4.3)" gives "52.1, 4.3".
			coords = value.replaceAll(".*\\((.*?)\\)", "$1");
		} else {
			// Value format is "coords"
			coords = this.value;
		}
		// Commas may have spaces around them. Anything other than exactly two parts yields null,
		// but two non-numeric parts make Double.valueOf throw NumberFormatException.
		String[] values = coords.split("\\s*,\\s*");
		if(values.length != 2) {
			return null;
		} else {
			return new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1]));
		}
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean getShare() {
		// A share that was never set reads as false.
		return this.share == null ? false : this.share;
	}
	
	public void setShare(Boolean share) {
		this.share = share;
	}

	/**
	 * Null when name is null or is not a Type name.
	 */
	public Type getType() {
		return Type.tryValueOf(name);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Identity is the uuid only, so two states with equal uuids are equal whatever their name,
		// value or share. contentEquals compares the rest.
		if (o == null || SenseState.class != o.getClass()) {
			return false;
		}
		
		final SenseState that = (SenseState) o;

		if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}


	/**
	 * Compares name, value and share but not uuid, the reverse of equals.
	 */
	public boolean contentEquals(final SenseState senseState) {
		if(senseState == null) {
			return false;
		}
		return
			// both should have a name (or both should not have a name)
			AbsSynchronizable.equals(this.name, senseState.name)
			// both should have the same value
			&& AbsSynchronizable.equals(this.value, senseState.value)
			// same share value
			&& AbsSynchronizable.equals(this.share, senseState.share)
		;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SenseState{")
			.append("uuid=").append(uuid)
			.append(", name='").append(name).append('\'')
			.append(", value='").append(value).append('\'')
			.append(", share=").append(share)
			.append('}');
		return sb.toString();
	}

}
