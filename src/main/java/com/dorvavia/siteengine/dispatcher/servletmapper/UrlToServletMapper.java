package com.dorvavia.siteengine.dispatcher.servletmapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper class for logic to map url to servlets.<p>
 * <code>
 * Example:<br/>
 * <br/>
 * 	&lt;filter-mapping><br/>
 *  &nbsp;&lt;filter-name>UrlMapperClassFilter&lt;/filter-name><br/>
 *  &nbsp;&lt;servlet-name>SiteEngineServlet&lt;/servlet-name><br/>
 *  &nbsp;&lt;dispatcher>FORWARD&lt;/dispatcher><br/>
 *  &nbsp;&lt;dispatcher>INCLUDE&lt;/dispatcher><br/>
 *  &nbsp;&lt;dispatcher>REQUEST&lt;/dispatcher><br/>
 *  &lt;/filter-mapping><br/>
 *  &lt;filter><br/>
 *  &nbsp;&lt;filter-name>UrlMapperClassFilter&lt;/filter-name><br/>
 *  &nbsp;&lt;filter-class>com.dorvavia.siteengine.dispatcher.servletmapper.UrlToServletMapperFilter<br/>
 *    &lt;/filter-class><br/>
 *  &nbsp;&lt;init-param><br/>
 *  &nbsp;&nbsp;&lt;param-name>urlPattern&lt;/param-name><br/>
 *  &nbsp;&nbsp;&lt;param-value>/programs/a-z.*&lt;/param-value><br/>
 *  &nbsp;&lt;/init-param><br/>
 *  &nbsp;&lt;init-param><br/>
 *  &nbsp;&nbsp;&lt;param-name>servletName&lt;/param-name><br/>
 *  &nbsp;&nbsp;&lt;param-value>/programletterfilteringservlet&lt;/param-value><br/>
 *  &nbsp;&lt;/init-param><br/>
 *  &lt;/filter><br/>
 * </code> 
 * 
 */
public class UrlToServletMapper
{    
    private Pattern urlPattern;
    private String servletName;

    public void setUrlPattern(String regExp)
    {
        // Compiled once, up front, so a bad expression fails here with PatternSyntaxException, and
        // a null expression throws NullPointerException.
        this.urlPattern = Pattern.compile(regExp);
    }
    
    public void setServlet(String servletName)
    {
        this.servletName = servletName;
    }

    /**
     * looks up a match for the given url and if found return a servlet to forward to
     * else null is returned.
     * @param url
     * @return servlet name or null if no match is found
     */
    public String getMatchingServlet(String url)
    {
        // matches() requires the whole url to match, not just part of it. For example,
        // "/programs/a-z.*" matches "/programs/a-zoo" but not "/x/programs/a-zoo". Calling this
        // before setUrlPattern throws NullPointerException.
        Matcher matcher = urlPattern.matcher(url);
        
        if(matcher.matches())
        {
            // A null servlet name gives the caller the same result as no match.
            return servletName;
        }
        
        return null;
    }
}
