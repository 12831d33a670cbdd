/*
 * Builds content URLs through the parent URLBuilder and then puts them in the right mode.
 * createUrl makes the parent's URL absolute, strips the current request's mode with the request's
 * rewriter, then adds the mode chosen from the link parameters or the request. The CM server and
 * the rewriter source are created lazily on the first call and kept afterwards, unless set earlier
 * through the setters.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeFilterProviderConfiguredModes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * URL builder that preserves the mode in each case.
 *
 */
public class ModeUrlBuilder extends URLBuilder
{
    /**
     * Set once, by setCMServer or lazily from the request's CM client.
     */
    protected PolicyCMServer cmServer;

    /**
     * Looked up for the major name "Department" each time setCMServer runs.
     */
    protected int departmentMajor;

    ModeAndUrlFactory modeAndUrlFactory = new ModeAndUrlFactory();

    private RequestUrlFactory requestUrlFactory = new RequestUrlFactory();

    ModeInRequest modeInRequest = new ModeInRequestImpl();

    /**
     * Created lazily in initDependencies unless set explicitly.
     */
    ModeUrlRewriterFromRequest modeUrlRewriterFromRequest;

    @Override
    public String createUrl(String prefix, ContentId[] path, Map params, HttpServletRequest request)
        throws CMException
    {
        // Must come first: the steps below dereference modeUrlRewriterFromRequest.
        initDependencies(request);

        String baseUrl = super.createUrl(prefix, path, params, request);

        // Removing any mode the parent's URL carries leaves the mode added next as the only one.
        URI absoluteUrl = createAbsoluteUrlWithoutMode(request, baseUrl);

        ModeAndUrl rewrittenModeTranslationResult =
            rewriteResultToIncludeMode(absoluteUrl.toString(), params, request);

        // When the rewriter could not add the mode, this is the absolute URL without mode.
        return rewrittenModeTranslationResult.getUrl().toString();
    }

    protected URI createAbsoluteUrlWithoutMode(HttpServletRequest request, String createdUrl)
    {
        URI absoluteUrl = requestUrlFactory.createAbsoluteUrl(createdUrl, request);

        // The rewriter the request's mode was detected with, or else the provider's default
        // filter.
        final ModeUrlRewriter modeUrlTranslator =
            modeUrlRewriterFromRequest.getModeFilter(request);

        RequestMode requestMode = modeInRequest.getRequestMode(request);

        // ModeInRequestImpl never returns null here, as it falls back to the default mode; the
        // check covers other ModeInRequest implementations.
        if (requestMode == null)
            return absoluteUrl;

        return modeUrlTranslator.rewriteUrlWithoutMode(absoluteUrl, requestMode.getMode());
    }

    /**
     * Synchronized so concurrent first calls cannot both see null fields and build them twice.
     */
    protected synchronized void initDependencies(HttpServletRequest request)
        throws CMException
    {
        initCmServer(request);

        // Depends on cmServer, so the server is set up first.
        initModeUrlRewriter(cmServer);
    }

    private void initModeUrlRewriter(PolicyCMServer cmServer)
    {
        if (modeUrlRewriterFromRequest == null)
        {
            // The filter from the configured modes is wrapped in CachedModeProvider with its
            // default timings, so the configuration is not resolved for every link.
            PolicyObjectResolver objectProvider = new PolicyObjectResolver(cmServer);

            ModeFilterProvider modeFilterProvider =
                new CachedModeProvider(new ModeFilterProviderConfiguredModes(objectProvider));

            this.modeUrlRewriterFromRequest =
                new ModeFilterFromRequestImpl(modeFilterProvider);
        }
    }

    private void initCmServer(HttpServletRequest request)
        throws CMException
    {
        // Skipped when setCMServer was called beforehand.
        if (cmServer == null)
        {
            try
            {
                setCMServer(InternalApplicationUtil.getCmClient(request).getPolicyCMServer());
            }
            catch (ApplicationException e)
            {
                // Wrapped so createUrl keeps to its declared CMException.
                throw new CMException("Failed to get PolicyCMServer.", e);
            }
        }
    }

    protected ModeAndUrl rewriteResultToIncludeMode(String url, Map params, HttpServletRequest request)
    {
        try
        {
            ModeAndUrl modeAndUrl = modeAndUrlFactory.createModeAndUrl(url, params, request);

            ModeUrlRewriter modeUrlTranslator = modeUrlRewriterFromRequest.getModeFilter(request);

            URI translatedUrl = modeUrlTranslator.rewriteUrlWithMode(modeAndUrl.getUrl(),
                modeAndUrl.getMode());

            final ModeAndUrl rewrittenUrl;

            // Null means the rewriter could not place the mode; the URL is then kept unchanged.
            if (translatedUrl != null)
            {
                rewrittenUrl = new ModeAndUrl(translatedUrl, modeAndUrl.getMode());
            }
            else
            {
                rewrittenUrl = modeAndUrl;
            }

            return rewrittenUrl;

        }
        catch (URISyntaxException e)
        {
            // Reached only when url is not a valid URI string; made unchecked because this method
            // declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * cmServer is assigned before the lookup, so a failing getMajorByName leaves the server set
     * but departmentMajor unchanged.
     */
    public void setCMServer(PolicyCMServer cmServer) throws CMException
    {
        this.cmServer = cmServer;

        this.departmentMajor = cmServer.getMajorByName("Department");
    }

    /**
     * Calling this before the first createUrl stops initModeUrlRewriter from building its own.
     */
    public void setModeUrlRewriterFromRequest(ModeUrlRewriterFromRequest modeUrlRewriterFromRequest)
    {
        this.modeUrlRewriterFromRequest = modeUrlRewriterFromRequest;
    }

    public void setModeAndUrlFactory(ModeAndUrlFactory modeAndUrlFactory)
    {
        this.modeAndUrlFactory = modeAndUrlFactory;
    }
}
