package com.dorvavia.cm.webservice;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface to view content. 
 * 
 *
 */
public interface ContentResponse {

	/**
	 * Writes the content that this ContentResponse contains to the Writer.
	 * @param _writer
	 * @throws IOException
	 */
	public void write(Writer _writer) throws IOException;

}
