package com.dorvavia.cm.servlet.dispatcher.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;
import com.dorvavia.cm.servlet.dispatcher.ContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.cm.servlet.taglib.AbstractContentPathTag;
import com.dorvavia.cm.servlet.taglib.ParameterTag;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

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
import javax.servlet.jsp.tagext.Tag;

/**
 * Render a content object, by placing this tag in a JSP.
 * <p/>
 * Renders a certain <b>content</b> object.
 * <p/>
 * If no mode is given, the mode of the current output template context is
 * used, or else the dispatcher's default mode.
 * <p/>
 * The following parameters are available to the <pre>&lt;render/&gt;</pre> tag:
 * <ul>
 *   <li><pre>path</pre> - Input path to select content</li>
 *   <li><pre>mode</pre> - The Rendering mode</li>
 *   <li><pre>outputTemplate</pre> - Override the presentation template selection algorithm</li>
 *   <li><pre>policy</pre> - Present the translation in this policy</li>
 * </ul>
 * <p/>
 * Additional parameters are specified using one or more <pre>param</pre>
 * tags. The parameters are set as request attributes while rendering.
 * <p/>
 *
 * <h3>Sample Usage</h3>
 * <p/>
 * Simple render tag
 * <p/>
 * <pre>
 * &lt;render path=&quot;1.10&quot; /&gt;
 * </pre>
 * <p/>
 * <pre>
 * &lt;render path=&quot;input.1&quot; mode=&quot;detailed&quot; /&gt;
 * </pre>
 * <p/>
 * Renders the content having the external id <code>input.1</code>, using the
 * mode&nbsp;<code>detailed</code>
 * <p/>
 * <pre>
 * &lt;render path=&quot;media_class.mixed&quot; mode=&quot;detailed&quot;
 *   outputTemplate=&quot;14.1&quot; /&gt;
 * </pre>
 * <p/>
 * Renders the content having the external id <code>media_class.mixed</code>,
 * using the mode&nbsp;<code>detailed</code>, applying the template
 * <code>14.1</code>
 */
@PublicApi
public class Render extends AbstractContentPathTag implements ParameterTag {
    private final static String CLASS = Render.class.getName();
    
    private final static Logger LOG = Logger.getLogger(CLASS);
    
    private String _outputTemplateExpression;

	private String _policyExpression;

	private String _mode;

	/**
	 * This method handles the <code>outputTemplate</code> attribute.
	 * 
	 * @param outputTemplateExpression
	 *            The id of the <code>outputTemplate</code> we should render
	 *            or an expression evaluating into one.
	 */
	public void setOutputTemplate(String outputTemplateExpression) {
		_outputTemplateExpression = outputTemplateExpression;
	}

	/**
	 * This method handles the <code>mode</code> attribute.
	 * 
	 * @param mode
	 *            mode
	 */
	public void setMode(String mode) {
		_mode = mode;
	}

	/**
	 * This method handles the <code>policy</code> attribute and is used to
	 * set the explicit policy to render instead of the one that would be
	 * retrieved from the path-component.
	 * 
	 * @param policy
	 *            policy
	 */
	public void setPolicy(String policy) {
		_policyExpression = policy;
	}

	/**
	 * Releases any resources allocated by this tag (Tag interface). Subclasses
	 * <b>must</b> call <code>super.release()</code>.
	 */
	@Override
    public void release() {
	    // A reused tag instance must not keep the attributes from its previous use.
	    super.release();

		_outputTemplateExpression = null;
        _mode = null;
        _policyExpression = null;
    }

	/**
	 * Returns null when there is no policy attribute, or when it does not evaluate to a Policy.
	 * The caller then falls back to the content path.
	 */
	protected Policy getPolicyFromExpression() throws JspException {
		Policy policy = null;

		if (_policyExpression != null) {
			policy = evaluatePolicy(_policyExpression);
		}

		return policy;
	}

	/**
	 * Evaluates a policy.
	 */
	private Policy evaluatePolicy(String expression) throws JspException {
		Object value = evaluate(expression);

		// Values that are not a Policy, including null, are ignored rather than reported.
		if (value instanceof Policy) {
			return (Policy) value;
		} else {
			return null;
		}
	}

