package com.dorvavia.cm.client;

/**
 * Used to decide if and what encoding to use for a downloaded file.
 */
public enum FilenameEncoding
{    
	/**
	 * Just the real filename is used.
	 */
	NONE, 
	
	/**
	 * Filename is encoded as hex characters referring to US-ASCII codes.
	 */
	ASCII,
	
	/**
	 * Filename is split at the last dot in the file name and digits are
	 * inserted, surrounded with dots in the output. Example:
	 * 
	 * <pre>
	 * filename.jpg -> filename.1234567.jpg
	 * </pre>
	 */
	NUMBERED;
}
