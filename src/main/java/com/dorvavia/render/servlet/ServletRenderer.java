/*
 * Renders by including the output of the servlet at a fixed path in the current servlet response.
 * While the include runs, the CacheInfo passed to render is set as the "cacheInfo" request
 * attribute, and the value it held before is put back once the include returns. Servlet and I/O
 * failures are logged and rethrown as RenderException, with a progress number telling how far
 * render got.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.Renderer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletRenderer implements Renderer
{
	private static final Logger LOG = LogUtil.getLog();
	
    protected String _servletPath;
    
    public ServletRenderer (String servletPath)
    {
        _servletPath = servletPath;
    }
    
    @Override
	public String toString ()
    {
    	return "Render " + _servletPath;
    }

    @Override
	public void render(Object renderParams, Object data, RenderRequest req, 
                       RenderResponse resp, CacheInfo cacheInfo)
        throws RenderException
    {
    	// Step marker reported in the RenderException message. Of the calls below, only the
    	// include declares the caught exceptions, so a wrapped failure normally reads
    	// "Progress=90".
    	int progress = 0;
        try {
        	progress = 10;
            // The dispatcher needs servlet objects, so a RenderRequest or RenderResponse that does
            // not also implement the servlet interface is rejected here.
            if (!(req instanceof ServletRequest) ||
                    !(resp instanceof ServletResponse)) {
                throw new RenderException("Request or response not of servlet type, " + 
                			"req=" + req + ", resp=" + resp);
            }
        	progress = 20;
            ServletRequest servletRequest = (ServletRequest)req;
        	progress = 30;
            ServletResponse servletResponse = (ServletResponse)resp;
        	progress = 40;
            RequestDispatcher requestDispatcher = servletRequest.
                    getRequestDispatcher(_servletPath);
        	progress = 50;
            if (requestDispatcher == null) {
                throw new RenderException("No RequstDispatcher in request for " 
                        + " path=" + _servletPath + ", req=" + req
                        + ", resp=" + resp);
            }
            progress = 60;
            // Saved, possibly null, so it can be restored once the include is done.
            CacheInfo curCacheInfo = (CacheInfo)servletRequest.
                    getAttribute("cacheInfo");
            progress = 70;
            servletRequest.setAttribute("cacheInfo", cacheInfo);
            progress = 80;
            progress = 90;
            requestDispatcher.include(servletRequest, servletResponse);
            progress = 100;
            servletRequest.setAttribute("cacheInfo", curCacheInfo);
            progress = 110;
        } catch (ServletException e) {
        	LOG.log(Level.WARNING, "Exception during rendering", e);
            // The root cause, or the exception itself when it has none, becomes the cause of the
            // RenderException; the I/O branch below does the same.
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            RenderException ioe = new RenderException("ServletRenderer: Progress=" + 
            			progress + " " + e.getMessage());
            ioe.initCause(cause);
            throw ioe;
        } catch (IOException e) {
        	LOG.log(Level.WARNING, "Exception during rendering", e);
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            RenderException ioe = new RenderException("ServletRenderer: " + 
                        "Progress=" + progress + " " +
                        e.getMessage());
            ioe.initCause(cause);
            throw ioe;
        }
    }
}
