/*
 * Routes requests that arrive on a site alias domain to the content of that site. init builds a
 * DomainUrlMatcher backed by a SiteAliasDomainMappingProvider that reads the configured sites
 * content. On the first pass for a request, doFilter strips mode and query from the URL, finds the
 * longest matching domain, stores the site and the remaining path in the request, and forwards to
 * servlet path plus site path plus remaining path. If that forward reports not found, it retries
 * once without the site path, and the outermost pass turns an unresolved not-found into a 404.
 * Requests with no matching domain, and every nested pass, go on down the chain.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.dispatcher.NotFoundServletException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.siteengine.dispatcher.FilterUtil;
import com.dorvavia.siteengine.dispatcher.PathUtil;
import com.dorvavia.siteengine.dispatcher.domain.DomainMapping;
import com.dorvavia.siteengine.dispatcher.domain.DomainMappingProvider;
import com.dorvavia.siteengine.dispatcher.domain.DomainTranslator;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatchResult;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatcher;
import com.dorvavia.siteengine.dispatcher.domain.SimpleDomainMappingProvider;
import com.dorvavia.siteengine.dispatcher.mode.ModeInRequest;
import com.dorvavia.siteengine.dispatcher.mode.ModeInRequestImpl;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This filter is in charge to handle requests arriving on real domain, i.e. to handle
 * so called site domain names.
 * 
 * <br/>
 * This filter need to be configured before servlet that render content for site!!
 */
public class SiteAliasFilter implements Filter
{
    /**
     * Request attribute key marking this filter as run for the request: absent before the first
     * pass, Boolean.FALSE after it.
     */
    private static final String EXECUTE_FLAG_NAME = SiteAliasFilter.class.getName() + ".executed";

    /** The domain url filter is the actually filtering logic of this filter */
    private DomainUrlMatcher domainUrlFilter;

    private static Logger logger = LogUtil.getLog(SiteAliasFilter.class);

    private PolicyCMServer cmServer;

    private ServletContext servletContext;
    ModeInRequest modeInRequest = new ModeInRequestImpl();

    UrlUtil urlUtil = new UrlUtil();
    SiteAliasInRequest siteAliasInRequest = new SiteAliasInRequest();
    RequestUrlFactory requestUrlFactory = new RequestUrlFactory();

    private static final String SITES_CONTENT_ID_CFG = "sitesContentId";

    /**
     * Set by initSitesContentId during init; names the content whose domain references define the
     * site aliases.
     */
    private ExternalContentId sitesExternalId;

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
    
        // Read before the inner doFilter sets the flag, so it is true only on the outermost pass;
        // passes re-entered through a forward see FALSE.
        boolean firstTime = request.getAttribute(EXECUTE_FLAG_NAME) == null;
        
        try {
            if (doFilter(httpRequest, httpResponse))
            {
                chain.doFilter(httpRequest, httpResponse);
            }
        } catch (NotFoundServletException e) {
            // Send a 404 on the first execution if the response is not yet committed
            if (!httpResponse.isCommitted() && firstTime) {
                // Only the outermost pass sends the 404, so a not-found raised inside a forward is
                // answered once; the exception is still rethrown to the container.
                httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            throw e;
        }
    
        postFilter(request, response, chain);
    }

    private void postFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    {

    }

