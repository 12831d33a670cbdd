package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputStreamOutputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.client.WriterOutputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A dispatcher that can render output templates implementing any of
 * {@link ServletOutputTemplate ServletOutputTemplate}, {@link WriterOutputTemplate WriterOutputTemplate}
 * or {@link OutputStreamOutputTemplate OutputStreamOutputTemplate}.
 *
 * <b>Note:</b> {@link HttpServletResponse response} and {@link javax.servlet.http.HttpServletRequest request} objects
 * can <em>only</em> be used when rendering output using the ServletOutputTemplate interface. Otherwise, the
 * output template gets either a {@link java.io.OutputStream output stream} or a {@link PrintWriter writer}.
 *
 */

@PublicApi
public class SimpleContentDispatcher extends AbstractContentDispatcher {
    private static final Logger LOG = Logger.getLogger(SimpleContentDispatcher.class.getName());

    /**
     * Calls the render method of the output template that matches its type, passing the request and
     * response, the response writer or the response output stream.
     *
     * @param path
     * @param mode
     * @param ot
     * @param request
     * @param response
     * @return -16 if output template is not a {@link ServletOutputTemplate ServletOutputTemplate},
     *         {@link OutputStreamOutputTemplate OutputStreamOutputTemplate} or
     *         {@link WriterOutputTemplate WriterOutputTemplate}. The return value of the called render method
     *         otherwise.
     * @throws CMException
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public long directRender(ContentId[] path, String mode, OutputTemplate ot, HttpServletRequest request, HttpServletResponse response) throws CMException, IOException, ServletException {
        LOG.log(Level.FINE, "Looking for render method on output template", new Object[] {path, mode, ot});
        
    	// The order matters: a template implementing several interfaces is rendered as
    	// ServletOutputTemplate first, then as writer, then as stream. The request and response
    	// reach only the first kind.
    	if (ot instanceof ServletOutputTemplate) {

            return ((ServletOutputTemplate) ot).render(path, mode, request, response);

        } else if (ot instanceof WriterOutputTemplate) {

            // The servlet API lets a response hand out either a writer or a stream, not both, so
            // each branch fetches just one.
            PrintWriter writer = response.getWriter();

            return ((WriterOutputTemplate) ot).render(path, mode, writer);

        } else if (ot instanceof OutputStreamOutputTemplate) {

            OutputStream out = response.getOutputStream();

            return ((OutputStreamOutputTemplate) ot).render(path, mode, out);
        }

        // -16 marks an unsupported template type, distinct from the -32 and -48 used by the JSP
        // and MVC templates in this package.
        return -16L;


    }
}
