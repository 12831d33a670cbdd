/*
 * Builds the request handler for GET requests by wiring chains of small actions, one chain per
 * service name: feed, content, sources, subpages, changes, sites and, when available, statistics.
 * Most chains first parse a content id from the path, check that the content exists, and then
 * either redirect to a version or produce the response, with read-permission checks and
 * conditional not-modified handling added in some chains. ActionProcessServiceAction picks a chain
 * from the path using the shared path splitter, and RequestHandler wraps it with a standard
 * exception handler. Every collaborator comes from the single Dependencies object, and each
 * createHandler call builds a fresh action graph.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.InMemoryContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.action.ActionUseFixedContentId;
import com.dorvavia.cm.webservice.action.ContentActionConditionValidatorDispatcher;
import com.dorvavia.cm.webservice.action.ContentActionDispatchOnContentIdVersion;
import com.dorvavia.cm.webservice.action.ContentActionDispatchOnEventSpecifier;
import com.dorvavia.cm.webservice.action.ContentActionGetArticlesChangedSinceEvent;
import com.dorvavia.cm.webservice.action.ContentActionGetArticlesChangedSinceTime;
import com.dorvavia.cm.webservice.action.ContentActionGetContent;
import com.dorvavia.cm.webservice.action.ContentActionGetPageViews;
import com.dorvavia.cm.webservice.action.ContentActionGetServiceDocumentForPage;
import com.dorvavia.cm.webservice.action.ContentActionRedirectToVersion;
import com.dorvavia.cm.webservice.action.ContentActionSelectSubAction;
import com.dorvavia.cm.webservice.action.ContentActionSetHeaders;
import com.dorvavia.cm.webservice.action.ContentActionValidateChangedSinceParameter;
import com.dorvavia.cm.webservice.action.ContentActionValidateEventIdParameter;
import com.dorvavia.cm.webservice.action.ContentIdActionMalformedPath;
import com.dorvavia.cm.webservice.action.ContentIdActionValidateContent;
import com.dorvavia.cm.webservice.action.ListActionExportAtomFeed;
import com.dorvavia.cm.webservice.action.ListNameActionValidateListName;
import com.dorvavia.cm.webservice.action.ResponseHeader;
import com.dorvavia.cm.webservice.action.ResponseHeaderForGetContent;
import com.dorvavia.cm.webservice.action.ResponseHeaderUncachable;
import com.dorvavia.cm.webservice.atom.TagDomainResolver;
import com.dorvavia.cm.webservice.atom.TagDomainResolverImpl;
import com.dorvavia.cm.webservice.atompublishing.ServiceDocumentFromContentFactory;
import com.dorvavia.cm.webservice.atompublishing.ServiceDocumentFromContentFactoryImpl;
import com.dorvavia.cm.webservice.atompublishing.ServiceDocumentFromPolicyFactory;
import com.dorvavia.cm.webservice.atompublishing.WorkspaceFromContentListFactory;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.changes.ArticleChangesProviderLucene;
import com.dorvavia.cm.webservice.changes.ArticleChangesProviderSolr;
import com.dorvavia.cm.webservice.changes.ChangedSinceFormatter;
import com.dorvavia.cm.webservice.changes.ChangesQueryBuilder;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandler;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandlerStandardException;
import com.dorvavia.cm.webservice.publish.ContentListResolver;
import com.dorvavia.cm.webservice.publish.StringTranslator;
import com.dorvavia.cm.webservice.publish.StringTranslatorLayoutContentListName;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessContentId;
import com.dorvavia.cm.webservice.requesthandler.ActionProcessServiceAction;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ContentActionParseListNameAndDispatch;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;
import com.dorvavia.cm.webservice.requesthandler.parser.EncodedStringParser;
import com.dorvavia.cm.webservice.requesthandler.parser.EncodedStringParserNoEncoding;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNamePathParser;
import com.dorvavia.cm.webservice.requesthandler.parser.ListNamePathParserImpl;
import com.dorvavia.cm.webservice.requesthandler.parser.PathSplitter;
import com.dorvavia.cm.webservice.xml.DocumentWriter;
import com.dorvavia.cm.webservice.xml.atom.XmlDocumentFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.SourcesProvider;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds nothing but the Dependencies, so every handler it builds shares the servers, parsers,
 * header factories and error handlers held there.
 */
