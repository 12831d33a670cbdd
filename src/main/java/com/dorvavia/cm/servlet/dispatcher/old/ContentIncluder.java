package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * A request dispatcher composes a response by calling different appropriately configured  
 * renderers in turn, according to some implementation-defined strategy. The request dispatcher
 * provides a "context" for these renderers through certain settings in the request attributes.
 * A ContentIncluder provides methods for invoking the next renderer in the chain, 
 * according to the strategy it implements.
 * 
 */
@PublicApi
public interface ContentIncluder
{
    /**
     * Initializes the content includer. Init must be called before the 
     * content includer is used.
     * 
     * @param dispatcherServlet The servlet the content includer will delegate to.
     * This servlet must be initialized.
     */
	public void init(DispatcherServlet dispatcherServlet);
	
	/**
	 * Includes the next piece of the view.
	 * 
	 * @return True if the fragment was included.
	 */
	public boolean includeNext(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException;
	
	/**
	 * Includes the next piece of the view from the context of a JSP.
     * 
     * @param pageContext A context
     * from which the current request and response can be obtained.
     * 
     * @return True if the fragment was included.
	 */
	public boolean includeNext(PageContext pageContext)
		throws ServletException, IOException;
	
	/**
	 * Sends the request and response on to the given path. The caller chooses the target here,
	 * unlike includeNext, where the includer's own strategy picks the next renderer.
	 */
	public void dispatch(HttpServletRequest req, HttpServletResponse resp, String path)
		throws ServletException, IOException;
}
