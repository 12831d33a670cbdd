/*
 * Builds content links that use a site's main alias URL as prefix when the content path passes
 * through a site that has one, and uses the full-links servlet prefix otherwise. createUrl
 * resolves the prefix and site through createUrlWithSiteAlias and lets the inherited mode
 * rewriting add the mode. Only absolute results then go to the local-links rewriter, together with
 * the site id and mode. The rewriter and fallback prefix come from init or from the setters.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.PartialContentPathTranslator;
import com.dorvavia.cm.path.impl.ServletContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.siteengine.dispatcher.mode.ModeAndUrl;
import com.dorvavia.siteengine.dispatcher.mode.ModeUrlBuilder;
import com.dorvavia.siteengine.structure.Alias;
import com.dorvavia.siteengine.structure.Site;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SiteAliasUrlBuilder extends ModeUrlBuilder {
    /**
     * Prefix for links whose path holds no site with a main alias; init sets it from configuration
     * or to "/cmlink".
     */
    private String fullLinksServlet;

    /**
     * Created by init; a later init call replaces a rewriter set through the setter.
     */
    private SiteAliasLocalLinksUrlRewriter siteAliasLocalLinksUrlRewriter;

    @Override
    public String createUrl(String prefixIn, ContentId[] path, Map params,
            HttpServletRequest request) throws CMException {
        PartialContentPathTranslator pathTranslator = (PartialContentPathTranslator) getPathTranslator(request);

        initDependencies(request);

        UrlWithSite urlWithSite = createUrlWithSiteAlias(prefixIn, path, params, request,
                pathTranslator);

        // The mode is added after the alias prefix is chosen, so mode rewriting works on the
        // alias-based URL.
        ModeAndUrl rewrittenModeAndUrl = rewriteResultToIncludeMode(urlWithSite.getUrl(),
                params,
                request);

        // Null when no aliased site was found and the link is built on the full-links servlet
        // prefix.
        ContentId siteContentId = urlWithSite.getSiteId();

        final URI rewrittenUrl = rewrittenModeAndUrl.getUrl();

        final String rewrittenLink;

        // Relative results are returned as they are; only absolute ones go through the local-links
        // rewriter.
        if (rewrittenUrl.isAbsolute()) {
            String mode = rewrittenModeAndUrl.getMode();

            try {
                rewrittenLink = siteAliasLocalLinksUrlRewriter.rewriteLink(
                        rewrittenUrl.toURL(),
                        siteContentId,
                        mode,
                        params,
                        request);
            } catch (MalformedURLException e) {
                // This can't happen, we check the url is absolut before using it.
                throw new RuntimeException(e);
            }
        } else {
            rewrittenLink = rewrittenUrl.toString();
        }

        return rewrittenLink;
    }

    /**
     * Walks the path from its last element toward the first and stops at the deepest department
     * content whose policy is a Site with a main alias; only the elements after that site are
     * translated under the alias URL. Example: in [A, B, S, C, D] with S such a site, S is found
     * at i = 2 (index 5 - 2 - 1), startIndex = 3, so only C and D are translated.
     */
    private UrlWithSite createUrlWithSiteAlias(String prefixIn, ContentId[] path, Map params,
            HttpServletRequest request, PartialContentPathTranslator pathTranslator)
            throws CMException {
        ContentId siteContentId = null;
        String pathString = null;
        String prefix = prefixIn;
        for (int i = 0; i < path.length; i++) {
            ContentId contentId = path[path.length - i - 1];

            // Only contents with the department major are loaded as policies; others are skipped
            // without a server call.
            if (contentId.getMajor() == departmentMajor) {
                Policy policy = cmServer.getPolicy(contentId);
                if (policy instanceof Site) {
                    Site site = (Site) policy;
                    Alias siteAlias = site.getMainAlias();
                    int startIndex = path.length - i;
                    // A site without a main alias doesn't stop the walk, so a site nearer the
                    // start of the path may still supply the alias.
                    if (siteAlias != null) {
                        if (pathTranslator instanceof ServletContentPathTranslator) {
                            pathString = ((ServletContentPathTranslator) pathTranslator).createPath(
                                    path, startIndex, request);
                        } else {
                            pathString = pathTranslator.createPath(path, startIndex);
                        }
                        // A null translation becomes "/" so the alias URL still gets a path.
                        if (pathString == null) {
                            pathString = "/";
                        }
                        prefix = siteAlias.getUrl();
                        siteContentId = contentId;
                        break;
                    }
                }
            }
        }

        // No aliased site on the path: the whole path is translated under the full-links servlet
        // prefix, and the site id stays null.
        if (pathString == null) {
            prefix = fullLinksServlet;
            if (pathTranslator instanceof ServletContentPathTranslator) {
                pathString = ((ServletContentPathTranslator) pathTranslator).createPath(path, request);
            } else {
                pathString = pathTranslator.createPath(path);
            }
        }

        String createdUrl = super.createUrl(prefix, pathString, params, request);

        return new UrlWithSite(createdUrl, siteContentId);
    }

    @Override
    public void init(ConfigRead cfg) throws CMException {
        // Base configuration is read first, then the rewriter and fallback prefix are set up from
        // the same config.
        super.init(cfg);

        initLocalLinks(cfg);
        initFullLinksServlet(cfg);
    }

    private void initFullLinksServlet(ConfigRead cfg) {
        String fullLinksServletName = cfg.getString("fullLinksServletName", false);

        if (fullLinksServletName == null) {
            fullLinksServletName = "/cmlink";
        }

        fullLinksServlet = fullLinksServletName;
    }

    private void initLocalLinks(ConfigRead cfg) {
        // Local links are enabled unless configured otherwise.

        boolean localLinksEnabled = true;

        // The boolean is read only when the key is set, so an absent key keeps local links
        // enabled.
        if (cfg.isSet("localLinksEnabled")) {
            localLinksEnabled = cfg.getBoolean("localLinksEnabled", false);
        }

        this.siteAliasLocalLinksUrlRewriter = new SiteAliasLocalLinksUrlRewriter(localLinksEnabled);
    }

    /**
     * Replaces the rewriter created by init; calling init afterwards creates a new one and drops
     * this one.
     */
    public void setSiteAliasLocalLinksUrlRewrite(
            SiteAliasLocalLinksUrlRewriter siteAliasLocalLinksFixer) {
        this.siteAliasLocalLinksUrlRewriter = siteAliasLocalLinksFixer;
    }

    @Override
    public String getFullLinksServlet() {
        return fullLinksServlet;
    }

    /**
     * Overrides the configured prefix until the next init call resets it.
     */
    public void setFullLinksServlet(String fullLinksServlet) {
        this.fullLinksServlet = fullLinksServlet;
    }

}
