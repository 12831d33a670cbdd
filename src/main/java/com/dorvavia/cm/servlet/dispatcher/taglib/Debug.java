package com.dorvavia.cm.servlet.dispatcher.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;
import com.dorvavia.cm.servlet.taglib.SimpleTagSupport;
import com.dorvavia.html.CharConv;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Render debug information about the content rendered.
 * <p/>
 * Returns text that can be inserted straight into the HTML page, which will
 * provide valuable information during development and
 * debugging.
 * <p/>
 * Debugging information includes:
 * <ul>
 * <li>Policy - A text representation of the policy.</li>
 * <li>Context - Generic debugging information about context
 * <ul>
 * <li>Content id</li>
 * <li>Contentpath</li>
 * <li>Content sub-path</li>
 * <li>Output template mode</li>
 * <li>Render path</li>
 * </ul>
 * </li>
 * <li>Output template - A text representation of the output template.</li>
 * </ul>
 * <p/>
 * Output is only produced when the current output template context is in
 * debug mode.
 * <p/>
 * Note that the output is <b>flushed</b> whenever the debug tag is
 * processed in debug mode.
 * <p/>
 *
 * <h3>Sample Usage</h3>
 *
 * <p/>
 * Default
 * <p/>
 * <pre>
 * &lt;render&gt;
 *   &lt;debug /&gt;
 * &lt;/render&gt;
 * </pre>
 * <p/>
 * Debug everything but policy information
 * <p/>
 * <pre>
 * &lt;render&gt;
 *   &lt;debug policy=&quot;false&quot; /&gt;
 * &lt;/render&gt;
 * </pre>
 */
@PublicApi
public class Debug extends SimpleTagSupport {

	private boolean _debugStandard = true;

	private boolean _debugRequest = true;

	private boolean _debugPolicy = true;

	private boolean _debugOutputTemplate = true;

	private AbstractServletOutputTemplate.Context _context;

	/**
	 * Only the exact text "false", after trimming, turns the section off, so "FALSE" or "no" leave
	 * it on. A null value also leaves it on.
	 */
	public void setStandard(String debug) {
		_debugStandard = (debug == null) ? true : !debug.trim()
				.equals("false");
	}

	public void setRequest(String debug) {
		_debugRequest = (debug == null) ? true : !debug.trim()
				.equals("false");
	}

	public void setPolicy(String debug) {
		_debugPolicy = (debug == null) ? true : !debug.trim()
				.equals("false");
	}

	public void setOutputTemplate(String debug) {
		_debugOutputTemplate = (debug == null) ? true : !debug
				.trim().equals("false");
	}

	@Override
    public int doStartTag() throws JspException {
		PageContext pageContext = getPageContext();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        
		try {
		    // The context is kept in a field so doEndTag can check the same debug mode. It is
		    // cleared in doEndTag's finally block.
		    _context = AbstractServletOutputTemplate.getContext(req);

		    // Output is only produced when the context is in debug mode.
		    if (_context != null && _context.getDebugMode() == true) {
		        // The opening pre tag is flushed right away; doEndTag writes the matching closing
		        // tag after the debug text.
		        pageContext.getOut().write("<pre>");
		        pageContext.getOut().flush();
		        
		    	return super.doStartTag();
			}
		} catch (CMException cme) {
			throw new JspException("Unable to print debug info.", cme);
		} catch (IOException ioe) {
			throw new JspException("Unable to print debug info.", ioe);
		}
        
		// The body is skipped when there is no context or it is not in debug mode.
		return SKIP_BODY;
	}

	@Override
    public int doEndTag() throws JspException {
        try {
            
        	// Do nothing if the context is not in debug mode
        	try {
        		if (_context != null && _context.getDebugMode() == false) {
        			return super.doEndTag();
        		}
        	} catch (CMException cme) {
        		throw new JspException("Unable to print debug info.", cme);
        	}
            
        	PageContext pageContext = getPageContext();
			StringBuffer debugInfo = new StringBuffer();

			// The standard setting gates all three sections. The request, policy and
			// outputTemplate settings are only read when it is true.
			if (_debugStandard && _context != null) {
				try {
					Policy policy = _context.getPolicy();
					OutputTemplate outputTemplate = _context.getOutputTemplate();

					if (_debugRequest) {
						HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

						ContentId outputTemplateId = outputTemplate.getContentId();
						// Policy may be null, in which case the content id line prints "null".
						ContentId policyId = (policy != null) ? policy.getContentId() : null;
						ContentId[] contentPathArray = _context.getContentPath();
						ContentId[] contentSubPathArray = _context
								.getContentSubPath();
						// Wrapping the arrays in lists makes them print as bracketed,
						// comma-separated lists. Null arrays print as "null".
						List contentPath = (contentPathArray != null)
								? Arrays.asList(contentPathArray)
								: null;
						List contentSubPath = (contentSubPathArray != null)
								? Arrays.asList(contentSubPathArray)
								: null;
					
						String mode = _context.getMode();
						String servletPath = req.getServletPath();
						
						debugInfo.append("\nContent id           :" + policyId);
						debugInfo.append("\nRender path          :" + servletPath);
						debugInfo.append("\nContent path         :" + contentPath);
						debugInfo.append("\nContent sub path     :" + contentSubPath);
						debugInfo.append("\nOutput template mode :" + mode);
						debugInfo.append("\nOutput template id   :" + outputTemplateId);
					}

					if (_debugPolicy) {
						debugInfo.append("\n\nPolicy\n----------------\n");
					    debugInfo.append(policy);
					}

					if (_debugOutputTemplate) {
						debugInfo.append("\n\nOutput template\n----------------\n");
						debugInfo.append(outputTemplate);
					}
				} catch (CMException cme) {
					throw new JspException("Unable to print debug info.", cme);
				}
			}

			try {
				// The collected text goes through CharConv before "</pre>" is appended, so the
				// closing tag itself is not converted.
				String htmlFormatted = CharConv.CC.toHTML(debugInfo.toString());
				pageContext.getOut().write(htmlFormatted + "</pre>");
				pageContext.getOut().flush();
			} catch (IOException ioe) {
				throw new JspException("Unable to print debug info.", ioe);
			}

			return super.doEndTag();
		} finally {
			// A tag instance can be reused by the container, so the context must not carry over
			// into the next use.
			_context = null;
		}
	}
}
