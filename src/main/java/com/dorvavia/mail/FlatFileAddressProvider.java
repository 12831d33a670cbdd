package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.URL;

/**
 * Specialized AddressProvider whose list of addresses is a flat file
 * found at a URL. Implementations should preferably be instantiated
 * using the AddressProviderFactory.
 */
@PublicApi
public interface FlatFileAddressProvider extends AddressProvider
{
    /**
     * Returns the URL where the address list can be found.
     */
    URL getURL();
}
