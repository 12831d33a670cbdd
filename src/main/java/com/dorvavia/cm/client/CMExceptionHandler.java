/*
 * Builds client-side exceptions from server-side ones. Not-found errors are turned into finder
 * exceptions that wrap a javax.ejb.FinderException, and security errors become
 * PermissionDeniedException wrappers. Status 40420 marks a disconnected server in both directions:
 * createCMSNotFoundException stamps it on service-unavailable errors, and createFinderException
 * turns it into ServiceUnavailableFinderException. An unavailable server therefore ends up as an
 * exception that callers can detect through ServiceUnavailableCMException.
 */
package com.dorvavia.cm.client;

import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import javax.ejb.FinderException;

/** Factory of {@link CMException}s.
 *
 */
class CMExceptionHandler {


	EJBFinderException createFinderException(String message) {
		return new EJBFinderException(new FinderException(message));
    }

    EJBFinderException createFinderException(CMSNotFoundException e) {
        String message = e.getMessage();
        FinderException serverException = new FinderException(message);
        // Chains the original CMS exception so its status code and stack trace stay reachable.
        serverException.initCause(e);
        // status 40420: not connected to the server
        return (40420 == e.getStatusCode() ?
        		new ServiceUnavailableFinderException(serverException) : new EJBFinderException(serverException));
    }

    PermissionDeniedException createPermissionDeniedException(String msg, CMSSecurityException e) {
        com.dorvavia.user.server.PermissionDeniedException inner = new com.dorvavia.user.server.PermissionDeniedException(msg);
        inner.initCause(e);
        return new PermissionDeniedException(inner);
    }

    PermissionDeniedException createPermissionDeniedException(CMSSecurityException e) {
        String message = e.getMessage();
        // Replaces a null message with "" before building the server permission exception.
        if (message == null) {
            message = "";
        }
        return createPermissionDeniedException(message, e);
    }

    CMSNotFoundException createCMSNotFoundException(CMSServiceUnavailableException e) {
        // Uses status 40420 so that a later createFinderException call yields a
        // ServiceUnavailableFinderException.
        return new CMSNotFoundException(40420, "Unable to respond since disconnected from server", e);
    }

    CMSNotFoundException createCMSNotFoundException(String message, int statusCode) {
        return new CMSNotFoundException(statusCode, message);
    }

    CMRuntimeException createCMRuntimeException(Exception e) {
        return new CMRuntimeException(e);
    }

	/**
	 * The String constructor leaves no cause; the FinderException constructor uses the wrapped
	 * exception's toString, which includes its class name, as the message.
	 */
	static class EJBFinderException extends ContentOperationFailedException  {
		private static final long serialVersionUID = 1L;

		public EJBFinderException(String s) {
			super(s);
		}

		public EJBFinderException(FinderException e) {
			super(e.toString(), null, e);
		}
	}

	/**
	 * An {@link EJBFinderException} that also implements {@link ServiceUnavailableCMException}.
	 */
	static class ServiceUnavailableFinderException extends EJBFinderException implements ServiceUnavailableCMException {
		private static final long serialVersionUID = 1L;

		public ServiceUnavailableFinderException(FinderException e) {
			super(e);
		}
	}

	/**
	 * An {@link OperationNotAllowedException} wrapping a
	 * {@link com.dorvavia.user.server.PermissionDeniedException}.
	 */
	static class PermissionDeniedException extends OperationNotAllowedException {
		private static final long serialVersionUID = 1L;

		public PermissionDeniedException(com.dorvavia.user.server.PermissionDeniedException e) {
			super(e.toString(), null, e);
		}

		/**
		 * Return the wrapped {@link com.dorvavia.user.server.PermissionDeniedException}.
		 */
        public com.dorvavia.user.server.PermissionDeniedException getOriginalPermissionDeniedException() {
			// Returns the user-server exception passed to the constructor, typed back from
			// getCause.
			return (com.dorvavia.user.server.PermissionDeniedException) getCause();
		}
	}
}
