/*
 * Renders, from a JSP end tag, either a content path or a single policy through the request's
 * ContentDispatcher. doEndTag resolves the mode and the output template. It sets the tag
 * parameters as request attributes while rendering and restores the earlier values in a finally
 * block. Setters fill the fields from tag attributes, and doEndTag calls release on success so no
 * field value carries into the next use of the tag instance.
 */
package com.dorvavia.cm.servlet.dispatcher.jsp;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;
import com.dorvavia.cm.servlet.dispatcher.ContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.cm.servlet.dispatcher.taglib.DesignatedWriterServletResponse;
import com.dorvavia.cm.servlet.taglib.AbstractContentPathTag;
import com.dorvavia.cm.servlet.taglib.ParameterTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Renders a content, or a policy, through the content dispatcher using an
 * output template, with the tag parameters set as request attributes.
 */

public class RenderTag extends AbstractContentPathTag implements ParameterTag {
    private static final String CLASS = RenderTag.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * When set, the policy replaces the content path and supplies the output template, and it is
     * exposed as the contentToRender attribute.
     */
    private Policy policy;

    private String mode;

    private OutputTemplate outputTemplate;

    public void setMode(String mode) {
        this.mode = mode;
    }
    
	public void setOutputTemplate(OutputTemplate outputTemplate) {
		this.outputTemplate = outputTemplate;
	}
	
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void release() {
        super.release();
        mode = null;
        policy = null;
        outputTemplate = null;
    }
    
    public int doEndTag() throws JspException {
        
        PageContext pc = getPageContext();
        HttpServletRequest req = (HttpServletRequest) pc.getRequest();
        HttpServletResponse resp = (HttpServletResponse) pc.getResponse();
        
        ContentDispatcher dispatcher = DispatcherPreparator.getDispatcher(req);
        
        // A local copy, so a mode taken from the context or the dispatcher default is never stored
        // back into the tag field.
        String mode = this.mode;

        // Mode is resolved in order: tag attribute, then the current output template context, then
        // the dispatcher's default mode.
        if (mode == null) {
            try {
                if (AbstractServletOutputTemplate.getContext(req) != null)
                    mode = AbstractServletOutputTemplate.getContext(req).getMode();

                if (mode == null)
                    mode = dispatcher.getDefaultMode();
            } catch(CMException cme) {
                throw new JspException("Unable to determine mode", cme);
            }
        }
        
		ContentId[] path;
		// contentToRender is cleared in the finally block below.
		if (policy != null) {
			path = new ContentId[] { policy.getContentId() };
			req.setAttribute("contentToRender", policy);
		} else {
			path = getContentPath();
		}
        
        // A looked-up template is stored in the field, so it is reused until release clears it.
        if (this.outputTemplate == null) {
        	if (policy != null) {
    			try {
					this.outputTemplate = policy.getOutputTemplate(mode);
				} catch (CMException e) {
					throw new JspException("Unable to get output template from policy", e);
				}
        	} else {
                try {
                    this.outputTemplate = dispatcher.getOutputTemplate(path, mode);
                } catch(CMException cme) {
                	StringBuffer sb = new StringBuffer();
                	for (int i = 0; i< path.length; i++) {
                		if (i > 0) {
                			sb.append(", ");
                		}
                		sb.append(path[i].toString());
                	}
                    throw new JspException("Unable to get output template for path "
                                           + sb + " and mode " + mode +
                                           ": " + cme.getMessage(),
                                           cme);
                }
        	}
        }
        
        // Records each overwritten attribute's earlier value, null when it was absent, so the
        // finally block can restore it.
        Map oldParameters = new HashMap();
        Map newParameters = getParameters();
        try {
            if (newParameters != null) {
                Iterator paramKeys = newParameters.keySet().iterator();
                while (paramKeys.hasNext()) {
                    String pKey = (String) paramKeys.next();
                    oldParameters.put(pKey, req.getAttribute(pKey));
                    req.setAttribute(pKey, newParameters.get(pKey));
                }               
            }
            
            Object writerResponse;
            
            try {
                // Flushing writes the page's buffered output before the dispatcher writes to the
                // response, so the two stay in order. If the flush fails, rendering goes through a
                // PrintWriter over the page's JspWriter instead.
                pc.getOut().flush();
                
                writerResponse = resp;
            } catch (IOException e) {
                writerResponse = new DesignatedWriterServletResponse(resp, new PrintWriter(pc.getOut()));
            }
            
            dispatcher.render(path, mode, 
                              this.outputTemplate, 
                              req, 
                              (HttpServletResponse) writerResponse);
        } catch(ServletException se) {
            LOG.logp(Level.SEVERE,
                     CLASS, "doEndTag",
                     "Unable to call render", se);
            throw new JspException("Unable to call render", se);
        } catch(IOException ioe) {
            LOG.logp(Level.SEVERE,
                     CLASS, "doEndTag",
                     "Unable to call render", ioe);
            throw new JspException("Unable to call render", ioe);
        } catch(CMException cme) {
            LOG.logp(Level.SEVERE,
                     CLASS, "doEndTag",
                     "Unable to call render", cme);
            throw new JspException("Unable to call render", cme);
        } finally {
            // Setting a recorded null removes the attribute again, as the Servlet API treats a
            // null value as removal.
            Iterator paramKeys = oldParameters.keySet().iterator();
            while (paramKeys.hasNext()) {
                String pKey = (String) paramKeys.next();
                req.setAttribute(pKey, oldParameters.get(pKey));
            }

            req.setAttribute("contentToRender", null);
        }

        // Reached only when rendering succeeds; after an exception the fields keep their values,
        // including any looked-up output template.
        release();

        return EVAL_PAGE;
    }
}
