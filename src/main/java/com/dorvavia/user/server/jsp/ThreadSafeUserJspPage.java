package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * A jsp page implementing this interface will fill the variable <code>user</code> with a user. 
 * Also, it will fill the <code>userFactory</code> and the <code>caller</code> variables.
 * 
 * <pre>
 * 
 * &lt;%@ page extends="com.dorvavia.user.server.UserJspPage" %&gt;
 * 
 * Your Name : &lt;%=user.getGlobalAttribute("firstname"> &lt;%=user.getGlobalAttribute("surname"> &lt;br&gt;
 * Principalid: &lt;%=user.getUserId().getPrincipalId() &lt;br&gt;
 * 
 * </pre>
 */
@PublicApi
public abstract class ThreadSafeUserJspPage extends GenericServlet implements HttpJspPage 
{
    protected static final String CLASS = 
        ThreadSafeUserJspPage.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /** Wait time (msecs) after which the page service operation
     * should emit a warning. It will do this for an operation that
     * exceeds this value not counting the authentication part of the
     * service cycle.
     */
    protected static long LONG_REQUEST_LIMIT = 20000L;

    /**
     * Use this to get access to the <code>UserFactory</code> and the <code>UserServer</code>
     */
    public UserFactory getUserFactory() {
        return localUserFactory;
    }
    
    /**
     * A user object, representing the user that is logged in for this page.
     * 
     * @see User
     */
    public User getUser() {
        return (User)localUser.get();
    }
    
    /**
     * A caller object, to use with access to the user server. The caller can 
     * be seen as a user agent acting on behalf of the logged in user.
     * 
     * @see Caller
     */
    public Caller getCaller() {
        return (Caller)localCaller.get();
    }

    /**
     * The variable holding the UserServer reference.
     */
    protected UserFactory localUserFactory = null;
    
    /**
     * The variable holding the Caller/User state
     */
    protected ThreadLocal localUser = new ThreadLocal(); 
    protected ThreadLocal localCaller = new ThreadLocal(); 
    
    /**
     * To add some more runtime information when long requests are 
     * detected.
     */
    protected String classname = this.getClass().getName();

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        localUserFactory = UserFactory.getInstance();
        
        jspInit();
    }
    
    public void jspInit() {
    }
    
    /**
     * Invoked by service before _jspService to set up the user and caller
     * for the request. Returns whether the page should be processed.
     */
    public boolean localService(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        /* This just saves an invocation to get the logged in
         * user and setting the response and request of the
         * UserFactory at the same time.
         */
        Object[] userAndCaller = localUserFactory.getUserAndCaller(req, resp);

        localUser.set(userAndCaller[0]);
        localCaller.set(userAndCaller[1]);

        return true;
    }

    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        /*
         * If we have no user we shouldn't proceed with the JSP
         */
        if (localService(req, resp)) {

            long startTime = System.currentTimeMillis();
            
            _jspService(req, resp);
            
            long stopTime = System.currentTimeMillis();
            
            long time = stopTime - startTime;

            if (time > LONG_REQUEST_LIMIT) {
                String requestURI = req.getRequestURI();
                int indexOfQuery = requestURI.indexOf('?');
                
                if (indexOfQuery > -1) {
                    requestURI = requestURI.substring(0, indexOfQuery);
                }
                
                Object[] params = new Object[4];
                
                params[0] = getUser().getUserId();
                params[1] = requestURI;
                params[2] = classname;
                params[3] = new Long(time);
                
                logger.logp(Level.WARNING, CLASS, "service",
                            "A very long request detected.", params);
            }
        }
    }


    /**
     * This is what the jsp code the produced by the jsp engine
     * should be put in. Make sure user is set before called
     */
    public abstract void _jspService(HttpServletRequest req, HttpServletResponse resp)
    		throws ServletException, IOException
    ;

    public void destroy() {
        super.destroy();
        jspDestroy();
    }
    
    public void jspDestroy() {        
    }      

    public java.lang.String getServletInfo() {
        return "";
    }

}
