package com.dorvavia.cm.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.cm.path.AbstractContentPathTranslator;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.path.SecurityParentContentPathCreator;
import com.dorvavia.cm.path.SimpleContentPathTranslator;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets up a request so that an RC or other Dorvavia class can make use of it.
 * Puts the current application, PolicyCMServer, a content path translator,
 * content path creator and URL builder in the request.
 * Optional: Can find which site the request belongs to and use a confgured
 * config for the client app.
 * 
 */
@PublicApi
public class RequestPreparator extends SetCurrentCallerFilter
{
    /**
     * Classname
     */
    private static final String CLASS = RequestPreparator.class.getName ();
    
    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CLASS);

    /** The name of the config parameter for the ContentPathTranslator class */
    protected static final String PATHTRANSLATOR_CFG = "pathTranslator";

    /** The name of the config parameter for the ContentPathCreator class */
    protected static final String PATHCREATOR_CFG = "pathCreator";

    /** The name of the config parameter for the ContentPathTranslator class for files */
    protected static final String FILE_PATHTRANSLATOR_CFG = "filePathTranslator";

    /** The name of the config parameter for the URLBuilder class */
    protected static final String URLBUILDER_CFG = "urlBuilder";

    /** The name of the config parameter for the default content type */
    protected static final String DEFAULTCONTENTTYPE_CFG = "defaultContentType";
    
    protected static final String SITE_AWARE_CFG = "siteAware";
    
    /**
     * External id of the sites department, which defaults to p.GlobalSiteDepartment.
     */
    protected static final String SITES_CONTENT_ID_CFG = "sitesContentId";
    
    /** 
     * Config parameter name for specifying how long site configuration should be
     * cached. The default value is 300000 (milliseconds, 5 minutes).
     */
    protected static final String SITE_CONFIG_CACHE_TIMEOUT_CFG = "siteConfigCacheTimeout";
    
    protected static final String DEFAULT_SITE_AS_ROOT_CFG = "defaultSiteAsRoot";
    
    protected static final String DOMAIN_ALIAS_COMPONENT_GROUP_CFG =
        "domainAliasComponentGroup";
    
    /** Prefix for init parameters that specify ignore patterns. Set this prefix and a number to get multiple patterns, like ignorePattern0=
     * Each value is a pattern of url paths that matches valid dorvavia id's etc, but that should be ignored in normal filter processing*/
    protected static final String IGNORE_PATTERN_CFG =
        "ignorePattern";
    
    /** Default ContentPathCreator */
    private static final ContentPathCreator DEF_CPC = 
        new SecurityParentContentPathCreator ();

    /** Default URLBuilder */
    private static final URLBuilder DEF_UB = new URLBuilder ()
        {
            { init (null, null, null, null); }
        };
    
    /**
     * Attribute keys carry the class name as a prefix so they cannot clash with other request
     * attributes.
     */
    private static final String PATHTRANSLATOR_ATTR =
        CLASS + ".cpt";
    private static final String PATHCREATOR_ATTR =
        CLASS + ".cpc";
    private static final String FILE_PATHTRANSLATOR_ATTR =
        CLASS + ".fcpt";
    private static final String URLBUILDER_ATTR =
        CLASS + ".ub";
    private static final String SITE_CONTENT_ID_ATTR =
        CLASS + ".siteContentId";
    private static final String SITE_ALIAS_ATTR =
        CLASS + ".siteAlias";
    private static final String SITE_ALIAS_PATH_ATTR =
        CLASS + ".siteAliasPath";
    private static final String PATH_AFTER_SITE_ALIAS_OR_ID_ATTR =
        CLASS + ".pathAfterSiteAliasOrId";
    private static final String SITE_CONENT_ID_PATH_ATTR =
        CLASS + ".siteContentIdPath";
    
    /** Request attribute which specifies this request should be ignored in processing */
    private static final String IGNORE_REQUEST_ATTR = CLASS + ".excludeRequest";
    
    /**
     * External id of the input template a content needs before it is accepted as a site from the
     * path.
     */
    private static final String SITE_TEMPLATE_EXTERNAL_ID = "p.SiteConfig";

    /**
     * CmClient
     */
    protected CmClient cmClient = null;
    
    protected UserServer userServer = null;
    
    /**
     * Dorvavia application this servlet controls
     */
    protected Application application = null;
    
    /**
     * Site configs, keyed by site content id
     */
    protected HashMap configCache = null;
    
    /**
     * With a timeout of 0 or less, every cached config counts as stale at each lookup, so each
     * request rechecks the site version. init sets this only in site-aware mode, to 300000 when
     * the parameter is absent or not a number.
     */
    protected long configCacheTimeout = -1;
    
    /**
     * RequestPreparatorConfig for this app
     */
    protected RequestPreparatorConfig defaultConfig = null;

    /**
     * The name of this filter
     */
    protected String filterName = null;

    /**
     * Whether the filter should check for sites and use a site's config
     * if this is true
    */
    protected boolean isSiteAware = false;
    
    /**
     * When true, site-aware requests that resolve to no site use the first site of the sites
     * department.
     */
    protected boolean defaultSiteAsRoot = true;
    
    /**
     * The id of the gmp site department
     */
    protected ContentId sitesContentId = null;
    
    /**
     * The component group that stores domain aliases in the site department
     */
    protected String domainAliasComponentGroup = null;
    
    /**
     * Filled lazily by getSiteInputTemplate.
     */
    protected ContentId siteTemplateContentId = null;
    
    /** The patterns to be ignored in processing */
    protected Pattern[] ignorePatterns;
    
    /**
     * Initialize the filter.
     */
    public void init(FilterConfig config) throws ServletException
    {
        super.init(config);

        // These are created before the try so that they exist even when init fails part way.
        configCache = new HashMap ();
        defaultConfig = getNewConfig ();
        
        filterName = config.getFilterName ();
        
        try
        {
            cmClient =
                InternalApplicationUtil.getCmClient(config.getServletContext());

            userServer = cmClient.getUserServer();
            logger.config("CMserver and UserServer instantiated");
            
            // Get application from servlet context.
            application = getApplication(config.getServletContext());
            String siteAwareStr = config.getInitParameter (SITE_AWARE_CFG);
            if (siteAwareStr != null)
            {
            	// Boolean.valueOf yields true only for "true" in any letter case; any other value
            	// turns site awareness off.
            	isSiteAware = Boolean.valueOf(siteAwareStr).booleanValue();
            	logger.config(filterName + ": Filter is site aware: " + 
            			isSiteAware);
            	if (isSiteAware)
            	{
            		String cacheTimeoutStr = 
            			config.getInitParameter (SITE_CONFIG_CACHE_TIMEOUT_CFG);
            		// The cache timeout only gets a value when the filter is site aware; otherwise
            		// it stays -1. doFilter looks up site configs only in site-aware mode.
            		configCacheTimeout = 300000;
            		if (cacheTimeoutStr != null)
            		{
            			try 
            			{
                            configCacheTimeout = Long.parseLong (cacheTimeoutStr);
                        } catch (NumberFormatException nfe)
                        {
            			    logger.warning (filterName + ": Invalid " + 
            			            SITE_CONFIG_CACHE_TIMEOUT_CFG + ": " +
            			            cacheTimeoutStr + ", defaulting to " + 
            			            configCacheTimeout);
                        }
            		}
            		logger.config(filterName + ": Site settings will be cached at least "
                            + configCacheTimeout + " milliseconds");

                    defaultSiteAsRoot = StringUtil.toBool (config
                            .getInitParameter (DEFAULT_SITE_AS_ROOT_CFG), true);

                    String sitesExternalIdStr = config
                            .getInitParameter (SITES_CONTENT_ID_CFG);
            		if (sitesExternalIdStr == null)
            		    sitesExternalIdStr = "p.GlobalSiteDepartment";

                    ExternalContentId sitesExternalId = new ExternalContentId (
                            sitesExternalIdStr);
                    
                    // The sites department is resolved once here. If translation fails, the
                    // exception goes to the catch below and init fails.
                    this.sitesContentId = 
                        cmServer.translateSymbolicContentId (sitesExternalId).getContentId ();

                    this.domainAliasComponentGroup = com.dorvavia.util.StringUtil.notNull(
                            config.getInitParameter (DOMAIN_ALIAS_COMPONENT_GROUP_CFG), "domains");
                            
            	}
            }
    		
            // Get path translator.
            String cptCName =
                config.getInitParameter (PATHTRANSLATOR_CFG);
            if (cptCName != null)
            {
                // Path translators, here and for files below, are created now but initialised
                // lazily. The sub config is stored with them, and init runs after
                // setPolicyCMServer on the first getContentPathTranslator call. The path creator
                // and URLBuilder below are initialised at once.
                ConfigRead pathTranslatorConfig = getSubConfig(
                        PATHTRANSLATOR_CFG + ".", config);
                
                // Get the class
                Class<?> cptClass = Class.forName (cptCName);
                // Instantiate it
                ContentPathTranslator cpt =
                    (ContentPathTranslator) cptClass.newInstance ();
                
                // Set the default config
                defaultConfig.setContentPathTranslator (cpt, pathTranslatorConfig);
            }
            // Get path creator.
            String cpcCName = config.getInitParameter (PATHCREATOR_CFG);
            if (cpcCName != null)
            {
                // Get the class
                Class<?> cpcClass = 
                    Class.forName (cpcCName);
                
                // Instantiate it
                defaultConfig.setContentPathCreator ((ContentPathCreator)
                    cpcClass.newInstance ());
                defaultConfig.getContentPathCreator ().init (getSubConfig (
                    PATHCREATOR_CFG + ".", config));
                logger.config(filterName + ": Content path creator instantiated: " + 
                        defaultConfig.getContentPathCreator());
            }
            // Get filepath translator.
            String cfptCName =
                config.getInitParameter (FILE_PATHTRANSLATOR_CFG);
            if (cfptCName != null)
            {
                // Get the class
                Class<?> cfptClass = Class.forName (cfptCName);
                // Instantiate it
                ContentPathTranslator cfpt =
                    (ContentPathTranslator) cfptClass.newInstance ();

                defaultConfig.setContentFilePathTranslator (cfpt, 
                        getSubConfig (FILE_PATHTRANSLATOR_CFG + ".", config));
                logger.config(filterName + ": Content filepath translator instantiated: " + 
                        defaultConfig.getContentFilePathTranslator());
            }
            // Get URLBuilder.
            String ubCName = config.getInitParameter (URLBUILDER_CFG);
            if (ubCName != null)
            {
                // Get the class
                Class<?> ubClass = Class.forName (ubCName);
                
                // Instantiate it
                defaultConfig.ub = (URLBuilder)ubClass.newInstance ();
                defaultConfig.ub.init (getSubConfig (URLBUILDER_CFG + ".", config));
                logger.config(filterName + ": URLBuilder instantiated: " + 
                        defaultConfig.ub);
            }
            // Get default content type.
            defaultConfig.defaultContentType = 
                com.dorvavia.util.StringUtil.notNull (config.getInitParameter (DEFAULTCONTENTTYPE_CFG));
            if (!com.dorvavia.util.StringUtil.isEmpty (defaultConfig.defaultContentType))
            {
                logger.config(filterName + ": Default content type: " + 
                        defaultConfig.defaultContentType);
            }
            
            // Get ignore patterns 
            int i = 0;
            String patternStr = "";
            ArrayList<Pattern> patterns = new ArrayList<Pattern>();
            // The scan reads ignorePattern0, ignorePattern1 and so on, and stops at the first
            // index with no parameter, so a gap ends the list. With 0, 1 and 3 set, 3 is never
            // read. An empty value or an invalid regex is skipped without ending the scan.
            while(patternStr != null)
            {
                patternStr = config.getInitParameter(IGNORE_PATTERN_CFG + i);
                if (patternStr != null && patternStr.length() > 0)
                {
                    try
                    {
                        Pattern pattern = Pattern.compile(patternStr);
                        patterns.add(pattern);
                        logger.config(filterName + ": Adding exclude pattern " + 
                                patternStr);
                    }
                    catch (PatternSyntaxException pse)
                    {
                        logger.logp(Level.WARNING, CLASS, "init", 
                                filterName + ": Invalid exclude pattern " + 
                                i + ": " + patternStr, pse);
                    }
                }
                i++;
            }
            
            ignorePatterns = patterns.toArray(new Pattern[0]);
            
        } catch (Exception e)
        {
            String msg = "Error during init of filter " + filterName;

            logger.log (Level.SEVERE, msg, e);
            throw new ServletException (msg, e);
        } finally {
            // An exception thrown from this finally block replaces any exception already leaving
            // the try or catch. So when the CmClient could not be obtained, the caller sees this
            // UnavailableException rather than the ServletException built above.
            if (cmClient == null) {
                throw new UnavailableException("Failed to get the CmClient");
            }
        }
    }

    /**
     * Get application from servlet context. Does not throw exception
     */
    private Application getApplication (ServletContext context)
    {
        // Any failure to find the application gives null.
        try
        {
            return ApplicationServletUtil.getApplication (context);
        } catch (Exception e)
        {
        }
        return null;
    }
    
    public void destroy()
    {
        cmClient = null;
        userServer = null;
        application = null;
        
        super.destroy ();
    }

    /**
     * Get the PolicyCMServer from the request
     */
    public static PolicyCMServer getCMServer(ServletRequest request)
    {
        // Returns null when no CmClient can be got for the request, whatever the reason.
        try {
            return
                InternalApplicationUtil.getCmClient(request).getPolicyCMServer ();
        } catch (Exception e)
        {
        }
        return null;
    }
    
    /**
     * Get the UserServer from the request
     */
    public static UserServer getUserServer(ServletRequest request)
    {
        try
        {
            return InternalApplicationUtil.getCmClient(request).getUserServer();
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Get the Application from the request
     */
    public static Application getApplication (ServletRequest request)
    {
        return (Application) request.getAttribute (
                "p.application");
    }
    
    /**
     * Gets request attribute "siteAlias", wherein the alias of the site 
     * matching an url is stored during processing
     */
    public static String getSiteAlias(ServletRequest request)
    {
        return (String)request.getAttribute (SITE_ALIAS_ATTR);
    }

    /**
     * Gets the request attribute "sitealiaspath" (<requestpath> - <ctxpath), 
     * wherein the request url -path leading up to the alias is stored during 
     * processing
     */
    public static String getSiteAliasPath(ServletRequest request)
    {
        return (String)request.getAttribute (SITE_ALIAS_PATH_ATTR);
    }
    
    /**
     * Set either from a content reference alias match (the rest of the full URL) or from a site id
     * in the path (the rest of the path after the id segment). It is null when neither applied.
     */
    public static String getPathAfterSiteAliasOrId(ServletRequest request)
    {
        return (String)request.getAttribute (PATH_AFTER_SITE_ALIAS_OR_ID_ATTR);
    }
    
    /**
     * The segment with its leading slash, such as "/abc". It is only set when the site came from
     * the path.
     */
    public static String getSiteContentIdPath(ServletRequest request)
    {
        return (String)request.getAttribute (SITE_CONENT_ID_PATH_ATTR);
    }
    
    /**
     * Null when no site was found for the request.
     */
    public static ContentId getSiteContentId(ServletRequest request)
    {
        return (ContentId)request.getAttribute (SITE_CONTENT_ID_ATTR);
    }
    
    /**
     * These getters return whatever the last preparator put on the request, or null if none ran.
     */
    public static ContentPathTranslator getPathTranslator (ServletRequest request)
    {
        return (ContentPathTranslator) request.getAttribute (
                PATHTRANSLATOR_ATTR);
    }

    public static ContentPathCreator getPathCreator (ServletRequest request)
    {
        return (ContentPathCreator) request.getAttribute (
                PATHCREATOR_ATTR);
    }

    public static ContentPathTranslator getFilePathTranslator 
        (ServletRequest request)
    {
        return (ContentPathTranslator) request.getAttribute (
                FILE_PATHTRANSLATOR_ATTR);
    }

    public static URLBuilder getURLBuilder (ServletRequest request)
    {
        return (URLBuilder) request.getAttribute (URLBUILDER_ATTR);
    }

    /**
     * @return whether this request should be ignored in processing, that it was matched against a pattern such as
     * /dorvavia, which points to static content or similar.  
     */
    public static boolean getIgnoreRequest (ServletRequest request)
    {
        // An absent attribute means the request is not ignored.
        Boolean ignore = (Boolean)request.getAttribute(IGNORE_REQUEST_ATTR);
        if(ignore != null)
            return ignore.booleanValue();
        else 
            return false;
    }
    /**
     * Prepare a request.
     * 
     * @param request    request to prepare
     * @param response   response to prepare
     * 
     * @return true if the request and response were prepared and the filter
     *         chain should continue to process the request/response, false
     *         otherwise (e g redirected by domain alias)
     */
    protected boolean doFilter(HttpServletRequest request, HttpServletResponse response)
        throws IOException,
               ServletException
    {
        // This is read back by getApplication(ServletRequest). It is set on every request, ignored
        // ones included.
        request.setAttribute ("p.application", application);
        
        // The config/siteid request attributes are set even when the
        // request is ignored by pattern since they are a
        // prerequisite for other filters down the pipe.
        
        ContentId siteId = null;
        RequestPreparatorConfig config = defaultConfig;
        ContentRead sitesContent = null;
        String requestURI = request.getRequestURI();
        
        // A preparator earlier in the chain may already have marked the request as ignored, and
        // then the patterns are not tested again.
        boolean ignoreRequest = getIgnoreRequest(request);
                
        // Test if we should exclude this url,
        // just continue the filterchain if we should exclude
        if(!ignoreRequest && ignorePatterns != null && ignorePatterns.length > 0)
        {
            for(int i=0; i<ignorePatterns.length; i++)
            {
                // matches() needs the whole request URI, context path included, to match the
                // pattern. A pattern meant as a prefix needs a trailing ".*".
                if(ignorePatterns[i].matcher(requestURI).matches())
                {
                    request.setAttribute(IGNORE_REQUEST_ATTR, new Boolean(true));
                    ignoreRequest = true;
                    
                    logger.finest(filterName + " ignoring request for " + requestURI);
                    break; // We dont have to test against the rest of the patterns...
                }
            }
        }
        
        if (isSiteAware && !ignoreRequest)
        {
        	// If this site has not been set by an alias
        	if (getSiteContentId(request) == null)
        	{
            	try 
            	{
            	    // Two kinds of alias live in the domain alias group of the sites department.
            	    // Components hold a URL to redirect to. Content references bind the URL to a
            	    // site without a redirect.
            	    sitesContent = cmServer.getContent (sitesContentId);

            	    String[] aliasNames = 
            	        sitesContent.getComponentNames (domainAliasComponentGroup);
            	    
            	    String newURL = null;
            	    int longestMatch = 0;
            	    int indexOfLongestMatch = -1;
            	    StringBuffer requestURL = request.getRequestURL ();
            	    
            	    // Alias match, component
            	    for (int i = 0; aliasNames != null && i < aliasNames.length; i++)
            	    {
            	        // The longest alias name that prefixes the full request URL wins. Names of
            	        // 12 and 18 characters that both prefix the URL give the 18-character one.
            	        // Because the length must strictly grow, of two equally long matches the
            	        // first in the array is used.
            	        if (requestURL.toString ().startsWith (aliasNames[i]) &&
            	            aliasNames[i].length () > longestMatch)
            	        {
            	            longestMatch = aliasNames[i].length ();
            	            indexOfLongestMatch = i;
            	        }
            	    }
            	    
					if (indexOfLongestMatch >= 0)
					{
		        	    String alias = 
	        	        	sitesContent.getComponent (domainAliasComponentGroup, 
	        	        		aliasNames[indexOfLongestMatch]);

						// StringBuffer.replace changes requestURL itself. The alias name prefix is
						// swapped for the component value and the rest of the URL is kept, so a
						// URL starting with a 20-character alias name loses those 20 characters in
						// front of the value. From here on requestURL holds the rewritten URL, and
						// the content reference matching below uses it too.
						newURL = requestURL.replace (0, aliasNames[indexOfLongestMatch]
		        	    		.length (), alias)
		        	    		.toString ();
					}
            	    
            	    if (newURL != null)
            	    {
            	        // A committed response can no longer be redirected, so the request goes on
            	        // to the content reference matching.
            	        if (!response.isCommitted ())
            	        {
            	            logger.fine ("Virtual domain alias match: " + requestURL + 
            	        	    	" => " + newURL + ", redirecting.");
                		    response.sendRedirect (
                		    	response.encodeRedirectURL (newURL));

                		    // false tells the caller not to continue the chain, since the redirect
                		    // has been sent.
                		    return false;
            	        }
            	        else 
            	        {
            	            logger.fine ("Response is commited, will not attempt to redirect");
            	        }
            	    }
            	    
//          	    Alias match, content reference
            	    aliasNames = 
            	        sitesContent.getContentReferenceNames (domainAliasComponentGroup);

            	    // These are reset so the second pass cannot reuse the component match index.
            	    longestMatch = 0;
            	    indexOfLongestMatch = -1;
            	    
            	    for (int i = 0; aliasNames != null && i < aliasNames.length; i++)
            	    {
            	        if (requestURL.toString ().startsWith (aliasNames[i]) &&
            	            aliasNames[i].length () > longestMatch)
            	        {
            	            longestMatch = aliasNames[i].length ();
            	            indexOfLongestMatch = i;
            	        }
            	    }
            	    
					if (indexOfLongestMatch >= 0)
					{
                    	ContentId id =
                    	    sitesContent.getContentReference (
                    	        domainAliasComponentGroup, aliasNames[indexOfLongestMatch]);

				        logger.fine ("Virtual domain alias match: " + 
				                aliasNames[indexOfLongestMatch] + " is site " + id);
                    	
                    	// With the site id on the request, the path-based lookup further down is
                    	// skipped.
                    	request.setAttribute (SITE_CONTENT_ID_ATTR, id);

                    	// Site alias
                    	request.setAttribute (SITE_ALIAS_ATTR, 
                    	        aliasNames[indexOfLongestMatch]);
                    	
                    	// Path after site alias
                        request.setAttribute (PATH_AFTER_SITE_ALIAS_OR_ID_ATTR, 
                                requestURL.toString ().substring (
                                        aliasNames[indexOfLongestMatch].length ()));
                    	
                    	// Site alias path
                    	// Find difference between path in alias and context path,
                    	//  /www.site.example/mysite/pages => /mysite/pages
                    	// contextpath => /mysite
                    	try {
                            // The context path is cut from the alias URL path by length only. When
                            // the context path is longer than the alias path, the attribute is not
                            // set.
                            URL aliasURL = new URL (aliasNames[indexOfLongestMatch]);
                            // aliasURL.path => /mysite/pages
                            if (aliasURL.getPath() != null) {
                                String ctxPath = request.getContextPath ();
                                if(ctxPath != null && 
                                        ctxPath.length() <= aliasURL.getPath ().length ())
                                {
                                    String aliasPath = 
                                        aliasURL.getPath ().substring (ctxPath.length ());
                                    request.setAttribute (SITE_ALIAS_PATH_ATTR, aliasPath);
                                }
                            }
                        } catch (MalformedURLException murle) {
                            logger.warning("Alias is not a valid url! " + 
                                    aliasNames[indexOfLongestMatch]);
                        }
					}
                	
                	// If the virtual site alias did not match
					if (defaultSiteAsRoot) 
					{
						// The first site is used only when no content reference alias matched and
						// the request is for the root: no path info, and a servlet path that is
						// absent or "/".
						if (indexOfLongestMatch == -1
								&& (request.getServletPath() == null || request
										.getServletPath().equals("/"))
								&& request.getPathInfo() == null) 
						{
							try 
							{
								ContentListRead clr = sitesContent.getContentList();
								// The default site is the first entry of the sites department
								// content list after the server's content list filter chain. An
								// empty list leaves the site unset.
								ContentListRead filteredList = cmServer.getContentListFilterChain()
										.getFilteredContentList(cmServer, clr);
								// Get the first component content reference
								ContentListReadIterator clrIter = new ContentListReadIterator(
										filteredList);

								if (clrIter.hasNext()) 
								{
									siteId = clrIter.next().getReferredContentId()
											.getContentId();
									request.setAttribute(SITE_CONTENT_ID_ATTR, siteId);
								}
							} 
							catch (CMException cme) 
							{
								throw new ServletException("Could not check domain aliases",
										cme);
							}
						}
					}
        	    } catch (CMException cme)
        	    {
        	        throw new ServletException ("Could not check domain aliases", cme);
        	    }
        	}
            
            // If site id has been set, either because an alias was matched
            // to this site or because it was passed on a previous request,
            // get config based on that site id.
            
            if (getSiteContentId(request) != null)
            {
                // Get site content id and get appropriate config.
                siteId = getSiteContentId(request);
                config = getConfiguredConfig (siteId);
            }
        } 

        // config should not ever be null here, only siteId
        if (config == null)
            throw new ServletException("Config is null when it should not be!");
        
        // If the site id has not yet been set either because the filter is not 
        // site aware or because this is the first time it is handling this
        // request, see if the id is in the path.
        if (isSiteAware && getSiteContentId(request) == null
        		&& !ignoreRequest)
        {
            // This block is reached when no alias gave a site, including when the alias and root
            // handling ran but found none. Path info is preferred over the servlet path.
            ContentId id = null;
            String firstPathSegment = null;
            String path = null;
            if (request.getPathInfo () != null)
                path = request.getPathInfo ();
            else if (request.getServletPath () != null)
                path = request.getServletPath ();
            
            // For "/abc/def" the first segment is "/abc", and for "/abc" it is the whole path. "/"
            // or "" give none.
            if (path != null && path.length () >= 2) // any less is root
            {
                int slashIndex = path.indexOf ("/", 1);
                if(slashIndex > -1)
                    firstPathSegment = path.substring(0, slashIndex);
                else
                    firstPathSegment = path;
            }
            
            try 
            {
            	if (firstPathSegment != null)
            	{
    	            logger.finer ("Looking up " + firstPathSegment);
	            	// Strip off any leading slashes
	            	String segment = firstPathSegment;
	            	// Only one leading slash is removed, so "/abc" is looked up as "abc".
	            	if (firstPathSegment.startsWith ("/") &&
	            		firstPathSegment.length () >= 2)
	            	{
	            		segment = firstPathSegment.substring (1);
	            	}
    	            // A segment that is not a content id throws IllegalArgumentException, which is
    	            // caught below. The request then goes on without a site from the path.
    	            id = ContentIdFactory.createContentId (segment);
    	        }
            } catch (IllegalArgumentException iae)
            {
                logger.finer ("Caught illegal argument exception while trying to get site id from path: " + iae.getMessage ());
            }
            
            if(id == null)
            {
            	logger.fine ("No site id found in path, continuing filter anyway");
            }
            else 
            {
            	siteId = id; // Assume it is but check site template
            
            	try
            	{
            		// A content id in the path only counts as a site when its input template is
            		// the p.SiteConfig template, compared without version. Otherwise the segment
            		// is treated as an ordinary path.
            		if (checkSiteTemplate (siteId))
            		{
    	                request.setAttribute (SITE_CONTENT_ID_ATTR, siteId);
            			
    	            	// Add id path
                        request.setAttribute (SITE_CONENT_ID_PATH_ATTR, 
                                firstPathSegment);
                        
                        // Add path after site id
                        String pathAfterId = path.substring (firstPathSegment.length ());
                        // With path "/abc/def" and segment "/abc", the path after the id is
                        // "/def". For "/abc" alone it is "".
                        request.setAttribute (PATH_AFTER_SITE_ALIAS_OR_ID_ATTR, 
                                pathAfterId);
            		}
            		else 
            		{
            			// The site did not have a valid site template, so assume it
            			// is not a site.
            			if(siteId != null)
            			{
    	                    logger.fine("Site " + siteId + " found in path " +
    	                    		"does not have site template, ignoring it");
            			}
            			siteId = null;
            		}
            	}
        		catch (CMException cme)
        		{
        			// A CMException here, for example when reading the content, is not fatal. The
        			// request is handled as having no site in the path.
        			logger.logp(Level.FINE, CLASS, "doFilter", 
                        "Could not check site template for " + siteId +
                        ". Will assume it is not a site", cme);
        			siteId = null;
        		}
            }
            // If still no sites and configured to use first site as default
            try {
                if (defaultSiteAsRoot && siteId == null) {
                    // sitesContent is never null here. This block has the same conditions as the
                    // alias block above (site aware, not ignored, no site id on the request), so
                    // that block has already loaded it or thrown.
                    ContentListRead clr = sitesContent.getContentList ();
                    ContentListRead filteredList = cmServer
                            .getContentListFilterChain ().getFilteredContentList (cmServer,
                                    clr);
                    // Get the first component content reference
                    ContentListReadIterator clrIter = 
                        new ContentListReadIterator (filteredList);

                    if (clrIter.hasNext ()) {
                        siteId = clrIter.next ().getReferredContentId ()
                                .getContentId ();
                        request.setAttribute (SITE_CONTENT_ID_ATTR, siteId);
                        logger.fine ("Using default site " + siteId);
                    }
                }
            } catch (CMException cme) {
                throw new ServletException ("Could not get default site", cme);
            }
            if (siteId != null) {
                config = getConfiguredConfig (siteId);
            }
            
            if(siteId != null)
            {
        		logger.fine("Site id for this request: " + siteId);
        	}
        	else
        	{
                logger.warning("Site is null, using default configuration instead");
                // Without a site the default config is used, even in site-aware mode.
                config = defaultConfig;
        	}
        }
        
        // A fallback translator is built only if the config has none and no earlier filter put one
        // on the request. It is stored in the config itself, so the shared default config or the
        // cached site config keeps it for later requests. This getter call may also run the
        // deferred init of a configured translator, and a CMException from that init surfaces as a
        // RuntimeException.
        if (config.getContentPathTranslator () == null)
        {
            if (getPathTranslator (request) == null)
            {
                SimpleContentPathTranslator scpt = 
                    new SimpleContentPathTranslator ()
                    {
                        { init (true, true); }
                    };
                scpt.setPolicyCMServer (cmServer);
                config.setContentPathTranslator (scpt);
            }
        }
        // If the config has a content path translator set this to the request
        if (config.getContentPathTranslator () != null)
        {
            request.setAttribute (PATHTRANSLATOR_ATTR, 
                config.getContentPathTranslator ());
        }
       
        // Set default file content path translator if none is set
        if (config.getContentFilePathTranslator () == null)
        {
            // Without its own file translator, the config reuses the content path translator,
            // which may be the fallback built just above.
            if (getFilePathTranslator (request) == null)
            {
                config.setContentFilePathTranslator (
                    config.getContentPathTranslator ());
            }
        }
        // If the config has a filepath translator set this to the request
        if (config.getContentFilePathTranslator () != null)
        {
            request.setAttribute (FILE_PATHTRANSLATOR_ATTR, 
                config.getContentFilePathTranslator ());
        }
        if (config.getContentPathCreator () == null)
        {
            if (getPathCreator (request) == null)
            {
                // DEF_CPC and DEF_UB are static, so every filter instance and every config that
                // falls back shares the same objects.
                config.setContentPathCreator (DEF_CPC);
            }
        }
        if (config.getContentPathCreator () != null)
        {
            request.setAttribute (PATHCREATOR_ATTR, 
                config.getContentPathCreator ());
        }
            
        if (config.ub == null)
        {
            if (getURLBuilder (request) == null)
            {
                config.ub = DEF_UB;
            }
        }
        
        if (config.ub != null)
        {
            request.setAttribute (URLBUILDER_ATTR, config.ub);
        }
        
        // Set default contentType preferrably before any code deep down
        // has a chance to commit the response to another contentType.
        // If request is ignored, this filter should not set content type 
        // unless shouldSetDefaultContentTypeOnIgnoredRequests is overriden.
        if(shouldSetDefaultContentTypeOnIgnoredRequests() || !ignoreRequest)
        {
            // The type is set before the chain runs, so it is in place before later code can
            // commit the response. An already committed response keeps its type.
            if (!com.dorvavia.util.StringUtil.isEmpty (config.defaultContentType))
            {
                if (!response.isCommitted ())
                {
                    logger.fine("Setting contentType: " + config.defaultContentType);
                    response.setContentType (config.defaultContentType);
                }
            }
        }
        
        return true;
    }

    /**
     * Subclasses return true to also set the default content type on requests that matched an
     * ignore pattern.
     */
    protected boolean shouldSetDefaultContentTypeOnIgnoredRequests() {
        return false;
    }
    
    protected ConfigRead getSubConfig(String prefix, FilterConfig config) {
        return ServletUtil.getSubConfig(prefix, config);
    }
    
    private boolean checkSiteTemplate (ContentId siteId) throws CMException
    {
    	ContentRead siteContent = cmServer.getContent (siteId);
    	ContentId inputTemplateId = siteContent.getInputTemplateId ();
    	if (inputTemplateId.equalsIgnoreVersion (getSiteInputTemplate ()))
    	{
    		return true;
    	}
		return false;
    }
    
    private ContentId getSiteInputTemplate () throws CMException
    {
    	// The template id is translated on first use and kept for the life of the filter.
    	if (siteTemplateContentId == null)
    	{
            siteTemplateContentId = cmServer.translateSymbolicContentId (
				new ExternalContentId (SITE_TEMPLATE_EXTERNAL_ID)).getContentId ();
    	}
    	return siteTemplateContentId;
    }
    
    /**
     * Get configuration for site and add it to the map.
     */
    protected RequestPreparatorConfig getConfiguredConfig (ContentId siteId)
    	throws ServletException
    {       
    	RequestPreparatorConfig result;
    	if (siteId != null)
        {
            // A lookup has three outcomes. If there is no entry, one is built under the cache
            // lock. If the entry is older than configCacheTimeout, it is revalidated. If it is
            // fresh, it is returned as is. With time 1,000,000 and the default timeout of 300,000,
            // the entry counts as stale once the clock passes 1,300,000.
            RequestPreparatorConfig config = getConfig (siteId);

            // Config does not exists in cache
            if (config == null)
            {
                // The cache is checked again under its lock so that two first requests for a site
                // build only one config. The read above holds the lock only for the lookup.
                synchronized (configCache)
                {
                    // When another thread has aquired the lock, check again
                    config = (RequestPreparatorConfig) configCache.get (siteId);
                    if (config == null)
                    {
                        config = getNewConfig ();
                        config.siteContentId = siteId;
                        configureConfig (config);
                        configCache.put (siteId, config);
                    }
                    result = config;
                }
            }
            // Config exists, test if it is stale
            else if (config.time + configCacheTimeout < System.currentTimeMillis ())
            {
                // First lock, then overwrite
                synchronized (config)
                {
                    // Test 1 in case an other thread has updated the time while waiting
                    if (config.time + configCacheTimeout < System.currentTimeMillis ())
                    {
                        // Update time so other threads dont try to check too.
                        config.time = System.currentTimeMillis ();
                    }
                    else 
                    {
                        // Another thread has already updated the timestamp
                        // while waiting for the lock, just go on.
                        return config;
                    }
                }
                // Only the thread that moved the time forward gets here. Requests waiting on the
                // lock, or arriving later, see a fresh timestamp and keep using the cached config
                // while this one compares versions.
                try 
                {
                    VersionedContentId versionedId =
                        config.siteContentId.getLatestCommittedVersionId ();
                    // The config is kept only when the cached id is a VersionedContentId whose
                    // version is at or above the latest committed one. Any other id leads to a
                    // rebuild on every stale check.
                    versionedId = 
                        cmServer.translateSymbolicContentId (versionedId);
    
                    // Test 2: compare the cached version with the latest committed version
                    if(config.siteContentId instanceof VersionedContentId &&
                        ((VersionedContentId) config.siteContentId).getVersion () >= 
                            versionedId.getVersion ())
                    {
                        logger.fine (filterName + ": Configuration for site " + 
                                siteId + " is still valid, updating time in config object");
                        // The version number has not changed, so the config
                        // is still valid, no action needed.
                        config.time = System.currentTimeMillis ();
                    }
                    else 
                    {
                        logger.logp (Level.CONFIG, CLASS, "getConfiguredConfig",
                            filterName + ": Configuration timed out and newer version found " +
                            "for site " + siteId);
                        // A new object is built rather than the cached one changed, so requests
                        // already holding the old config do not see it change midway.
                        RequestPreparatorConfig newConfig = getNewConfig ();
                        newConfig.siteContentId = siteId;
                        configureConfig (newConfig);
                        synchronized (configCache)
                        {
                            configCache.put (siteId, newConfig);
                        }
                    }
                } catch (CMException cme)
                {
                    logger.logp (Level.WARNING, CLASS, "getConfiguredConfig",
                        "Could not configure config for site " + siteId, cme);
                    throw new ServletException (
                        "Could note configure config for site " + siteId, cme);
                }
            }
            // The request gets the object read at the start, even when a newer config was just put
            // in the cache. The replacement is used from the next lookup onwards.
            result = config;
        } 
    	else
    	{
    	    result = defaultConfig;
     	}
    	return result;
    }
    
    /**
     * Configure a config.
     */
    protected void configureConfig (RequestPreparatorConfig config)
    	throws ServletException
    {
    	String site = "Unknown";
    	if (config != null && config.siteContentId != null)
    		site = config.siteContentId.getContentIdString ();

    	try
        {
            ContentRead siteContent = cmServer.getContent (config.siteContentId);
            
            ConfigRead configRead = ServletUtil.getConfig(siteContent, filterName);
            
            // The id read back from the content replaces the one asked for. This is the id whose
            // version getConfiguredConfig later compares with the latest committed version.
            config.siteContentId = siteContent.getContentId ();
            // This timestamp starts the cache timeout window for the config.
            config.time = System.currentTimeMillis ();
            
            // Get the content path translator
            String cptCName = configRead.getString (PATHTRANSLATOR_CFG, false);
            if (cptCName != null)
            {
                // Get the class
                @SuppressWarnings("unchecked")
                Class<? extends ContentPathTranslator> cptClass = 
                    (Class<? extends ContentPathTranslator>)
                    Class.forName (cptCName);
                // Instantiate it
                ContentPathTranslator cpt =
                    (ContentPathTranslator) cptClass.newInstance ();
                // Site translators get the server and are initialised right here. They are then
                // wrapped without a sub config, so they are never initialised a second time. The
                // filter's default translator, by contrast, is initialised lazily on first use.
                if (cpt instanceof AbstractContentPathTranslator)
                {
                    ((AbstractContentPathTranslator) cpt).setPolicyCMServer (cmServer);
                }
                cpt.init (ServletUtil.getSubConfig (PATHTRANSLATOR_CFG + ".", 
                    configRead));
                
                // Set the config
                config.setContentPathTranslator (cpt);
                logger.config(filterName + ": Content path translator for site " +
                        site + " instantiated:" + config.getContentPathTranslator ());
            }
            else 
            {
                // Reuse default
                config.setContentPathTranslator (defaultConfig.getContentPathTranslator ());
                logger.config(filterName + ": Using default content path translator" +
                        " for site " + site);
            }
            // Get the content path creator
            String cpcCName = configRead.getString (PATHCREATOR_CFG, false);
            if (cpcCName != null)
            {
                // Get the class
                Class<?> cpcClass = 
                    Class.forName (cpcCName);
                
                // Instantiate it
                config.setContentPathCreator ((ContentPathCreator)
                    cpcClass.newInstance ());
                config.getContentPathCreator ().init (ServletUtil.getSubConfig (
                    PATHCREATOR_CFG + ".", configRead));
                logger.config(filterName + ": Content path creator for site " + 
                        site + " instantiated:" + config.getContentPathCreator ());
            }
            else
            {
                // Reuse default
                config.setContentPathCreator (defaultConfig.getContentPathCreator ());
                logger.config(filterName + ": Using default content path" +
                        " creator for site " + site);
            }
            
            // Get the file path translator
            String cfptCName = configRead.getString (
                FILE_PATHTRANSLATOR_CFG, false);
            if (cfptCName != null)
            {
                // Get the class
                Class<?> cfptClass = 
                    Class.forName (cfptCName);
                // Instantiate it
                config.setContentFilePathTranslator 
                    ((ContentPathTranslator) cfptClass.newInstance ());
                if (config.getContentFilePathTranslator () instanceof 
                        AbstractContentPathTranslator)
                {
                    ((AbstractContentPathTranslator) 
                        config.getContentFilePathTranslator ()).setPolicyCMServer 
                            (cmServer);
                }
                config.getContentFilePathTranslator ().init (
                    ServletUtil.getSubConfig (FILE_PATHTRANSLATOR_CFG + ".", 
                    configRead));
                logger.config(filterName + ": Content file path translator for" +
                        " site " + site + " instantiated:" + config.getContentFilePathTranslator ());
            }
            else
            {
                // Reuse default
                config.setContentFilePathTranslator (defaultConfig.getContentFilePathTranslator ());
                logger.config(filterName + ": Using default content file path" +
                        " translator for site " + site);
            }
            
            // Get the URLBuilder class
            String ubCName = configRead.getString (URLBUILDER_CFG, false);
            if (ubCName != null)
            {
                // Get the class
                Class<?> ubClass = Class.forName (ubCName);
                
                // Instantiate it
                config.ub = (URLBuilder) ubClass.newInstance ();
                config.ub.init (ServletUtil.getSubConfig (URLBUILDER_CFG + ".", configRead));
                logger.config(filterName + ": URLBuilder for site " + site +
                        " instantiated:" + config.ub);
            }
            else
            {
                // Reuse default
                config.ub = defaultConfig.ub;
                logger.config(filterName + ": Using default URLBuilder for site " +
                        site);
            }
            // Get the default Content Type
            config.defaultContentType = com.dorvavia.util.StringUtil.notNull (
                configRead.getString (DEFAULTCONTENTTYPE_CFG, false));
            if (!com.dorvavia.util.StringUtil.isEmpty (config.defaultContentType) )
            {
                logger.config(filterName + ": Default content type for site " + site + 
                        ": " + config.defaultContentType);
            }
            else
            {
                // Reuse default
                config.defaultContentType = defaultConfig.defaultContentType;
                logger.config(filterName + ": Using default content type for site " +
                        site);
            }
        } catch (Exception e)
        {
            logger.logp (Level.WARNING, CLASS, "configureConfig",
                "Configuration error", e);
            // Any failure, including an unknown class name or a class of the wrong type, ends up
            // here and is rethrown naming the site.
            throw new ServletException ("Could not configure preparator for site:" +
            		site, e);
        }
    }
    
    /**
     * Get a config for a site id.
     */
    protected RequestPreparatorConfig getConfig (ContentId siteId)
    {
        if (siteId == null)
            return defaultConfig;
        // Returns null when the site has no cached config yet.
        synchronized (configCache)
        {
            return (RequestPreparatorConfig) configCache.get (
                siteId);
        }
    }
    
    /**
     * Get a new config
     */
    protected RequestPreparatorConfig getNewConfig ()
    {
        return new RequestPreparatorConfig ();
    }

    /**
     * Holds what one site, or the filter default, puts on a request: translators, creator, URL
     * builder and content type. defaultConfig comes from init parameters. One more per site is
     * kept in configCache, filled by configureConfig.
     */
    protected class RequestPreparatorConfig
    {
    	
    	/**
    	 * Wraps a translator together with the config it still needs. A null config means the
    	 * translator is used as given. Otherwise the first getContentPathTranslator call sets the
    	 * server and runs init once.
    	 */
    	public class ContentPathTranslatorConfig {
    	    private final ConfigRead _config;
            private final ContentPathTranslator _cpt;
    	    private boolean _contentPathTranslatorNeedsInit = true;

            public ContentPathTranslatorConfig(ContentPathTranslator cpt, ConfigRead config) {
                _cpt = cpt;
                _config = config;
                if (config == null) {
                    _contentPathTranslatorNeedsInit = false;
                }
            }
    		
            public ContentPathTranslator getContentPathTranslator() {
                if (_cpt != null && _contentPathTranslatorNeedsInit) {
                    // The lock is the translator itself, and the flag is checked again inside, so
                    // concurrent first calls run init only once.
                    synchronized(_cpt) {
                        if (_contentPathTranslatorNeedsInit) {
                            if (_cpt instanceof AbstractContentPathTranslator) {
                                ((AbstractContentPathTranslator) _cpt)
                                        .setPolicyCMServer(cmServer);
                            }
        
                            try {
                                _cpt.init(_config);
                                logger.config(filterName
                                        + ": Content path translator configured: " + 
                                        _cpt);
                                // The flag is cleared only after init succeeds. A failed init
                                // leaves it set, so the next call tries again.
                                _contentPathTranslatorNeedsInit = false;
                            } catch (CMException e) {
                                throw new RuntimeException(
                                        "Couldn't initialize content path translator", e);
                            }
                        }
                    }
                }
    
                return _cpt;
            }
    	}
        
        // Saved config objects        

        private ContentPathTranslatorConfig _cpt = new ContentPathTranslatorConfig(null, null);
        private ContentPathCreator _cpc = null;
        
        /**
         * Saved config for the file path translator.
         */
        private ContentPathTranslatorConfig _cfpt = new ContentPathTranslatorConfig(null, null);

        /**
         * Config objects that are not overriden/touched.
         */
        public URLBuilder ub = null;
        public String defaultContentType = null;
        public ContentId siteContentId = null;
        /**
         * Milliseconds since the epoch when the config was built or last found valid.
         * getConfiguredConfig compares it with configCacheTimeout.
         */
        public long time;
        
        /**
         * Bean methods for internal objects
         */
        void setContentPathCreator (ContentPathCreator cpc)
        {
            this._cpc = cpc;
        }

        void setContentPathTranslator (ContentPathTranslator contentPathTranslator)
        {
            // No config is passed, so the translator is taken as already initialised.
            this._cpt = new ContentPathTranslatorConfig(contentPathTranslator, null);
        }
        
        ContentPathCreator getContentPathCreator ()
        {
            return _cpc;
        }
       
        ContentPathTranslator getContentPathTranslator ()
        {
            return _cpt.getContentPathTranslator();
        }
        
        /**
         * Custom setter
         * @param cpt ContentPathTranslator to set
         * @param config top level config for pathTranslator
         * component
         */
        void setContentPathTranslator (ContentPathTranslator cpt,
                ConfigRead config)
        {
            this._cpt = new ContentPathTranslatorConfig(cpt, config);
        }
        
        /**
         * Custom getter
         * @return ContentPathTranslator
         */
        ContentPathTranslator getContentFilePathTranslator ()
        {
            return _cfpt.getContentPathTranslator();
        }

        void setContentFilePathTranslator (ContentPathTranslator cfpt)
        {
            this._cfpt = new ContentPathTranslatorConfig(cfpt, null);
        }

        void setContentFilePathTranslator (ContentPathTranslator cfpt,
                ConfigRead subConfig)
        {
            this._cfpt = new ContentPathTranslatorConfig(cfpt, subConfig);
        }
    }
}