public class RequestHandlerGetFactory implements RequestHandlerFactory {
    private final static Logger LOG = LogUtil.getLog();
    
    /**
     * Read both by createHandler and by the private builders; it is not null-checked, so a null
     * value fails at the first field access in createHandler.
     */
    private final Dependencies dep;

    public RequestHandlerGetFactory(Dependencies dep) {
        this.dep = dep;
    }

    /**
     * Builds the shared pieces first (resolvers, the paged and non-paged feed exporters), then
     * each service chain, then registers the chains under their service names. Nothing is cached
     * between calls.
     */
    @Override
    public RequestHandler createHandler() {

        // feed action
        
        TagDomainResolver tagDomainResolver = new TagDomainResolverImpl(dep.tagDomain);
                
        // One resolver instance is shared by the feed chain's list-name validation.
        ContentListResolver contentListResolver = new ContentListResolver();
        
        // Translates list names against the CM server before ListNameActionValidateListName
        // resolves them.
        StringTranslator stringTranslator = new StringTranslatorLayoutContentListName(dep.cmServer);

        // -- paged atom feed
        
        ContentIdAction contentIdActionNoContentListPresent =
            new ContentIdActionMalformedPath();
       
        // The paged factory gets its server through the client and takes no size argument, while
        // the non-paged one below passes Integer.MAX_VALUE in that position, so the changes feed
        // is not split.
        AtomFeedFromContentListFactoryFactory pagedAtomFeedFactoryFactory = 
            new AtomFeedFromContentListFactoryFactoryImpl(dep.cmClient.getPolicyCMServer(), dep.absoluteContentLocationResolver,
                dep.idFactory, dep.updatedDateFormatPattern);

        // The two exporters differ in their feed factory and update-date source: this one takes
        // dates from the content, the non-paged one from the article changes.
        ListActionExportAtomFeed pagedListActionCreateAtomFeed = 
            new ListActionExportAtomFeed(dep.cmServer, dep.readPermissionHandler, pagedAtomFeedFactoryFactory, dep.responseErrorHandler,
                dep.transformer, dep.idFactory, new UpdateDateProviderFromContent(), dep.headerFactory);
                
        // -- non paged atom feed, used by the changes action
        
        AtomFeedFromContentListFactoryFactory nonPagedAtomFeedFactoryFactory = 
                new AtomFeedFromContentListFactoryFactoryImpl(dep.cmServer, dep.absoluteContentLocationResolver,
                    dep.idFactory, Integer.MAX_VALUE, dep.updatedDateFormatPattern);
        
        // Only reached through createChangesAction, so change results are exported in a single
        // unsplit feed.
        ListActionExportAtomFeed nonPagedListActionCreateAtomFeed =
            new ListActionExportAtomFeed(dep.cmServer, dep.readPermissionHandler, 
                nonPagedAtomFeedFactoryFactory, dep.responseErrorHandler,
                dep.transformer, dep.idFactory, new UpdateDateProviderFromArticleChanges(), dep.headerFactory);
        
        // "normal" feed
        
        Action feedAction = createFeedAction(dep.cmServer, dep.contentIdPathParserResolveExternalIds,
                dep.pathSplitter, pagedListActionCreateAtomFeed, contentListResolver,
                stringTranslator, dep.malformedPathAction, contentIdActionNoContentListPresent, 
                dep.responseHeaderForGetContent);
        
        // content action

        Action contentAction = createContentAction();

        // sources workspace
        
        ContentLocationResolver sourcesRelativeLocationResolver =
            new ContentLocationResolverRelative("sources");
        
        // The fetcher returns an empty in-memory list for any policy that is not a
        // SourcesProvider, so the document factory always gets a list and never null.
        ServiceDocumentFromContentFactory documentFromSourcesFactory = 
            new ServiceDocumentFromPolicyFactory(
                "sources",
                dep.sourcesFactory, dep.cmServer, 
                new ServiceDocumentFromPolicyFactory.ContentListFetcher() {
                    @Override
                    public ContentListRead getContentList(Policy policy) {
                        // The instanceof check keeps a plain content id from causing a
                        // ClassCastException; non-source content simply yields no entries.
                        if (policy instanceof SourcesProvider) {
                            return ((SourcesProvider) policy).getSources();
                        } else {
                            return new InMemoryContentList();
                        }
                    }
                });      
       
        // The sources document is sent with an uncachable header, whereas subpages and sites use
        // ResponseHeaderForGetContent.
        ContentAction documentSourcesContentAction = contentActionServiceDocument(dep.xmlDocumentFactory, dep.documentWriter,
                sourcesRelativeLocationResolver, new ResponseHeaderUncachable(dep.headerFactory), 
                documentFromSourcesFactory);
        
        // Wraps the document action in read-permission and existence checks; a path without a
        // content id goes to malformedPathAction.
        Action sourcesWorkspaceAction =
            createWorkspaceAction(dep.malformedPathAction, documentSourcesContentAction);
            
        // sub pages workspace
        ContentLocationResolver subpagesRelativeLocationResolver =
            new ContentLocationResolverRelative("subpages");
        
        // Same pattern as sources, but the list comes from Page.getSubPages.
        ServiceDocumentFromContentFactory documentFromSubPagesFactory = 
            new ServiceDocumentFromPolicyFactory(
                "subpages",
                dep.subpagesFactory, dep.cmServer, 
                new ServiceDocumentFromPolicyFactory.ContentListFetcher() {
                    @Override
                    public ContentListRead getContentList(Policy policy) {
                        // Content that is not a Page yields an empty list rather than an error.
                        if (policy instanceof Page) {
                            return ((Page) policy).getSubPages();
                        } else {
                            return new InMemoryContentList();
                        }
                    }
                });      

        // The same ResponseHeaderForGetContent instance serves both the full-document branch and
        // the version redirect inside contentActionServiceDocument.
        ContentAction documentSubPagesContentAction = contentActionServiceDocument(
            dep.xmlDocumentFactory, dep.documentWriter, subpagesRelativeLocationResolver, 
            new ResponseHeaderForGetContent(dep.cmServer, dep.headerFactory), 
            documentFromSubPagesFactory);
        
        Action subpagesWorkspaceAction = createWorkspaceAction(dep.malformedPathAction,
            documentSubPagesContentAction);
        
        // site workspace
        
        ContentLocationResolver sitesRelativeLocationResolver =
            new ContentLocationResolverRelative("sites");
        
        // Uses the overload that builds a ServiceDocumentFromContentFactoryImpl from the sites
        // workspace factory, a fixed content list name and the workspace title "sites".
        ContentAction getServiceDocument = 
                contentActionServiceDocument(dep.xmlDocumentFactory, dep.documentWriter,
                    dep.sitesFactory, "dorvavia.Department", "sites", 
                    sitesRelativeLocationResolver, dep.responseHeaderForGetContent);
        
        // Shared by both branches of sitesAction below, so an explicit content id and the fixed
        // fallback id go through the same existence check.
        ContentIdAction contentIdActionGetServiceDocument = new ContentIdActionValidateContent(
                getServiceDocument, dep.resourceNotFoundAction, dep.cmServer);

        // when no content id is given, the sites workspace falls back to the content
        // with external id "p.siteengine.Sites.d"
        
        Action sitesAction = new ActionProcessContentId(
                new ActionUseFixedContentId(dep.cmServer, new ExternalContentId("p.siteengine.Sites.d"), 
                    contentIdActionGetServiceDocument), 
                contentIdActionGetServiceDocument,
                dep.contentIdPathParserResolveExternalIds);

        // statistics action
        
        Action statisticsAction = createStatisticsAction(dep, dep.malformedPathAction);
        
        // changes action
        
        Action changesAction = createChangesAction(
            dep.malformedPathAction, nonPagedListActionCreateAtomFeed, dep.contentIdPathParser, dep.cmServer, tagDomainResolver);
        
        // collect the actions and create service action dispatcher
        
        Map<String, Action> actions = new HashMap<String, Action>();

        // Keys are the service names matched against the path by ActionProcessServiceAction; a
        // duplicate put would replace the earlier action.
        actions.put("feed", feedAction);
       
        // statisticsAction is built above even when the factory is null; it is only registered
        // when the factory is present, so requests for "statistics" otherwise get no matching
        // service.
        if (dep.articleStatisticsFactory != null) {
            actions.put("statistics", statisticsAction);
        } else {
            LOG.warning("Statistics webservice will not be available " +
                "since the application is missing statistics client");
        }
        
        actions.put("content", contentAction);
        actions.put("sources", sourcesWorkspaceAction);
        actions.put("subpages", subpagesWorkspaceAction);
        actions.put("changes", changesAction);
        actions.put("sites", sitesAction);
        
        // Top of the dispatch tree: the path splitter yields the service name, which selects one
        // entry from actions.
        Action processServiceAction =
            new ActionProcessServiceAction(actions, dep.pathSplitter);

        // Exceptions thrown anywhere in the chains are turned into responses through
        // dep.responseErrorHandler.
        ExceptionHandler exceptionHandler =
            new ExceptionHandlerStandardException(dep.responseErrorHandler);
            
        RequestHandler requestHandler = 
            new RequestHandler(processServiceAction, exceptionHandler);
        
        return requestHandler;
    }

