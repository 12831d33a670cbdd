/*
 * Renders a TopModel by including a JSP file through the servlet RequestDispatcher. render stores
 * the model under request attribute "m" and, when the site has resources, its strings under "rs".
 * It then includes the file, so the JSP output is written into the current response. A missing
 * dispatcher only logs a warning naming the output template and file, while servlet and I/O
 * failures are logged and rethrown as RenderException.
 */
package com.dorvavia.siteengine.mvc.view.renderer;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.context.SiteScope;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.resource.MapWrapper;
import com.dorvavia.siteengine.resource.Resources;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see RendererProviderJspPolicy
 */
public class RendererJsp implements Renderer {
    private static final String CLASS = RendererJsp.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);
    
    /** 
     * The file name of the jsp file to use for rendering 
     */
    private final String filename;

    /**
     * Name of the output template being rendered, used in log messages.
     */
    private final String outputTemplate;

    /**
     * 
     * @param filename
     *            full path to the jsp template
     */
    public RendererJsp(String filename, String outputTemplate) {
        this.filename = filename;
        this.outputTemplate = outputTemplate;
    }
    
    /**
     * Render the jsp file
     */
    public void render(TopModel m, RenderRequest req, RenderResponse resp, CacheInfo cacheInfo, ControllerContext context)
            throws RenderException {
        // The render request and response must be servlet HTTP implementations, otherwise these
        // casts throw ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        request.setAttribute("m", m);
        
        // Make the resource bundle available at request scope.
        SiteScope siteScope = m.getContext().getSite();
        // With no site or no resources, "rs" is not set, so any value already on the request stays
        // in place.
        if (siteScope != null) {
        	Resources resources = siteScope.getBean().getResources();
        	if (resources != null) {
               	MapWrapper mapWrapper = resources.getStrings();
               	request.setAttribute("rs", mapWrapper);
        	}
        }
        
        // As the servlet API defines, a path not starting with "/" is resolved relative to the
        // current request path.
        RequestDispatcher rd = request.getRequestDispatcher(filename);
        try {
            if (rd!=null) {
        
                // include, rather than forward, leaves the response to the caller, which can write
                // more output after the JSP.
                rd.include(request, response);


            } else {
                LOG.log(Level.WARNING, "Error when rendering output template '" + outputTemplate + "': " +
                        "The jsp file '" + filename + "' not found.");
            }
        } catch (ServletException e) {
            LOG.log(Level.WARNING, "Error when rendering", e);
            throw new RenderException(e);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error when rendering", e);
            throw new RenderException(e);
        }
    }
    
}