	@Override
    public int doEndTag() throws JspException {
		PageContext pageContext = getPageContext();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();
		ContentDispatcher dispatcher = DispatcherPreparator.getDispatcher(req);

		// Mode precedence: the mode attribute, then the current output template context's mode,
		// then the dispatcher's default mode.
		String mode = _mode;

		if (mode == null) {
			try {
				if (AbstractServletOutputTemplate.getContext(req) != null) {
				    mode = AbstractServletOutputTemplate.getContext(req).getMode();
                }
			    if (mode == null) {
			        mode = dispatcher.getDefaultMode();
			    }
			} catch (CMException cme) {
				throw new JspException("Unable to determine mode", cme);
			}
		}

		ContentId[] path;
		
		OutputTemplate outputTemplate = null;

		Policy policy = getPolicyFromExpression();

		// An explicit policy replaces the content path with a single-element path holding its id.
		if (policy != null) {
			path = new ContentId[] {policy.getContentId()};
			
			// The content to render is overridden here, so expose it as a
			// request attribute for code rendering subcontent later.
			
			req.setAttribute("contentToRender", policy);
		} else {
			path = getContentPath();
		}
		
		// Output template precedence: the outputTemplate expression, then the policy's own
		// template for the mode, then the dispatcher lookup on the path.
		if (_outputTemplateExpression != null) {
			PolicyCMServer pcm = DispatcherPreparator.getCMServer(req);

			ContentId otId = evaluateContentId(_outputTemplateExpression);

			try {
				// If the id names a policy that is not an OutputTemplate, this throws
				// ClassCastException rather than a JspException.
				outputTemplate = (OutputTemplate) pcm.getPolicy(otId);
			} catch (CMException cme) {
				throw new JspException("Unable to get output template " + otId
						+ ": " + cme.getMessage(), cme);
			}
		} else if (policy != null) {
			try {
				outputTemplate = policy.getOutputTemplate(mode);
			} catch (CMException e) {
				throw new JspException(
						"Unable to get output template from policy", e);
			}
		} else {
			try {
				outputTemplate = dispatcher.getOutputTemplate(path, mode);
			} catch (CMException cme) {
				// Builds a comma-separated list of the path ids for the message, such as "1.10,
				// 2.3".
				StringBuffer sb = new StringBuffer();

				for (int i = 0; i < path.length; i++) {
					if (i > 0) {
						sb.append(", ");
					}

					sb.append(path[i].toString());
				}

				throw new JspException(
						"Unable to get output template for path " + sb
								+ " and mode " + mode + ": "
								+ cme.getMessage(), cme);
			}
		}
        
		// Extract extra parameters before starting rendering
		Map oldParameters = new HashMap();
		Map newParameters = getParameters();

		try {
			// Set parameters
			if (newParameters != null) {
				Iterator paramKeys = newParameters.keySet().iterator();

				while (paramKeys.hasNext()) {
					String pKey = (String) paramKeys.next();

					// The previous value, null if absent, is saved so the finally block can
					// restore it. Restoring null removes the attribute.
					oldParameters.put(pKey, req.getAttribute(pKey));
					req.setAttribute(pKey, newParameters.get(pKey));
				}
			}
						
            Object responseToUse;
			
			// Flushing puts the page output written so far ahead of what the dispatcher writes
			// directly to the response.
			try {
                // Flush pending output. If this fails, a
                // DesignatedWriterServletResponse is used instead.
                pageContext.getOut().flush();
                
                responseToUse = resp;
			}
			catch (IOException e) {
			    // The flush failed, this means we'll use a
			    // DesignatedWriterServletResponse instead to
			    // write to the JSP's writer.

			    responseToUse =
			        new DesignatedWriterServletResponse(resp, new PrintWriter(pageContext.getOut()));
			}
            
            // This is the real response or, after a failed flush, a wrapper whose getWriter goes
            // to the JSP writer. On that wrapper getOutputStream throws.
            dispatcher.render(
                    path, mode, outputTemplate,
                    req, (HttpServletResponse) responseToUse);
        } catch (ServletException se) {
            // Each failure is logged and rethrown, and the finally block still restores the
            // request attributes.
            LOG.logp(
                Level.SEVERE,
                CLASS, "doEndTag",
                "Unable to call render", se);
            throw new JspException("Unable to call render", se);
        } catch (IOException ioe) {
            LOG.logp(
                Level.SEVERE,
                CLASS, "doEndTag",
                "Unable to call render", ioe);
            throw new JspException("Unable to call render", ioe);
        } catch (CMException cme) {
            LOG.logp(
                Level.SEVERE,
                CLASS, "doEndTag",
                "Unable to call render", cme);
            throw new JspException("Unable to call render", cme);
		} finally {
			
			// Restore the attributes overwritten by the parameters
			Iterator paramKeys = oldParameters.keySet().iterator();

			while (paramKeys.hasNext()) {
				String pKey = (String) paramKeys.next();

				req.setAttribute(pKey, oldParameters.get(pKey));
			}
		    
            // Cleared on every exit, whether or not a policy attribute set it here.
            req.setAttribute("contentToRender", null);
		}
        
  		// The rest of the page is always evaluated after rendering.
  		return Tag.EVAL_PAGE;
	}
}
