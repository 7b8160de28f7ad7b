/*
 * Carries a client's fields between backend JSON and the Client model: one constructor copies from
 * a Client, toModel builds a new Client back, and isValid checks the three identifying fields and
 * logs which ones failed. Contacts are copied into a fresh HashSet in both directions, while
 * address and extraInfo are handed over as the same references.
 */
package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Contact;
import com.velrovia.teamup.util.L;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ClientDTO implements ModelDTO<Client> {

	private String uuid;
	private String firstName;
	private String lastName;

	private String phone;
	private String clientGroupUuid;
	private String clientProfileUrl;

	private Set<Contact> contacts;

	/**
	 * Boxed, so it stays null when absent after parsing. getBirthDate returns it boxed.
	 */
	private Long birthDate;
	private Address address;
	private HashMap<String, Object> extraInfo;

	public ClientDTO() {
	}

	/**
	 * Because birthDate arrives as a primitive long and is boxed on assignment, the field is never
	 * null after this constructor; it stays null only on the no-argument path when no birth date
	 * is set.
	 */
	public ClientDTO(String uuid, String firstName, String lastName, String phone, String clientGroupUuid, String clientProfileUrl, Set<Contact> contacts, long birthDate, Address address, HashMap<String, Object> extraInfo) {
		this.uuid = uuid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
		this.clientGroupUuid = clientGroupUuid;
		this.clientProfileUrl = clientProfileUrl;
		this.contacts = contacts;
		this.birthDate = birthDate;
		this.address = address;
		this.extraInfo = extraInfo;
	}

	/**
	 * Copies every field from the model; the contacts set is rebuilt as a new HashSet, so adding
	 * to or removing from the DTO's set does not change the client's collection, but address and
	 * extraInfo are shared with the client.
	 */
	public ClientDTO(Client client) {
		this.uuid = client.getUuid();
		this.firstName = client.getFirstName();
		this.lastName = client.getLastName();
		this.phone = client.getPhone();
		this.clientGroupUuid = client.getClientGroupUuid();
		this.clientProfileUrl = client.getClientProfileUrl();
		this.birthDate = client.getBirthDate();
		this.address = client.getAddress();
		this.extraInfo = client.getExtraInfo();

		// A null contact collection is left as null rather than turned into an empty set.
		if (client.getContacts() != null)
			setContacts(new HashSet<Contact>(client.getContacts()));
	}

	public String getUuid() {
		return uuid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getClientGroupUuid() {
		return clientGroupUuid;
	}

	public String getClientProfileUrl() {
		return clientProfileUrl;
	}

	public Set<Contact> getContacts() {
		return contacts;
	}

	public Long getBirthDate() {
		return birthDate;
	}

	public Address getAddress() {
		return address;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setClientGroupUuid(String clientGroupUuid) {
		this.clientGroupUuid = clientGroupUuid;
	}

	public void setClientProfileUrl(String clientProfileUrl) {
		this.clientProfileUrl = clientProfileUrl;
	}

	public void setContacts(Set<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * Takes a primitive, so once this is called the birth date is never null.
	 */
	public void setBirthDate(long birthDate) {
		this.birthDate = birthDate;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public HashMap<String, Object> getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(HashMap<String, Object> extraInfo) {
		this.extraInfo = extraInfo;
	}

	@Override
	public String toString() {
		return "ClientDTO{" +
				"uuid='" + uuid + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", phone='" + phone + '\'' +
				", clientGroupUuid='" + clientGroupUuid + '\'' +
				", clientProfileUrl='" + clientProfileUrl + '\'' +
				", contacts=" + contacts +
				", birthDate=" + birthDate +
				", address=" + address +
				", extraInfo" + extraInfo +
				'}';
	}

	@Override
	public Client toModel() {
		// Builds a new Client with its own copy of the contacts set, where null stays null; the
		// argument after phone is passed as null, so that value never comes from this DTO.
		return new Client(
				uuid,
				firstName,
				lastName,
				address,
				birthDate,
				clientGroupUuid,
				clientProfileUrl,
				(contacts == null) ? null : new HashSet<Contact>(contacts),
				phone,
				null,
				extraInfo
		);
	}

	@Override
	public boolean isValid() {
		// All three of uuid, firstName and lastName must be non-null and non-empty;
		// whitespace-only strings still pass, since TextUtils.isEmpty checks only for null or
		// length zero.
		boolean valid = !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);

		if(!valid) {
			// Logs one boolean per field, true meaning present: uuid "a1", firstName "" and
			// lastName "Smith" log true, false, true, followed by the whole DTO through toString.
			L.w("Client is not valid! False indicates a problem: uuid={0}, firstName={1}, lastName={2}",
					!TextUtils.isEmpty(uuid), !TextUtils.isEmpty(firstName), !TextUtils.isEmpty(lastName));
			L.w("Client: {0}", this);
		}

		return valid;
	}
}
