package com.dorvavia.poll.chart;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.poll.policy.SinglePollArticlePolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that generates an image of a chart of a poll policy.
 * 
 * <br>Use init parameters of servlet to configure behaviour:
 * <ul>
 * <li>chartFactory (mandatory) fully qualified class name of the PollChartFactory implementation that creates the charts</li>
 * <li>cacheMaxPreferredSize (optional)<br>
 *  number of chart handlers (not images) to retain in cache. When it is reached, new chart handlers are only retained if older entries (not used for cacheMinPurgeAgeSeconds) can be purged</li>
 * <li>cacheMinPurgeAgeSeconds (optional)<br>
 *  minimum time to keep chart handlers (not images) in cache since last use</li>
 * </ul>
 */
@PublicApi
public class PollChartServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(PollChartServlet.class.getName());

    /** Dorvavia CM server to use (looked up from the servlet context) */
    private PolicyCMServer cmServer;

    /** Cache of chart handlers (not images!) */
    protected Map pollChartCache; 
    
    /** Chart handler factory that creates classes that create actual chart images */
    protected PollChartFactory chartFactory;
    
    private static final String DORVAVIA_CMSERVER_NAME = "PolicyCMServer";
    
    /**
     * Initialize this servlet
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Default limit of 300 chart handlers, used when cacheMaxPreferredSize is not set.
        int cacheMaxSize = 300; //default value
        // 86400 seconds is one day without use before a handler may be purged.
        int cacheMinPurgeAge = 86400; //default value
        String sz = config.getInitParameter("cacheMaxPreferredSize");
        // A non-numeric value makes parseInt throw NumberFormatException, so servlet init fails.
        if (sz!=null) cacheMaxSize = Integer.parseInt(sz);
        String age = config.getInitParameter("cacheMinPurgeAgeSeconds");
        if (age!=null) cacheMinPurgeAge = Integer.parseInt(age);
        pollChartCache = new PurgingCache(cacheMaxSize, cacheMinPurgeAge);
        //get factory
        String chartFactoryClass = config.getInitParameter("chartFactory");
        // All init parameters are copied, so a factory can read its own settings from the same
        // servlet configuration.
        Properties factoryConfig = createPropertiesFromConfigParams(config);
        try
        {
           // A missing chartFactory parameter makes Class.forName fail. Any reflection or
           // constructor failure is logged and turned into a ServletException, so the servlet
           // never starts without a factory.
           chartFactory = createFactory(chartFactoryClass, factoryConfig);
        } catch(Exception ex)
        {
           String msg = "Failed to create chart factory " + chartFactoryClass;
           logger.warning(msg);
           throw new ServletException(msg,ex);
        }
        // The CM server is looked up only after the factory exists. It is shared through the
        // servlet context, not owned by this servlet.
        cmServer = getPolicyCMServer(config.getServletContext());
    }
    
    /*
     * Create a factory instance by using reflection to call the constructor
     * with a config Properties object as parameter
     */
    private PollChartFactory createFactory(String className, Properties config) throws Exception
    {
        Class clazz = Class.forName(className);
        // The class must declare a constructor with exactly one Properties parameter. A class that
        // is not a PollChartFactory fails at the cast below.
        Constructor constructor = clazz.getDeclaredConstructor(Properties.class);
        PollChartFactory factory = (PollChartFactory) constructor.newInstance(config);
        return factory;
    }
    
    /*
     * Create a new properties object and add all parameters in ServletConfig
     * to it
     */
    private Properties createPropertiesFromConfigParams(ServletConfig config)
    {
        Properties props = new Properties();
        Enumeration enom = config.getInitParameterNames();
        while(enom.hasMoreElements())
        {
            String paramName = (String) enom.nextElement();
            props.setProperty(paramName,config.getInitParameter(paramName));
        }
        return props;
    }
    
    /**
     * Handles all requests by writing the current chart image as png
     */
    public void service( HttpServletRequest req, HttpServletResponse res )
                 throws ServletException, IOException
    {
        try
        {
            // Get the policy
            String pollPolicyId = req.getParameter("ppid");
            ContentId pollContentId = null;
            SinglePollArticlePolicy policy = null;
            try
            {
                //the content id in url is in major.minor format
                String[] idParts = pollPolicyId.split("\\."); 
                int major = Integer.parseInt(idParts[0]);
                int minor = Integer.parseInt(idParts[1]);
                pollContentId = new ContentId(major,minor);
                policy = (SinglePollArticlePolicy)cmServer.getPolicy(pollContentId);
            } catch(Exception ex)
            {
                String msg = "Failed to get policy for ppid parameter " + pollPolicyId;
                logger.warning(msg);
                throw new ServletException(msg, ex);             
            }
            
            // Find chart handler in cache or create a new one
            String chartId = req.getParameter("chartid");
            //use policy id as default, one chart per policy; charts are always kept per policy
            String cacheKey = (chartId==null) ? pollPolicyId : pollPolicyId + "/" + chartId;
            PollChart chart = (PollChart)pollChartCache.get(cacheKey);
            if (chart == null)
            {
                try
                {
                    chart = chartFactory.createChart(req,policy);
                    // The cache may drop this entry when it is full. The chart is still used for
                    // this request and is created again next time.
                    pollChartCache.put(cacheKey,chart);
                } catch(CMException ex)
                {
                    String msg = "Failed to create chart for poll policy id " + pollPolicyId;
                    logger.warning(msg);
                    throw new ServletException(msg, ex);                
                }
            }
            
            //update chart
            chart.updateDataFromPolicy(policy.getQuestion());
            byte[] imgBytes = chart.getCurrentImage();
    
            //set the current image on the response 
            res.setContentType("image/png");
            // Both headers keep browsers and proxies from reusing an image with old results.
            res.setHeader("Cache-Control", "no-cache");
            res.setHeader("Pragma", "no-cache");
            res.getOutputStream().write(imgBytes);
        } catch (Exception e)
        {
            logger.warning("service() failed");
            throw new ServletException("service() failed", e);
        }
    }

    /**
     * Lookup or create the dorvavia cm server proxy that we put in this client
     */
    private synchronized static PolicyCMServer getPolicyCMServer(ServletContext context)
    {
        // Static and synchronized, so concurrent inits create and store at most one CM server per
        // context. Later lookups reuse the attribute.
        PolicyCMServer cmServer = (PolicyCMServer) context.getAttribute(DORVAVIA_CMSERVER_NAME);

        if (cmServer == null)
        {
            try
            {
                cmServer = InternalApplicationUtil.getCmClient(context).getPolicyCMServer();
            } catch (ApplicationException e)
            {
                // Client lookup failure is rethrown unchecked and aborts servlet init.
                throw new RuntimeException(e.getMessage(), e);
            }
            
            context.setAttribute(DORVAVIA_CMSERVER_NAME, cmServer);
        }
        
        return cmServer;
    }
    
    /**
     * A simple cache that tries to keep its size below a preferred max size.
     * When having more entries than preferred it purges all entries
     * not used for longer than the minimum age (in seconds). A new entry
     * that still does not fit after purging is not retained.
     */
    static class PurgingCache extends HashMap
    {
        int preferredMaxSize;
        /**
         * Stored in seconds and converted to milliseconds in purge.
         */
        long minPurgeAge; //min time in seconds since last use before an entry may be purged on overflow
        
        public PurgingCache(int maxSize, long minPurgeAge)
        {
            preferredMaxSize = maxSize;
            this.minPurgeAge = minPurgeAge;
        }
        
        public synchronized Object get(Object key)
        {
            // A hit refreshes the last-use time and returns the unwrapped value, not the
            // CacheEntry.
            CacheEntry val = (CacheEntry)super.get(key);
            if (val!=null) val.lastUsed = System.currentTimeMillis();
            return val != null ? val.value : null;
        }
        
        public synchronized Object put(Object key, Object val)
        {
            // A new entry counts as used now, so purge does not remove it straight away.
            CacheEntry entry = new CacheEntry(val, System.currentTimeMillis());
            Object retObj = super.put(key,entry);
            if (size()>preferredMaxSize)
            {
                purge();
                // Only a new key that still does not fit after purging is dropped. Replacing an
                // existing key is always kept, even over the limit. For example, with a limit of
                // 300, a 301st key is removed when no entry is older than the purge age.
                if (size()>preferredMaxSize && retObj==null) super.remove(key);
            }
            return retObj;
        }
        
        /**
         * Purging only happens when put exceeds the preferred size, so idle entries stay until
         * then.
         */
        public synchronized void purge()
        {
            long now = System.currentTimeMillis();
            Iterator iter = values().iterator();
            while (iter.hasNext())
            {
                CacheEntry entry = (CacheEntry)iter.next();
                // With 86400 seconds, an entry unused for more than 86,400,000 ms is removed.
                if (entry.lastUsed<(now-minPurgeAge*1000))
                {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the values.
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Value object for entries in the cache
     */
    static class CacheEntry
    {
        Object value;
        long lastUsed;
        
        CacheEntry(Object value, long lastUsed)
        {
            this.value=value;
            this.lastUsed=lastUsed;
        }
    }
}