    /**
     * The path resolves in layers: content id, then a key from statisticsServiceMap (only
     * "pageViews"), then a resolution key. For example, pageViews followed by by-day reaches the
     * ContentActionGetPageViews built with TimeResolution(8) and 7.
     */
    private Action createStatisticsAction(
        Dependencies dep, Action missingContentIdAction) {
        
        // The three entries differ only in the TimeResolution value and the count passed with it.
        Map<String, ContentAction> pageViewResolutionMap = 
            new HashMap<String, ContentAction>();
        
        pageViewResolutionMap.put("by-hour", 
            new ContentActionGetPageViews(
                dep.articleStatisticsFactory, new TimeResolution(6), 24));

        pageViewResolutionMap.put("by-day", 
            new ContentActionGetPageViews(
                dep.articleStatisticsFactory, new TimeResolution(8), 7));
        
        pageViewResolutionMap.put("by-week", 
            new ContentActionGetPageViews(
                dep.articleStatisticsFactory, new TimeResolution(10), 4));
        
        Map<String, ContentAction> statisticsServiceMap = 
            new HashMap<String, ContentAction>();
        
        // Nested ContentActionSelectSubAction instances share the same path splitter, so each
        // consumes the next path segment to pick its entry.
        statisticsServiceMap.put("pageViews", 
            new ContentActionSelectSubAction(pageViewResolutionMap, dep.pathSplitter));
        
        // Unknown content ids go to dep.resourceNotFoundAction; a missing content id goes to
        // missingContentIdAction, which createHandler passes as dep.malformedPathAction.
        return new ActionProcessContentId(missingContentIdAction,  
            new ContentIdActionValidateContent(
                    new ContentActionSelectSubAction(statisticsServiceMap, dep.pathSplitter),
                    dep.resourceNotFoundAction, dep.cmServer),
            dep.contentIdPathParserResolveExternalIds);
    }

