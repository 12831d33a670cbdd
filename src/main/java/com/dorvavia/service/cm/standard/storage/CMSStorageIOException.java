/*
 * Storage exception whose public constructors fix the status code at 500. The protected
 * constructor lets serializationSafeInstance rebuild copies that keep this subclass type and any
 * status code.
 */
package com.dorvavia.service.cm.standard.storage;

import com.dorvavia.service.cm.api.CMSServerException;

public class CMSStorageIOException extends CMSStorageException {

	private static final long serialVersionUID = -1;

	public CMSStorageIOException(String msg)
    {
        super(500, msg);
    }

    public CMSStorageIOException(String msg, Exception cause)
    {
        super(500, msg, cause);
    }

	protected CMSStorageIOException(int statusCode, String message) {
		super(statusCode, message);
	}

    @Override
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSStorageIOException(statusCode, message);
    }
}
