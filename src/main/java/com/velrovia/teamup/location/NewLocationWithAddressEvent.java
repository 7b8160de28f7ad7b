/*
 * Carries one Address in a public final field that the constructor sets once.
 */
package com.velrovia.teamup.location;

import com.velrovia.teamup.model.Address;

public class NewLocationWithAddressEvent {

    public final Address address;

    public NewLocationWithAddressEvent(Address address) {
        this.address = address;
    }
}