    /**
     * Builds the chain content id, then existence check, then read permission, then version
     * dispatch; one branch parses and validates the list name before exporting the paged feed, the
     * other redirects to a version. The permission handler and not-found action are read from the
     * dep field, not from parameters.
     */
    private Action createFeedAction(PolicyCMServer cmServer, 
            ContentIdPathParser contentIdPathParser, PathSplitter pathSplitter, 
            ListActionExportAtomFeed listActionCreateAtomFeed, 
            ContentListResolver contentListResolver, StringTranslator stringTranslator, 
            Action malformedPathAction, ContentIdAction contentIdActionNoContentListPresent, 
            ResponseHeaderForGetContent responseHeaderForGetContent) {
        // version redirects resolve relative to the feed and keep the query parameters

        ContentLocationResolver relativeFeedContentResolver = 
            new ContentLocationResolverRelative(
                "feed");
        
        ContentLocationResolver preservingQueryParamsResolver = 
            new ContentLocationResolverPreservingQueryParameters(
                relativeFeedContentResolver);

        // parse and validate the list name

        EncodedStringParser encodedStringParser = 
            new EncodedStringParserNoEncoding();
        
        // The list-name parser splits with the same path splitter as the content-id parser, so
        // both read one path.
        ListNamePathParser listNamePathParser = 
            new ListNamePathParserImpl(encodedStringParser, pathSplitter);
        
        // After the list name resolves through contentListResolver and stringTranslator, the list
        // is handed to the paged Atom feed exporter.
        ListNameActionValidateListName listActionValidateListName =
            new ListNameActionValidateListName(
                listActionCreateAtomFeed, contentListResolver, stringTranslator);

        // check for permission, then for the existence of the list

        ContentAction processList = new ContentActionCheckPermission(
                new ContentActionDispatchOnContentIdVersion(
                        new ContentActionParseListNameAndDispatch( 
                                listActionValidateListName, listNamePathParser, contentIdActionNoContentListPresent), 
                        new ContentActionRedirectToVersion(
                                preservingQueryParamsResolver, responseHeaderForGetContent)), 
                dep.readPermissionHandler);
        
        // Runs the existence check before processList, so a permission check or list lookup never
        // sees a content id that resolves to nothing.
        ContentIdAction contentIdActionProcessList = 
            new ContentIdActionValidateContent(
                processList, dep.resourceNotFoundAction, cmServer);

        // Paths with no parsable content id go to malformedPathAction; the content id parser here
        // is the one passed in, dep.contentIdPathParserResolveExternalIds.
        return new ActionProcessContentId(malformedPathAction,
            contentIdActionProcessList, contentIdPathParser);
    }
    
