/*
 * Address provider that returns a fixed list of recipients captured at construction and ignores
 * the caller.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.mail.Recipient;
import com.dorvavia.user.server.Caller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Simple AddressProvider implementation that holds ArrayList of addresses.
 */
public class ConstantAddressProvider implements AddressProvider, Serializable {

    private ArrayList addresses;

    public ConstantAddressProvider(Collection addresses) {
        // Copies the given collection, so later changes to it do not reach this provider.
        this.addresses = new ArrayList(addresses);
    }

    public ConstantAddressProvider(Recipient[] addresses) {
        this.addresses = new ArrayList(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            this.addresses.add(addresses[i]);
        }
    }

    public Collection getAddresses(Caller caller) {
        // ArrayList.clone makes a shallow copy, so callers can change the returned collection
        // without touching the stored list.
        return (Collection) addresses.clone();
    }

}
