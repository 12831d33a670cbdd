/*
 * Resolves web aliases defined on a site: the request path is split into a head that translates to
 * content and a tail that is looked up in a site's alias map. getRequestedPath drives this and
 * stores the deepest site of the head path in a request attribute that lookUpAlias reads; without
 * a Site there, lookUpAlias returns null. Lookup tries the whole tail, then prefixes cut at
 * slashes, each exact and then case-insensitive, and appends the unmatched rest to the target.
 * Targets are strings, with leading-slash ones resolved against the current site's URL, or content
 * ids turned into content links.
 */
package com.dorvavia.siteengine.dispatcher.webalias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.cm.servlet.WebAliasRedirector;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.PathUtil;
import com.dorvavia.siteengine.dispatcher.sitealias.SiteAliasInRequest;
import com.dorvavia.siteengine.dispatcher.sitealias.SiteAliasRequestInfo;
import com.dorvavia.siteengine.structure.Site;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class SiteBasedWebAliasRedirector extends WebAliasRedirector {
    /**
     * Request attribute holding the site used for web alias lookup.
     */
    static final String WEB_ALIAS_SITE = SiteBasedWebAliasRedirector.class.getName() + "webaliassite";

    /**
     * Typed empty array so toArray returns ContentId[].
     */
    private static final ContentId[] EMPTY_CONTENT_ID_ARRAY = new ContentId[0];

    private static final Logger logger = LogUtil.getLog(SiteBasedWebAliasRedirector.class);

    /**
     * When true, lookUpAlias drops one trailing slash from the candidate before matching.
     */
    private boolean stripTrailingSlash;

    /**
     * Supplies the current site whose URL prefixes leading-slash targets; package-visible, so
     * same-package code can replace it.
     */
    SiteAliasInRequest siteAliasInRequest = new SiteAliasInRequest();

    @Override
    public String lookUpAlias(String aliasCandidate, ServletRequest request, PolicyCMServer cmServer)
            throws CMException {
        Policy webAliasSite = (Policy) request.getAttribute(WEB_ALIAS_SITE);
        // No site recorded for this request, or some other policy stored there: no alias map to
        // search.
        if (webAliasSite == null || !(webAliasSite instanceof Site)) {
            return null;
        }

        if (stripTrailingSlash) {
            aliasCandidate = stripTrailingSlash(aliasCandidate);
        }

        if (StringUtil.isEmpty(aliasCandidate)) {
            return null;
        }

        Map aliases = ((Site) webAliasSite).getWebAliases();

        String urlAfterAlias = null;
        String realUrl = null;

        String lookupAlias = aliasCandidate;
        // Starting at the last index means a full match appends nothing; a one-character candidate
        // such as "/" never enters the loop and gives null.
        int lastIndexOfSlash = aliasCandidate.length() - 1;

        // If we fail to find a web alias match, keep searching the by
        // removing paths until we find something which matches some alias
        // folder, or we have no more aliases to check.
        while (StringUtil.isEmpty(realUrl) && lastIndexOfSlash > 0) {
            realUrl = lookUpAliasURL(lookupAlias, aliases, cmServer, request);
            if (StringUtil.isEmpty(realUrl)) {
                realUrl = lookUpAliasURLCaseIgnore(lookupAlias, aliases, cmServer, request);
            }

            if (StringUtil.isEmpty(realUrl)) {
                // Cuts at the slash before the current end: for "/news/sport/article" a failed
                // lookup finds the slash at 11 and tries "/news/sport", then the slash at 5 and
                // tries "/news"; reaching the leading slash at 0 leaves "" and ends the loop.
                lastIndexOfSlash = lookupAlias.lastIndexOf("/", lastIndexOfSlash - 1);
                lookupAlias = lookupAlias.substring(0, lastIndexOfSlash);
            }
        }

        if (!StringUtil.isEmpty(realUrl)) {
            // Example: "/news" matched with lastIndexOfSlash 5 on the 19-character candidate
            // "/news/sport/article", so "/sport/article" is appended to the target.
            if (lastIndexOfSlash > 0 && lastIndexOfSlash < (aliasCandidate.length() - 1)) {
                // We matched to a realUrl except some subpath of aliasCandidate. Append path.
                urlAfterAlias = aliasCandidate.substring(lastIndexOfSlash);
            }
            if (!StringUtil.isEmpty(urlAfterAlias)) {
                realUrl = realUrl + urlAfterAlias;
            }
            // Logs the original candidate and the target after any suffix was appended.
            logger.log(Level.FINE, "Web alias match: {0} => {1}",
                    new Object[]{aliasCandidate, realUrl});
        }

        return realUrl;
    }

    @Override
    public String getRequestedPath(HttpServletRequest request) {
        // First pass trims tail segments until the head ends at a site, which also records that
        // site for lookUpAlias.
        String webAliasCandidate = getWebAliasCandidate(request, true);

        // If we couldn't find a web alias, try not to trim
        // the path.
        try {
            // Must follow getWebAliasCandidate, because lookUpAlias reads the site attribute
            // written there.
            if (lookUpAlias(webAliasCandidate, request, RequestPreparator.getCMServer(request)) == null)
            {
                // Second pass accepts the longest translatable head even if it doesn't end at a
                // site, and overwrites the site attribute with the deepest site inside it.
                webAliasCandidate = getWebAliasCandidate(request, false);
            }
        } catch (CMException e) {
            // On a lookup failure the site-trimmed candidate is kept.
            logger.log(Level.WARNING, "Failed to lookup webalias");
        }
        return webAliasCandidate;
    }

    /**
     * Removes tail segments from the path info one at a time until the remaining head translates
     * to content, and, with stripUntilSite, until its last element is a Site; the returned
     * candidate is the path info minus the head's length.
     */
    private String getWebAliasCandidate(HttpServletRequest request, boolean stripUntilSite) {
        // A null path info is treated as empty.
        String pathInfo = StringUtil.notEmpty(request.getPathInfo(), "");

        ContentPathTranslator pathTranslator = RequestPreparator.getPathTranslator(request);

        int removedTailElements = 0;
        String headPath;

        // advance until we have a site
        while (true) {
            headPath = PathUtil.getHeadPath(pathInfo, removedTailElements, '/');

            try {

                ContentId[] correctPath = (ContentId[]) pathTranslator.getContentIdList(headPath).toArray(
                        EMPTY_CONTENT_ID_ARRAY);

                // An empty translation ends the search without writing the site attribute in this
                // call.
                if (correctPath.length == 0) {
                    break;
                } else {
                    ContentId lastId = correctPath[correctPath.length - 1];
                    // The attribute gets the deepest Site in the accepted head, or null when it
                    // contains none.
                    if (!stripUntilSite || isSite(lastId, request)) {
                        request.setAttribute(WEB_ALIAS_SITE, findLastSiteInPath(request, correctPath));
                        break;
                    }
                }
            } catch (Exception e) {
                // An untranslatable head is logged and the loop moves on to a shorter head.
                logger.log(Level.FINE, "Unable to translate path: " + headPath);
            }

            removedTailElements++;
        }

        return pathInfo.substring(headPath.length());
    }

    /**
     * A policy that fails to load counts as not a site, so the caller keeps trimming.
     */
    private boolean isSite(ContentId contentId, HttpServletRequest request) {
        PolicyCMServer cmServer = RequestPreparator.getCMServer(request);
        try {
            return cmServer.getPolicy(contentId) instanceof Site;
        } catch (CMException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
    * Find last site start from end of array, not start.
    */
    private Site findLastSiteInPath(HttpServletRequest request, ContentId[] correctPath) {
        PolicyCMServer cmServer = RequestPreparator.getCMServer(request);
        Site site = null;

        // An element whose policy fails to load is logged and skipped; null is returned when no
        // element is a Site.
        for (int i = 0; i < correctPath.length; i++) {
            try {
                Policy policy = cmServer.getPolicy(correctPath[correctPath.length - i - 1]);
                if (policy instanceof Site) {
                    site = (Site) policy;
                    break;
                }
            } catch (CMException e) {
                logger.log(Level.WARNING, "Unable to get policy for path segement", e);
            }
        }
        return site;
    }

    /**
     * Looks up the alias target. String targets starting with a slash are resolved against the
     * URL of the requested site; content id targets get a link to that content.
     */
    protected String lookUpAliasURL(String aliasCandidate, Map aliases, PolicyCMServer cmServer,
            ServletRequest request) throws CMException {
        // A missing key or a value of another type gives null.
        Object value = aliases.get(aliasCandidate);

        String realUrl = null;
        if (value instanceof String) {
            realUrl = cleanUpDoubleSlashes((String) value, cmServer, request);
        } else if (value instanceof ContentId) {
            realUrl = createUrlToContent(cmServer, request, (ContentId) value);
        }

        return realUrl;
    }

    /**
     * Case ignorant version of {@link #lookUpAliasURL(String, Map, PolicyCMServer, ServletRequest)}
     */
    protected String lookUpAliasURLCaseIgnore(String aliasCandidate, Map aliases,
                                              PolicyCMServer cmServer, ServletRequest request) throws CMException {
        String realUrl = null;

        Object value = null;

        // Linear scan over the keys; when several keys differ only by case, the map's iteration
        // order decides which value is used.
        for (String s : (Set<String>) aliases.keySet()) {
            if (s.equalsIgnoreCase(aliasCandidate)) {
                value = aliases.get(s);
                break;
            }
        }

        if (value instanceof String) {
            realUrl = cleanUpDoubleSlashes((String) value, cmServer, request);
        } else if (value instanceof ContentId) {
            realUrl = createUrlToContent(cmServer, request, (ContentId) value);
        }

        return realUrl;
    }

    /**
     * Leading-slash targets are prefixed with the current site's URL without a doubled slash, e.g.
     * site URL "/site/" and target "/foo" give "/site/foo"; other strings pass through unchanged.
     */
    private String cleanUpDoubleSlashes(String url, PolicyCMServer cmServer, ServletRequest request)
            throws CMException {
        String realUrl = url;
        if (realUrl != null && realUrl.startsWith("/")) {
            // URL is relative to the requested site, e.g. /foo, not foo.
            String siteUrl = createUrlToSite(cmServer, request);

            if (siteUrl.endsWith("/")) {
                return siteUrl.substring(0, siteUrl.length() - 1) + realUrl;
            } else {
                return siteUrl + realUrl;
            }
        } else {
            return realUrl;
        }
    }

    private String createUrlToSite(PolicyCMServer cmServer, ServletRequest request) throws CMException {
        // The site comes from the site-alias request info, not from the WEB_ALIAS_SITE attribute
        // that supplied the alias map.
        SiteAliasRequestInfo siteRequestInfo = siteAliasInRequest.getCurrentSiteAliasRequestInfo(request);
        ContentPathCreator pathCreator = RequestPreparator.getPathCreator(request);
        ContentId[] path =
                pathCreator.createPath(siteRequestInfo
                        .getSiteContentId(), cmServer);
        URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);
        String siteUrl = urlBuilder.createUrl(path, (HttpServletRequest) request);
        return siteUrl;
    }

    /**
     * Builds the content's path with the request's path creator and turns it into a link with the
     * request's URL builder, as for the site link.
     */
    private String createUrlToContent(PolicyCMServer cmServer, ServletRequest request, ContentId id) throws CMException {
        ContentPathCreator pathCreator = RequestPreparator.getPathCreator(request);
        ContentId[] path = pathCreator.createPath(id, cmServer);
        URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);
        String contentUrl = urlBuilder.createUrl(path, (HttpServletRequest) request);
        return contentUrl;
    }

    private String stripTrailingSlash(String aliasCandidate) {
        /*
         * Before trying to look up alias, clean the aliasCandidate
         * 
         * If result back from webalias would be prefixed with a slash,
         * there is a risk of appending two slashes when looking up.
         */
        if (aliasCandidate.endsWith("/") && aliasCandidate.length() > 1) {
            aliasCandidate = aliasCandidate.substring(0, aliasCandidate.length() - 1);
        }

        return aliasCandidate;
    }

}