    private boolean doFilter(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {
        Boolean filterExecuted = (Boolean)request.getAttribute(EXECUTE_FLAG_NAME);

        /**
         * The filter only does its work on the first execution for a request;
         * all later executions of the filter are skipped.
         */
        if (filterExecuted == null || filterExecuted)
        {
            // Marked before matching so that when the forward below re-enters this filter for the
            // same request, the nested pass goes straight to the chain; the flag is set even when
            // no domain matches.
            request.setAttribute(EXECUTE_FLAG_NAME, Boolean.FALSE);

            // The URL matched against domains has the mode part and the query removed, so both
            // branches below hand the matcher the same form.
            String requestURL = getRequestUrl(request);

            String servletPath = request.getServletPath();

            // A null result means no configured domain matches, and the request passes on
            // unchanged.
            DomainUrlMatchResult filterResult = domainUrlFilter
                    .getLongestMatchingDomain(requestURL);

            /** No domain setup, no mapping, so move on */
            if (filterResult != null)
            {
                // The last element of this path is taken as the site's content id by
                // createSiteRequestInfo.
                ContentId[] domainPath = filterResult.getDomainPath();

                /*
                 * Resolve forward to correct site and servlets.
                 */
                String pathIncludingSitePath = createUrl(filterResult, domainPath, servletPath);

                // Stored before forwarding so code run by the forward, such as
                // SiteAliasLocalLinksUrlRewriter through SiteAliasInRequest, can tell which site
                // the alias resolved to.
                SiteAliasRequestInfo siteRequestInfo = createSiteRequestInfo(domainPath, filterResult.getReminder());
                siteAliasInRequest.setCurrentSiteAliasRequestInfo(siteRequestInfo, request);

                RequestDispatcher dispatcher = servletContext
                        .getRequestDispatcher(pathIncludingSitePath);

                if (dispatcher != null)
                {
                    try
                    {
                        dispatcher.forward(request, response);
                        // Returning false stops this pass from also running the chain, since the
                        // forward has handled the request.
                        return false;
                    }
                    catch (Exception e)
                    {
                        // if the site is not found, forward again without the
                        // site path and without the site alias info
                        if (e instanceof NotFoundServletException)
                        {
                            try
                            {
                                // The alias info is cleared first so the retried request is not
                                // treated as arriving on the site alias.
                                siteAliasInRequest.setCurrentSiteAliasRequestInfo(null, request);

                                
                                // The retry keeps only servlet path plus reminder and drops the
                                // site path: /se/a/b/x.html from the first attempt becomes
                                // /se/x.html.
                                dispatcher = servletContext.getRequestDispatcher(servletPath + siteRequestInfo.getPathAfterSite());
                                dispatcher.forward(request, response);
                                return false;
                            }
                            catch (Exception ee)
                            {
                                // A failing retry is only logged; the original exception is
                                // rethrown below.
                                logger.log(Level.WARNING, "Could not dispatch to site.", ee);
                            }
                        }

                        // Only a NotFoundServletException keeps its type, so the outer doFilter
                        // can answer it with a 404; everything else, checked or unchecked, is
                        // wrapped in a plain ServletException.
                        if (e instanceof NotFoundServletException)
                            throw (ServletException)e;
                        else
                            throw new ServletException(e);
                    }
                }
                else
                {
                    // Without a dispatcher the request falls through to the chain, still carrying
                    // the stored site info and the flag.
                    logger.log(Level.WARNING, "Unable find dispatcher for path: "
                            + pathIncludingSitePath);
                }

            }
        }

        return true;
    }

    String getRequestUrl(HttpServletRequest request)
    {
        // A detected request mode supplies the URL with its mode part already removed; only the
        // query still has to be stripped.
        RequestMode modeDetectionResult = modeInRequest.getRequestMode(request);

        URI requestURL;
        if (modeDetectionResult != null)
        {
            URI url = modeDetectionResult.getUrlWithoutMode();
            URI urlWithoutQuery = urlUtil.stripQuery(url);
            requestURL = urlWithoutQuery;
        }
        else
            requestURL = requestUrlFactory.createRequestUrlWithoutServletsOrQuery(request);

        return requestURL.toString();
    }

    private SiteAliasRequestInfo createSiteRequestInfo(ContentId[] domainPath, String pathAfterSite)
    {
        SiteAliasRequestInfo siteRequestInfo = null;

        // domainPath must hold at least one element, since its last entry becomes the site id.
        siteRequestInfo = new SiteAliasRequestInfo(domainPath[domainPath.length - 1],
            pathAfterSite);
        return siteRequestInfo;
    }

    private String createUrl(DomainUrlMatchResult filterResult, ContentId[] domainPath, String servletPath)
    {
        StringBuffer url = new StringBuffer();

        // Built as servlet path, slash, site path, then reminder: servlet path /se, path string
        // a/b and reminder /x.html give /se/a/b/x.html.
        url.append(servletPath);

        String domainUrl = PathUtil.pathToString(domainPath);

        // A site path that renders as null or empty adds no segment, leaving servlet path plus
        // reminder.
        if (domainUrl != null && !"".equals(domainUrl))
        {
            url.append('/');
            url.append(domainUrl);
        }

        String reminder = filterResult.getReminder();
        
        if (reminder != null && !"".equals(reminder))
            url.append(reminder);
        

        return url.toString();
    }

    public void init(FilterConfig config) throws ServletException
    {
        servletContext = config.getServletContext();

        // cmServer must be set before initDomainFilter, which hands it to the mapping provider.
        cmServer = FilterUtil.getCmServer(config);

        domainUrlFilter = new DomainUrlMatcher();

        initDomainFilter(config);
    }

    private void initDomainFilter(FilterConfig config)
    {
        DomainTranslator domainTranslator = new DomainTranslator();

        // Must run before the provider choice below, which reads the id it sets.
        initSitesContentId(config);

        DomainMappingProvider domainProvider;
        if (sitesExternalId != null)
        {
            // The provider reads the sites content when constructed; if that read fails it logs a
            // warning, and later calls to getDomainMapping fetch the content again.
            domainProvider = new SiteAliasDomainMappingProvider(sitesExternalId, cmServer);
        }
        else
        {
            domainProvider = initEmptySimpleDomainProvider();
        }
        domainTranslator.setDomainMappingProvider(domainProvider);

        domainUrlFilter.setDomainTranslator(domainTranslator);
    }

    private void initSitesContentId(FilterConfig config)
    {
        String sitesExternalIdStr = config.getInitParameter(SITES_CONTENT_ID_CFG);

        // Without the sitesContentId init parameter a fixed default external id is used.
        if (sitesExternalIdStr == null)
            sitesExternalIdStr = "p.GlobalSiteDepartment";

        sitesExternalId = new ExternalContentId(sitesExternalIdStr);
    }

    private DomainMappingProvider initEmptySimpleDomainProvider()
    {
        // Provider holding zero domain mappings.
        DomainMapping[] domainMappings = new DomainMapping[0];

        SimpleDomainMappingProvider simpleDomainProvider = new SimpleDomainMappingProvider();
        simpleDomainProvider.setDomainMapping(domainMappings);

        DomainMappingProvider domainProvider = simpleDomainProvider;
        return domainProvider;
    }

}