    /**
     * Builds content id, then existence check, then a dispatch on the event specifier into either
     * a changed-since-time branch or an event-id branch. Each branch validates its parameter
     * before querying. Both branches share one provider and export through the non-paged feed.
     */
    private Action createChangesAction(Action malformedPathAction,
        ListActionExportAtomFeed feedChangesAction, ContentIdPathParser contentIdPathParser, 
        PolicyCMServer cmServer, TagDomainResolver domainResolver) {
        
        // dep.useSolrForChanges picks the Solr-backed provider; otherwise a Lucene query built by
        // ChangesQueryBuilder is used.
        ArticleChangesProvider articleChangesProvider = dep.useSolrForChanges ?
            new ArticleChangesProviderSolr(dep.solrSearchClient, dep.inputTemplateExIds) :
            new ArticleChangesProviderLucene(
                dep.luceneSearchService, new ChangesQueryBuilder(), dep.indexInfo, dep.approvedTimeListFactory);
        
        // One formatter built from the same pattern as the feed factories is shared by the
        // validator and the query action, so a value that passes validation parses the same way in
        // the query.
        ChangedSinceFormatter formatter = new ChangedSinceFormatter(dep.updatedDateFormatPattern);
        
        ContentAction contentActionGetArticleChanges = 
            new ContentActionGetArticlesChangedSinceTime(feedChangesAction, 
                articleChangesProvider,
                formatter);
        
        ContentAction validateChangedSinceParameter = 
            new ContentActionValidateChangedSinceParameter(contentActionGetArticleChanges, 
                formatter, articleChangesProvider);
        
        ContentAction contentActionGetArticlesChangedSinceEvent = 
            new ContentActionGetArticlesChangedSinceEvent(feedChangesAction, 
                articleChangesProvider);
        
        ContentAction validateEventIdParameter = 
            new ContentActionValidateEventIdParameter(contentActionGetArticlesChangedSinceEvent, 
                articleChangesProvider);
        
        // The first argument handles the changed-since-time case and the second the event-id case;
        // each is the validator wrapping its query action.
        ContentAction dispatch = new ContentActionDispatchOnEventSpecifier(
            validateChangedSinceParameter, 
            validateEventIdParameter);
        
        ContentIdAction validateContentId = new ContentIdActionValidateContent(dispatch, 
                dep.resourceNotFoundAction, cmServer);
    
        // Uses dep.contentIdPathParser, the parser createHandler passes in, rather than the
        // external-id resolving parser used by other services.
        return new ActionProcessContentId(malformedPathAction,
            validateContentId, contentIdPathParser);
    }
    
