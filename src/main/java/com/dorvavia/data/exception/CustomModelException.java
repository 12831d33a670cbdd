package com.dorvavia.data.exception;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exception to be thrown from a custom model controller to control error response.
 *
 */
@PublicApi
public class CustomModelException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public CustomModelException() {
		this((String)null);
	}

	public CustomModelException(String message) {
		this(message, null);
	}

	public CustomModelException(String message, Throwable throwable) {
	    // Every constructor without a status argument ends here, so those errors report HTTP 400.
	    this(400, message, throwable);
	}

    public CustomModelException(Throwable throwable) {
        this(null, throwable);
    }

    /**
     * Only this constructor sets a status other than 400. getStatus returns it unchanged.
     */
    public CustomModelException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }


	/**
	 * Return the http status code of the error.
	 *
	 * @return Http Status code for this error.
	 */
	public int getStatus() {
		return status;
	}
}
