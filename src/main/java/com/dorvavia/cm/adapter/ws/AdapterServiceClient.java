/*
 * Base for Jersey clients of the adapter web services, holding the base resource that requests are
 * built from. handleErrors runs a request and turns a Jersey error response into a CMS exception,
 * returning null for not-found statuses. Any other failure becomes a service-unavailable
 * exception.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.StatusCode;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.util.concurrent.Callable;

public class AdapterServiceClient {
	/**
	 * The resource that this class will make requests for, i.e what the base url is.
	 */
	protected WebResource _service;

	/**
	 * Leaves _service null, so resourceForContent works only after a subclass sets it.
	 */
	public AdapterServiceClient() {
	}
	
	public AdapterServiceClient(WebResource service) {
		_service = service;
	}

	protected ErrorResponse getErrorResponse(UniformInterfaceException e) {
		try {
			// Buffering the body lets the catch path reset the stream and read it again as plain
			// text.
			e.getResponse().bufferEntity();
			ErrorResponse error = e.getResponse().getEntity(
					ErrorResponse.class);
			return error;
		} catch (Exception ce) {
			int status = e.getResponse().getStatus();
			String message = "";
			try {
				e.getResponse().getEntityInputStream().reset();
				message = e.getResponse().getEntity(String.class);
			} catch (Exception re) {
			}
			throw new CMSServiceUnavailableException(50300,
					"Web service not found: " + status + " " + message);
		}		
	}
	
	protected WebResource resourceForContent(String id) {
		// Id "abc" gives path "/abc" with query parameter format=xml.
		return _service.path("/" + id).queryParam("format", "xml");
	}

	protected <T> T handleErrors(Callable<T> callable) {
		try {

			return callable.call();

		} catch (UniformInterfaceException e) {

			ErrorResponse error = getErrorResponse(e);
			
			// A not-found status becomes a null result instead of an exception.
			if (StatusCode.isNotFoundException(error.statusCode)){
				return null;
			} else {
				throw error.exception();
			}

		} catch (Exception e) {

			throw new CMSServiceUnavailableException(e.getMessage());

		}
	}

}
