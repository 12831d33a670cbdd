/*
 * Signals an unavailable service as a RemoteException; its three constructors pass a message, a
 * wrapped exception, or both, to RemoteException.
 */
package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;

@PublicApi
public class ServiceUnavailableRemoteException extends RemoteException {

	public ServiceUnavailableRemoteException(String msg) {
		super(msg);
	}
	
	public ServiceUnavailableRemoteException(Exception e) {
		super(e.getMessage(), e);
	}

	public ServiceUnavailableRemoteException(String msg, Throwable e) {
		super(msg, e);
	}

}
