package com.dorvavia.statistics.message.servlet;

import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.statistics.client.impl.LegacyStatisticsApplicationUtil;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that glues together http and the log message service.
 * 
 * Pass parameters to the servlet with a standard http call. The servlet will
 * create a log message and use a LogMsgConsumer to relay it.
 *  
 * Parameters can be sent as URL parameters (ie in the URL after the ? sign)
 * or as context init parameters in web.xml prefixed with cps-default-param-.
 * 
 * Here are available fields:
 * - type        the message type, defaults to URL_REQUEST
 * - urlEncoded  if true, the parameter values are URL decoded
 * - agent and ip are resolved serverside from the request.
 */
@PublicApi
public class LoggingServlet extends HttpServlet
{
    protected static final String CLASS = LoggingServlet.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static final String DEFAULT_TYPE = "URL_REQUEST";
    public static final String DEFAULT_PARAMETER_PREFIX = "cps-default-param-";

    private static final String PAF_CONFIGURED = "paf-configured";

    /**
     * Names with the prefix stripped. Filled once in init and read by every request.
     */
    Map defaultParams = new HashMap();

    /**
     * A dummy gif image that gets returned to the browser.
     */
    final static byte gif[] = {
        71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -37, -33, -17,
        0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0,
        1, 0, 0, 2, 2, 68, 1, 0, 59
    };

    /**
     * The LogSender implementation to use.
     */
    LogMsgConsumer sender;

    boolean senderInitialized = false;

    public void init (ServletConfig config) throws ServletException 
    {
        super.init (config);
        
        ServletContext context = config.getServletContext();

        try {
            
            Enumeration names = context.getInitParameterNames();

            while (names.hasMoreElements ()) {
                String name = (String) names.nextElement ();

                // For example, an entry cps-default-param-site with value web becomes default
                // field "site" = "web".
                if (name.startsWith(DEFAULT_PARAMETER_PREFIX)) {
                    String value = context.getInitParameter(name);
                    name = name.substring(DEFAULT_PARAMETER_PREFIX.length());
                    defaultParams.put(name, value);
                }
            }

            // Any exception in init is only logged. Sender or cookie handler may then stay null,
            // and each request fails but still gets the image.
            sender = LegacyStatisticsApplicationUtil.getLogMsgConsumer(context);

            // The PAF handler is used only when no handler is set yet and the servlet parameter
            // paf-configured is "true". The pear-style handler fills in when none is set after
            // that. The handler is JVM-wide, so the first servlet to init decides it for all.
            if (null == CookieHandler.getDefaultCookieHandler()
                    && "true".equals(config.getInitParameter(PAF_CONFIGURED))) {

                PAFCookieHandler.createFromResources(ApplicationServletUtil
                        .getApplication(context).getName());
            }

            if (null == CookieHandler.getDefaultCookieHandler()) {
                // Fall back to using pear-style (old) configuration.
                PEARCookieHandler.createFromResources(context);
            }

        } catch (Exception ex) {

            logger.logp(Level.WARNING, CLASS, "init", "Configuration failed", ex);

        }
    }


    public synchronized LogMsgConsumer getSender ()
    {
        return sender;
    }

    public void service (HttpServletRequest req,
                         HttpServletResponse res) throws IOException
    {
        try {
            String type = req.getParameter("type");

            if (type == null)
                type = DEFAULT_TYPE;

            boolean parametersAreURLEncoded = false;
            String value = req.getParameter("urlEncoded");

            // Boolean.valueOf accepts "true" in any case; any other value means not encoded.
            if (value != null && Boolean.valueOf(value).booleanValue()) {
                parametersAreURLEncoded = true;
            }

            LogMsgBase msg = new LogMsgBase (System.currentTimeMillis (),
                    type);
            
            // Defaults are written first and request parameters after, so request values come last
            // for the same name. Defaults are never URL decoded.
            setParameters(msg, defaultParams, false);
            Map parameters = req.getParameterMap ();
            CookieHandler cookieHandler = CookieHandler.getDefaultCookieHandler();

            setParameters(msg, parameters, parametersAreURLEncoded);

            try {
                // agent and ip are written after all parameters, so request parameters with those
                // names come before them.
                getAndSaveStandardHeaders (msg, req);
            } catch (IOException e) {/* ignored */}

            try {
                // With no default handler this throws, and the outer catch skips sending the
                // message.
                cookieHandler.getAndSetUserIdCookies(msg, req, res);
            } catch (IOException e) {/* ignored */}

            logger.logp(Level.FINEST, CLASS, "service", 
                "Sending log message", new Object[] { msg, sender });

            sender.message(msg);
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "service",
                            "Failed to service request properly", e);
        } finally {
            
            /* no caching possibility of any kind */
            res.setHeader ("Cache-Control", "no-cache");

            /* tease those puny proxy cache algorithms */
            res.setHeader ("Expires", "Mon, 04 Jan 1999 00:00:01 GMT");
            // This finally block runs even when logging fails, so every request gets the same
            // image. The no-cache and past Expires headers make each view fetch it again, and so
            // log again.
            res.setContentType ("image/gif");
            res.getOutputStream ().write (gif);
            
        }   
    }
    
    public void getAndSaveStandardHeaders (LogMsgBase msg, 
            HttpServletRequest req) throws IOException 
    {
        String value = req.getHeader("User-Agent");

        if (value != null) {
            msg.setFieldInternal("agent", value);
        }

        value = req.getRemoteAddr();

        if (value != null) {
            msg.setFieldInternal("ip", value);
        }
    }
    
    public void setParameters (LogMsgBase msg, Map params, boolean parametersAreURLEncoded)
    {
        Iterator i = params.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            String value = null;
            
            Object tmp = params.get(name);
            
            // Only the first value of a multi-valued parameter is kept. Values of other types are
            // skipped.
            if (tmp instanceof String)
                value = (String) tmp;
            else if (tmp instanceof String[])
                value = ((String[]) tmp)[0];
            
            if (value != null) {
                if  (parametersAreURLEncoded) {
                    try {
                        // The container has already decoded parameters once, so this is a second
                        // UTF-8 decode; "a%2520b" arrives as "a%20b" and becomes "a b".
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        // ignore for now, should not happen anyway.
                    }
                }
                
                msg.setFieldInternal(name, value);
            }
        }
    }
}
