package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * The default implementation of the {@link ContentIncluder} interface.
 */
@PublicApi
public class DefaultContentIncluder
implements ContentIncluder {

    private final static String CLASS = DefaultContentIncluder.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    // The dispatcher for which the includer should work
    protected DispatcherServlet servlet;


    /**
     * init must be called before includeNext, otherwise the servlet field is null.
     */
    protected DefaultContentIncluder() {        
    }


    public void init(DispatcherServlet servlet) {
        this.servlet = servlet;
    }


    protected DispatcherServlet getServlet() {
        return servlet;
    }


    /**
     * Flushes the response buffer and dispatches the request to the
     * next document in the include chain.
     * <p>
     * Returns the result of the dispatcher servlet's dispatch.
     */
    public boolean includeNext(HttpServletRequest request,
                               HttpServletResponse response)
    throws ServletException, IOException {
        // Flush the buffer first...
        response.flushBuffer();

        // The flush above commits the response, so any later dispatch() call takes the include
        // branch rather than forward. CMException is wrapped so callers only see servlet and IO
        // exceptions.
        try {
            return servlet.dispatch(request, response);
        }
        catch(CMException e) {
            throw new ServletException(e);
        }
    }


    /**
     * Flushes the page output and dispatches the page's request to the
     * next document in the include chain.
     * <p>
     * Returns the result of the dispatcher servlet's dispatch.
     */
    public boolean includeNext(PageContext pageContext)
    throws ServletException, IOException {
        // Flush the buffer first...
        pageContext.getOut().flush();

        // The JSP writer is flushed first so its buffered output comes before the next document.
        // Both casts assume an HTTP request and response.
        return includeNext((HttpServletRequest)pageContext.getRequest(),
                           (HttpServletResponse)pageContext.getResponse());
    }


    public void dispatch(HttpServletRequest request,
                         HttpServletResponse response,
                         String webAppPath)
    throws ServletException, IOException {
        RequestDispatcher rd = request.getRequestDispatcher(webAppPath);        
        // Forward is only allowed on an uncommitted response. Once output has been sent, the
        // target can only be included.
        if (response.isCommitted()) {
            logger.logp(Level.FINER, CLASS, "dispatch", "Including", webAppPath);
            rd.include(request, response);
        } else {
            logger.logp(Level.FINER, CLASS, "dispatch", "Forwarding", webAppPath);
            rd.forward(request, response);
        }
    }
}
