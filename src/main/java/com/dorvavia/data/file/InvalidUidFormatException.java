package com.dorvavia.data.file;

/**
 * This exception is thrown, when the given parameter isn't a uid on format '00b0e5dfeb16b5ee2844b0260e79f944'. It results in a 400 response to the client.
 * 
 *
 */
public class InvalidUidFormatException extends RuntimeException {

	private static final long serialVersionUID = 3930012196953739732L;

	/**
	 * Unchecked, so it passes through FileService methods that declare only IOException. Uid
	 * validation uses this form without a message.
	 */
	public InvalidUidFormatException() {
	}

	public InvalidUidFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidUidFormatException(String message) {
		super(message);
	}

	public InvalidUidFormatException(Throwable cause) {
		super(cause);
	}
}
