/*
 * Supplies a Jersey HTTP client, building a default one with Client.create for the superclass.
 */
package com.dorvavia.textmining;

import com.dorvavia.common.cache.ObjectProviderSingleton;
import com.sun.jersey.api.client.Client;

public class ClientProvider extends ObjectProviderSingleton<Client> {

	@Override
	protected Client fetchSingleton() {
		return Client.create();
	}
	
}
