package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.servlet.impl.HeaderGetterHttpServletRequest;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.siteengine.dispatcher.FilterUtil;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeFilterProviderConfiguredModes;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Detects the render mode of a request with the mode filters configured in
 * p.siteengine.ModeConfiguration.d (host prefix, path prefix, Accept header) and keeps it in the
 * request, where the site alias filter, the URL builders and the render dispatcher read it. A
 * request whose URL carries the mode is forwarded to the URL without it. The mode found on the
 * first pass stays for the forwards that follow.
 */
public class ModeDetectionFilter implements Filter
{
    private static final String DETECTED_ATTRIBUTE = ModeDetectionFilter.class.getName() + ".detected";

    private ModeDetector modeDetector;

    private ModeUrlDispatcher modeUrlDispatcher;

    private final ModeInRequest modeInRequest = new ModeInRequestImpl();

    private final RequestUrlFactory requestUrlFactory = new RequestUrlFactory();

    public void init(FilterConfig config) throws ServletException
    {
        ModeFilterProvider modeFilterProvider = new CachedModeProvider(
            new ModeFilterProviderConfiguredModes(new PolicyObjectResolver(FilterUtil.getCmServer(config))));

        modeDetector = new ModeDetectorFromModeFilterProvider(modeFilterProvider);
        modeUrlDispatcher = new ModeUrlDispatcher(config.getServletContext());
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        if (httpRequest.getAttribute(DETECTED_ATTRIBUTE) == null) {
            httpRequest.setAttribute(DETECTED_ATTRIBUTE, Boolean.TRUE);

            URI requestUrl = requestUrlFactory.createAbsoluteUrl(getRequestedPath(httpRequest),
                httpRequest.getQueryString(), httpRequest);
            RequestMode requestMode = modeDetector.detectMode(requestUrl,
                new RequestHeaderImpl(new HeaderGetterHttpServletRequest(httpRequest)));

            if (requestMode != null) {
                modeInRequest.setRequestMode(httpRequest, requestMode);

                if (modeUrlDispatcher.dispatch(httpRequest, (HttpServletResponse) response, requestMode)) {
                    return;
                }
            }
        }

        chain.doFilter(request, response);
    }

    /**
     * The path first requested in the web application, before the site's URL mapper forwarded it: the
     * site's /mobile/news-2.9, or the preview's /preview/mobile/1.0 (ModeFilterPreview), whose mode is
     * then taken out to forward to /preview/1.0.
     */
    private String getRequestedPath(HttpServletRequest request)
    {
        String servletPath = (String) request.getAttribute("javax.servlet.forward.servlet_path");
        String pathInfo = servletPath != null
            ? (String) request.getAttribute("javax.servlet.forward.path_info") : request.getPathInfo();

        return (servletPath != null ? servletPath : request.getServletPath()) + (pathInfo != null ? pathInfo : "");
    }

    public void destroy()
    {
    }
}