    /**
     * Existence is checked before read permission, so unknown ids get resourceNotFoundAction
     * before any permission check runs.
     */
    private Action createWorkspaceAction(Action noContentIdAction, ContentAction getServiceDocument) {
        ContentIdAction contentIdActionGetServiceDocument = new ContentIdActionValidateContent(
                    new ContentActionCheckPermission(getServiceDocument, dep.readPermissionHandler), 
                    dep.resourceNotFoundAction, dep.cmServer);
        
        Action contentAction = new ActionProcessContentId(noContentIdAction, 
                contentIdActionGetServiceDocument, dep.contentIdPathParserResolveExternalIds);
        return contentAction;
    }

    /**
     * Note that the factory constructor receives workspaceTitle before contentList, the reverse of
     * this method's parameter order.
     */
    private ContentAction contentActionServiceDocument(
            XmlDocumentFactory xmlDocumentFactory, DocumentWriter documentWriter, 
            WorkspaceFromContentListFactory sourcesFactory, 
            String contentList, String workspaceTitle,
            ContentLocationResolver contentLocationResolver,
            ResponseHeader responseHeader) {
        
        ServiceDocumentFromContentFactory documentFromContentFactory = 
            new ServiceDocumentFromContentFactoryImpl(workspaceTitle, contentList, 
                    sourcesFactory);
        
        // Delegates to the overload below, so all service documents share the same version, header
        // and not-modified structure.
        return contentActionServiceDocument(xmlDocumentFactory, documentWriter,
            contentLocationResolver, responseHeader, documentFromContentFactory);
    }

    private ContentAction contentActionServiceDocument(
            XmlDocumentFactory xmlDocumentFactory,
            DocumentWriter documentWriter,
            ContentLocationResolver contentLocationResolver,
            ResponseHeader responseHeader,
            ServiceDocumentFromContentFactory documentFromContentFactory) {
        
        // On one version branch, ContentActionSetHeaders wraps the conditional dispatcher, so the
        // header step encloses both the full document and the not-modified response chosen by
        // dep.contentRequestValidator. The other branch redirects through contentLocationResolver
        // with the same header.
        ContentAction getServiceDocument = 
            new ContentActionDispatchOnContentIdVersion(
                new ContentActionSetHeaders(responseHeader,
                    (new ContentActionConditionValidatorDispatcher(new ContentActionGetServiceDocumentForPage(
                        documentFromContentFactory, xmlDocumentFactory, documentWriter), 
                    new ContentActionNotModifiedAction(), dep.contentRequestValidator))),
                new ContentActionRedirectToVersion(contentLocationResolver, responseHeader));
            
        return getServiceDocument;
    }
       
    /**
     * Same shape as the service documents, plus a read-permission check outermost inside the
     * existence check; the response body comes from ContentActionGetContent.
     */
    private Action createContentAction() {
        ContentAction contentActionGetContent = 
            new ContentActionCheckPermission(
                new ContentActionDispatchOnContentIdVersion(
                    new ContentActionSetHeaders(dep.responseHeaderForGetContent, 
                        new ContentActionConditionValidatorDispatcher(
                            new ContentActionGetContent(dep.cmServer, dep.contentTypeSelector, 
                                dep.contentXmlContentWriter, dep.responseErrorHandler, dep.respondWithAtomAction), 
                            new ContentActionNotModifiedAction(), 
                            dep.contentRequestValidator)), 
                    new ContentActionRedirectToVersion(dep.relativeContentLocationResolver, dep.responseHeaderForGetContent)), 
                dep.readPermissionHandler);
        
        // Unknown content ids get dep.resourceNotFoundAction before permission or version handling
        // runs.
        ContentIdAction contentIdActionGetContent = 
            new ContentIdActionValidateContent(
                contentActionGetContent, dep.resourceNotFoundAction, dep.cmServer);
            
        // A path without a content id goes to dep.malformedPathAction; external ids are resolved
        // by the parser.
        Action contentAction = new ActionProcessContentId(dep.malformedPathAction,
            contentIdActionGetContent, dep.contentIdPathParserResolveExternalIds);

        return contentAction;
    }
}
