/*
 * Declares the output template form that receives both the servlet request and response;
 * SimpleContentDispatcher.directRender checks for this interface before the writer and stream
 * forms and returns its long result unchanged.
 */
package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public interface ServletOutputTemplate extends OutputTemplate
{
	public long render(ContentId[] path, String mode, HttpServletRequest request, HttpServletResponse response)
		throws CMException, IOException, ServletException;

}
