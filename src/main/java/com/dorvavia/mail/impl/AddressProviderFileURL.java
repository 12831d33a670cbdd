package com.dorvavia.mail.impl;

import com.dorvavia.mail.FlatFileAddressProvider;
import com.dorvavia.mail.Recipient;
import com.dorvavia.user.server.Caller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An AddressProvider suitable for using with the Newsletter Server.
 * This implementation reads one e-mail address per line from the URL
 * specified in it's constructor.
 */
public class AddressProviderFileURL implements FlatFileAddressProvider, Serializable {

    static final long serialVersionUID = -1744983745990059673L;

    private URL url;

    /**
     * Create a new AddressProviderFile object for the given filename
     */
    public AddressProviderFileURL(String addressFileName) {
        try {
            url = new URL(addressFileName);
        } catch (MalformedURLException e) {
            url = null;  // failed.
        }
    }

    /**
     * Create a new AddressProviderFile object for the given file
     */
    public AddressProviderFileURL(URL addressFile) {
        url = addressFile;
    }

    /**
     * Return the Collection of all addresses stored in this AddressProviderFile.
     * The caller is not used in this implementation.
     */
    public Collection getAddresses(Caller caller) {
        // forward call with cutoff number=-1 (= no cutoff)
        return getAddresses(-1);
    }

    /**
     * Get Collection of Recipient for all e-mail addresses in this file.
     *
     * @param limit Returns only the first limit entries of all addresses. If this is negative,
     *              all addresses will be returned.
     *
     */
    public Collection getAddresses(int limit) {
        // return addresses in collection
        //
        // note: we have no caching of addresses here.

        ArrayList al = new ArrayList();

        try {

            if (url != null) {

                InputStreamReader isr = new InputStreamReader(url.openStream());
                BufferedReader buf = new BufferedReader(isr);

                {
                    String line = buf.readLine();
                    int count = 0;
                    while (line != null && (limit < 0 || count < limit)) {
                        line = line.trim();
                        if (line.length() > 0) {
                            al.add(new Recipient(line));
                        }
                        line = buf.readLine();
                        count++;
                    }
                    buf.close();
                }
            }

        } catch (IOException e) {
            /* ignore it - we just return the empty collection */
        }
        return al;
    }

    /**
     * returns total number of addresses.
     * This is meaningful only if the URL points to a static file.
     */
    public int size() {
        return getAddresses(-1).size();
    }

    /**
     * Get the setting of this address provider (i.e. the URL)
     */
    public String getSetting() {
        if (url != null) {
            return url.toString();
        } else {
            return "";
        }
    }

    public URL getURL() {
        return url;
    }

    /*
     * Test routines
     */
    public static void main(String[] args) {
        AddressProviderFileURL ap = new AddressProviderFileURL(args[0]);

        Iterator addressIt = ap.getAddresses(3).iterator();
        while (addressIt.hasNext()) {
            System.err.println(addressIt.next());
        }
        System.err.println(ap.size() + " total");
    }
}
