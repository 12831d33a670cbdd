package com.dorvavia.mail.impl;

import com.dorvavia.mail.NewsLetterServer;

/**
 * This interface is needed for the client code. 
 */
public interface NewsLetterServerInternalRemote extends NewsLetterServer, AddressProviderConfigProvider {
}
