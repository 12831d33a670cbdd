/*
 * Extends the content dispatcher servlet for the site engine. init looks up the application and CM
 * client in the servlet context, gets or creates the site engine application, and runs the
 * injector that fills defaultContentIdProvider. dispatch hands the site engine application to
 * SiteEngine before the base class runs. When the base class yields no default content path, the
 * id from that provider is used instead. GET and HEAD requests whose URL is not canonical are
 * redirected.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.policy.ContentIdProvider;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.cm.servlet.dispatcher.DispatcherServlet;
import com.dorvavia.cm.servlet.dispatcher.impl.CanonicalUrlMatcher;
import com.dorvavia.cm.servlet.dispatcher.impl.FullLinksServletUrlMatcher;
import com.dorvavia.cm.servlet.dispatcher.impl.MovedPermanentlyRedirector;
import com.dorvavia.cm.servlet.dispatcher.impl.RedirectToCanonicalUrl;
import com.dorvavia.cm.servlet.dispatcher.impl.UrlBuilderFullLinks;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.dependency.DependencyInjector;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.siteengine.dispatcher.mode.RequestedUrlInRequest;
import com.dorvavia.siteengine.structure.PageController;
import com.dorvavia.siteengine.structure.PageControllerDependencyInjector;
import com.dorvavia.siteengine.structure.ParentPathResolver;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiteEngineDispatcherServlet extends DispatcherServlet {
    private static final long serialVersionUID = 1L;

    private static final ContentId[] EMPTY_CONTENT_ID_ARRAY = new ContentId[0];

    /**
     * Fills defaultContentIdProvider during init through setupDependencies. The field is
     * package-private so the injector in this package can assign it directly.
     */
    DependencyInjector dependencyInjector = new SiteEngineDispatcherServletDependecyInjector();
    ContentIdProvider defaultContentIdProvider;

    /**
     * Created at the end of init and used by shouldRedirect to read the URL the client asked for.
     */
    RequestedUrlInRequest requestedUrlInRequest;

    private SiteEngineApplicationImpl siteEngineApplication;

    private Application application;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        CmClient cmClient = null;

        // A failure to reach the application or CM client is rethrown as ServletException, so init
        // stops before any dependency is wired.
        try {
            application = InternalApplicationUtil.getApplication(getServletContext());

            cmClient = InternalApplicationUtil.getCmClient(getServletContext());
        } catch (ApplicationException e) {
            throw new ServletException("Failed to get a PolicyCMServer.", e);
        }

        // The cast means getOrCreateSiteEngineApplication must return a SiteEngineApplicationImpl,
        // or init fails with ClassCastException.
        siteEngineApplication =
            (SiteEngineApplicationImpl)
                SiteEngineApplicationImpl.getOrCreateSiteEngineApplication(application, cmClient,
                        getServletContext());

        // Must run after cmClient is known, because the injector's content lookups need its
        // PolicyCMServer.
        setupDependencies(cmClient.getPolicyCMServer());

        requestedUrlInRequest = new RequestedUrlInRequest(new RequestUrlFactory());
    }

    @Override
    protected boolean dispatch(HttpServletRequest req, HttpServletResponse response, boolean isFilter)
        throws IOException, ServletException {
        // Only the servlet path, not the filter path, sets the application on SiteEngine. It is
        // looked up again from the servlet context on each request.
        if (!isFilter) {
            SiteEngineApplication siteEngineApplication =
                SiteEngineApplicationImpl.getSiteEngineApplication(getServletContext());
            SiteEngine.setApplication(siteEngineApplication);
        }

        boolean returnValue = super.dispatch(req, response, isFilter);

        return returnValue;
    }

    /**
     * PageController gets a static injector bound to this server. The map key "cmServer" is the
     * name SiteEngineDispatcherServletDependecyInjector reads the server back under.
     */
    private void setupDependencies(PolicyCMServer cmServer) {
        PageController.setDependencyInjector(new PageControllerDependencyInjector(cmServer));

        Map dependencies = new HashMap();
        dependencies.put("cmServer", cmServer);

        dependencyInjector.inject(this, dependencies);
    }

    @Override
    protected ContentId[] getDefaultContentPath(DispatcherServlet.DispatcherServletConfig config,
            ContentPathTranslator pt) throws CMException {
        ContentId[] defaultContentPath = getSuperDefaultContentPath(config, pt);

        // Both null and a zero-length array from the base class count as no default path.
        if (defaultContentPath == null || defaultContentPath.length == 0) {
            defaultContentPath = getDefaultContentPathFromContentIdProvider();
        }

        return defaultContentPath;
    }

    /**
     * Never returns null: an id from the provider becomes a one-element path, and a null id
     * becomes the shared empty array.
     */
    private ContentId[] getDefaultContentPathFromContentIdProvider() {
        ContentId defaultContentId = defaultContentIdProvider.getContentId();

        ContentId[] defaultContentPath;

        if (defaultContentId != null) {
            defaultContentPath = new ContentId[] {defaultContentId};
        } else {
            defaultContentPath = EMPTY_CONTENT_ID_ARRAY;
        }
        return defaultContentPath;
    }

    /**
     * Wraps the superclass call in a package-private method that a subclass in this package can
     * replace.
     */
    ContentId[] getSuperDefaultContentPath(DispatcherServlet.DispatcherServletConfig config,
            ContentPathTranslator pt) throws CMException {
        return super.getDefaultContentPath(config, pt);
    }

    @Override
    protected boolean shouldRedirect(ContentId[] contentPath, HttpServletRequest request,
            HttpServletResponse response) throws CMException {
        String method = request.getMethod();

        // Any other method, for example POST, is never redirected and the request is dispatched as
        // is.
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            return false;
        }

        URI requestedUrl = requestedUrlInRequest.getRequestedUrl(request);

        // Without a requested URL there is nothing to compare with the canonical form, so no
        // redirect happens.
        if (requestedUrl != null) {
            RedirectToCanonicalUrl redirectToCanonicalUrl = createRedirector(request);

            // A page named by its id alone, after its site, has its parent pages in its canonical URL.
            ContentId[] parentPath = contentPath.length != 2 ? contentPath
                : new ParentPathResolver().getParentPath(contentPath[1], RequestPreparator.getCMServer(request));
            // The resolved parent path is used only if it starts with the same content as the
            // request path, ignoring version. For example, [site, page] resolved to [site,
            // section, page] gives the longer path. If it resolves under a different first
            // element, [site, page] is kept.
            contentPath = parentPath[0].equalsIgnoreVersion(contentPath[0]) ? parentPath : contentPath;

            boolean wasRedirected =
                redirectToCanonicalUrl.redirectIfNotCanonicalUrl(contentPath, requestedUrl,
                        request, response);

            return wasRedirected;
        } else {
            return false;
        }
    }

    /**
     * A new redirector is built per request around that request's URLBuilder. The URL builder and
     * the servlet matcher both use the full-links form of that same builder.
     */
    RedirectToCanonicalUrl createRedirector(HttpServletRequest req) {
        URLBuilder urlBuilder = DispatcherPreparator.getURLBuilder(req);
        RedirectToCanonicalUrl redirectToCanonicalUrl =
            new RedirectToCanonicalUrl(new UrlBuilderFullLinks(urlBuilder),
                    new MovedPermanentlyRedirector(), new CanonicalUrlMatcher(),
                    new FullLinksServletUrlMatcher(urlBuilder.getFullLinksServlet()));
        return redirectToCanonicalUrl;
    }
}
