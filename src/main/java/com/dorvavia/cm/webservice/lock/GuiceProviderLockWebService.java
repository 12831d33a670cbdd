/*
 * Builds the Guice injector that the Jersey provider base class uses to inject the lock web
 * service, from the CM client looked up through the servlet context plus the JSON content
 * bindings.
 */
package com.dorvavia.cm.webservice.lock;

import com.google.inject.Guice;
import com.google.inject.Module;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.webservice.json.JsonContentModule;
import com.dorvavia.cm.webservice.servlet.GuiceJerseyProvider;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

public class GuiceProviderLockWebService extends
		GuiceJerseyProvider {

	public GuiceProviderLockWebService(@Context ServletContext context) {
		CmClient cmClient;

		try {
			cmClient = InternalApplicationUtil.getCmClient(context);
		} catch (ApplicationException e1) {
			// The checked lookup failure is wrapped unchecked, so the constructor fails without
			// declaring it.
			throw new RuntimeException(e1);
		}

		injector = Guice.createInjector(new Module[] { new LockWebServiceModule(cmClient),
                new JsonContentModule() });
	}
}
