/*
 * A thin public facade over EjbCmClientImpl. The constructor builds the implementation into the
 * inherited _impl field, and every method casts _impl back to EjbCmClientImpl to forward its EJB
 * environment, naming-context and user-service calls.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.naming.Context;

@PublicApi
public class EjbCmClient extends CmClientBase implements CmClient, NeedHeartbeat,
		UserServiceClient {
	public EjbCmClient() {
		this("cm", "client");
	}

	public EjbCmClient(String moduleName, String componentName)
			throws IllegalArgumentException {
		_impl = new EjbCmClientImpl(moduleName, componentName);
	}

	public EjbEnvironment getEjbEnvironment() {
		return ((EjbCmClientImpl) _impl).getEjbEnvironment();
	}

	public Context getEjbContext() {
		return ((EjbCmClientImpl) _impl).getEjbContext();
	}

	/**
	 * The implementation stores a copy of the argument and calls ensureStateNew first, so a later
	 * change to the caller's object has no effect.
	 */
	public void setEjbEnvironment(EjbEnvironment ejbEnvironment)
			throws IllegalApplicationStateException, IllegalArgumentException {
		((EjbCmClientImpl) _impl).setEjbEnvironment(ejbEnvironment);
	}

	@Override
	@Deprecated
	public UserService getUserService() {
		return ((EjbCmClientImpl) _impl).getUserService();
	}
}
