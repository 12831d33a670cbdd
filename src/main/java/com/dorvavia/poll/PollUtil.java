/*
 * Helpers for poll pages. One collects the named child policy from every element of a duplicator
 * policy. Two build URLs: one points back to the current request with its parameters re-encoded,
 * the other appends one encoded parameter. A last one reads the "referrerPattern" setting from the
 * "pollthinmanager" configuration.
 */
package com.dorvavia.poll;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@PublicApi
public class PollUtil
{
    private final static Logger logger = Logger.getLogger(PollUtil.class.getName());

    /**
     * Encoding used for every URLEncoder call in this class.
     */
    private static final String ENC = "UTF-8";
    

    /**
     * Returns one entry per duplicator element in iteration order; a null policy yields an empty
     * list rather than an exception.
     */
    public static List getChildPoliciesFromDuplicator(DuplicatorPolicy duplicatorPolicy, String childPolicyName) throws CMException
    {
        List retList = new ArrayList();
        if (duplicatorPolicy == null)
            return retList;
        Iterator iter = duplicatorPolicy.getDuplicatorElements().iterator();
        while (iter.hasNext())
        {
            DuplicatorPolicy.DuplicatorElement duplElem = (DuplicatorPolicy.DuplicatorElement) iter.next();
            retList.add(duplElem.getChildPolicy(childPolicyName));
        }
        return retList;
    }
    
    public static String getUrlToSelfWithParams(HttpServletRequest req)
    {
        // getRequestURL excludes the query string, so copyParams rebuilds it from the parameter
        // map.
        StringBuffer selfURLBuf = req.getRequestURL();
        copyParams(req, selfURLBuf);

        String selfURL = selfURLBuf.toString();
        return selfURL.toString();
    }

    /**
     * Uses "&" when the URL already has a '?' and "?" otherwise; ("/p?x=1", "q", "a b") gives
     * "/p?x=1&q=a+b".
     */
    public static String addParamToUrl(String url, String paramName, String paramValue) throws UnsupportedEncodingException
    {
        url += (url.indexOf('?') >= 0) ? "&" : "?";
        url += URLEncoder.encode(paramName, ENC) + "=" + URLEncoder.encode(paramValue, ENC);
        return url;
    }
    
    /**
     * Reads the referrer pattern from the pollthinmanager configuration.
     * @return pattern as a String, or null if no configuration is available
     */
    public static String getReferrerPatternFromConfig()
    {
        ConfigRead config = null;
        
        try 
        { 
            // An IllegalStateException while fetching the application or configuration is treated
            // like absent configuration.
            config = ApplicationFactory.getApplication().getConfig("pollthinmanager");
        }
        catch (IllegalStateException e) 
        { 
            config = null;
        }
        if (config != null) 
        {
            String ref = config.getString("referrerPattern", false);
            return ref;
        }
        
        return null;
    }
 
    
    /**
     * Appends every name/value pair of the request, with each value repeated for a multi-valued
     * name. Parameters {a=[1,2], b=[x y]} give "?a=1&a=2&b=x+y", with key order following the
     * map's iteration.
     */
    protected static void copyParams(HttpServletRequest req, StringBuffer retBuf)
    {
        Map params = req.getParameterMap();

        // Always appended, so a request without parameters yields a URL ending in a bare "?".
        retBuf.append("?");

        boolean hasParams = false;
        for (Iterator iter = params.keySet().iterator(); iter.hasNext();)
        {
            String name = (String) iter.next();

            String vals[] = (String[]) params.get(name);

            for (int i = 0; i < vals.length; i++)
            {
                try
                {
                    retBuf.append(URLEncoder.encode(name, ENC) + "=" + URLEncoder.encode(vals[i], ENC) + "&");
                }
                catch (UnsupportedEncodingException ex)
                {
                    // A pair that fails to encode is left out and logged; the rest are still
                    // appended.
                    logger.warning("Failed to URLEncode param " + name + ": " + ex);
                }
            }

            hasParams = true;
        }

        // Drops the trailing "&" left after the last pair.
        if (hasParams)
            retBuf.setLength(retBuf.length() - 1);
    }
}
