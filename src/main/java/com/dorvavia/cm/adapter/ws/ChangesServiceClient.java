/*
 * Fetches the change list from the changes resource, adding a since query parameter when one is
 * given. It overrides handleErrors so that every error response, not-found included, is thrown as
 * the exception built from the error body rather than returned as null. It uses its own resource
 * field, not the base class's _service.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.util.concurrent.Callable;

public class ChangesServiceClient extends AdapterServiceClient {
	private final WebResource _resource;

	public ChangesServiceClient(WebResource resource) {
		_resource = resource;
	}

	public ChangeList fetch(final String since)	throws UniformInterfaceException {
		return handleErrors(new Callable<ChangeList>(){
			@Override
			public ChangeList call() throws Exception {
				WebResource r = _resource;
				if (since != null) {
					// Without since, the unfiltered resource is requested.
					r = _resource.queryParam("since", since);
				}
				return r.get(ChangeList.class);
			}
		});
	}

	@Override
	protected <T> T handleErrors(Callable<T> callable) {
		try {
			return callable.call();
		} catch (UniformInterfaceException e) {
			ErrorResponse error = getErrorResponse(e);
			throw error.exception();
		} catch (Exception e) {
			throw new CMSServiceUnavailableException(e.getMessage());
		}
	}
}
