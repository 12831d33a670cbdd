package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.PageContext;

/**
 * Base class for render JSP implementations the dispatcher pattern.
 * 
 */
@PublicApi
public abstract class AbstractJspRenderBase 
    extends AbstractServletRenderBase
    implements HttpJspPage
{
    private static final String CLASS = AbstractJspRenderBase.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * This method is final so that the thread-local setup in super.init() always runs before the
     * page's jspInit().
     */
    public final void init() throws ServletException {
        super.init();
        jspInit();
    }
    
    public void jspInit() {
    }
    
    /**
     * jspDestroy() runs before super.destroy() clears the thread-local holders.
     */
    public final void destroy() {
        /* Not allowed to use fields here since the JSP uses this method to 
         * nullify instance variables. */
        jspDestroy();
        super.destroy();
    }
    
    public void jspDestroy() {
    }
    
    /**
     * _jspService is the HttpJspPage method implemented by the JSP page itself.
     */
    protected final void doService(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException 
    {
        /* This is the entry point into the JSP. */
        _jspService(request, response);
    }
    
    /**
     * The includer is read from the current request, so this works only while service() is running
     * on this thread.
     */
    public boolean includeNext(PageContext pageContext) 
        throws ServletException, IOException 
    {
        return getContentIncluder().includeNext(pageContext);
    }
}
