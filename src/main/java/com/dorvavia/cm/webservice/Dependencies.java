/*
 * Builds the object graph that the content web service reads when it handles requests:
 * authentication, content id and path parsing, XML validation, import and export, permission
 * checks, location resolvers, Atom and service-document builders, and the change-list search
 * backend. The constructor wires everything from the servlet config and the CM client and exposes
 * each collaborator as a public field. Order matters, because later objects take earlier fields as
 * constructor arguments. For example, the permission handlers need the authenticator and the error
 * handler. Construction fails if the Solr client cannot be found or no XML parser can be
 * configured, while a missing statistics component only leaves its factory null.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.search.index.impl.CmServerTimeProvider;
import com.dorvavia.cm.search.index.impl.IndexInfo;
import com.dorvavia.cm.search.index.impl.IndexInfoFactory;
import com.dorvavia.cm.search.index.impl.LegacyIndexServerApplicationUtil;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableFactoryImpl;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableListFactory;
import com.dorvavia.cm.servlet.impl.ConditionalRequestValidatorImpl;
import com.dorvavia.cm.servlet.impl.ContentRequestValidatorImpl;
import com.dorvavia.cm.webservice.action.ActionDoNothing;
import com.dorvavia.cm.webservice.action.ActionResourceNotFound;
import com.dorvavia.cm.webservice.action.ContentActionRespondWithAtomXml;
import com.dorvavia.cm.webservice.action.ContentActionSetHeaders;
import com.dorvavia.cm.webservice.action.ResponseHeaderCreatedContent;
import com.dorvavia.cm.webservice.action.ResponseHeaderForGetContent;
import com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactoryImpl;
import com.dorvavia.cm.webservice.atom.AtomEntryIdTagExtractor;
import com.dorvavia.cm.webservice.atom.AtomEntryIdTagExtractorImpl;
import com.dorvavia.cm.webservice.atom.AtomIdFromContentFactoryImpl;
import com.dorvavia.cm.webservice.atom.TagDomainResolver;
import com.dorvavia.cm.webservice.atom.TagDomainResolverImpl;
import com.dorvavia.cm.webservice.atompublishing.CollectionFromContentFactory;
import com.dorvavia.cm.webservice.atompublishing.CollectionFromContentFactoryImpl;
import com.dorvavia.cm.webservice.atompublishing.CollectionFromSubpageContentFactory;
import com.dorvavia.cm.webservice.atompublishing.WorkspaceFromContentListFactory;
import com.dorvavia.cm.webservice.atompublishing.WorkspaceFromContentListFactoryImpl;
import com.dorvavia.cm.webservice.contenttypes.ContentTypeSelector;
import com.dorvavia.cm.webservice.contentxml.ContentWriterXml;
import com.dorvavia.cm.webservice.contentxml.ContentXmlTransformerClearContent;
import com.dorvavia.cm.webservice.contentxml.ContentXmlTransformerCompound;
import com.dorvavia.cm.webservice.contentxml.ContentXmlTransformerCreateBatch;
import com.dorvavia.cm.webservice.contentxml.DocumentImporterFactory;
import com.dorvavia.cm.webservice.contentxml.DocumentImporterFactoryImpl;
import com.dorvavia.cm.webservice.contentxml.XmlDocumentWriter;
import com.dorvavia.cm.webservice.contentxml.XmlImporter;
import com.dorvavia.cm.webservice.contentxml.XmlImporterContentXml;
import com.dorvavia.cm.webservice.contentxml.XmlTransformer;
import com.dorvavia.cm.webservice.contentxml.XmlValidator;
import com.dorvavia.cm.webservice.contentxml.XmlValidatorValidateNoBatch;
import com.dorvavia.cm.webservice.contentxml.XmlValidatorValidateNoOrUniqueExternalId;
import com.dorvavia.cm.webservice.publish.ContentListResolver;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.requesthandler.ContentIdAction;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParserImpl;
import com.dorvavia.cm.webservice.requesthandler.parser.PathSplitter;
import com.dorvavia.cm.webservice.xml.DocumentWriterXml;
import com.dorvavia.cm.webservice.xml.XmlBuilder;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderAcceptType;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderAtomLink;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderCollection;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderList;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderServiceDocument;
import com.dorvavia.cm.webservice.xml.atom.XmlBuilderWorkspace;
import com.dorvavia.cm.webservice.xml.atom.XmlDocumentFactory;
import com.dorvavia.cm.webservice.xml.atom.XmlDocumentFactoryImpl;
import com.dorvavia.cm.xml.util.export.ContentExporterFactory;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.OptionalExternalContentIdExporter;
import com.dorvavia.common.Factory;
import com.dorvavia.common.cache.ObjectProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.servlet.RequestUrlFactory;
import com.dorvavia.common.xml.DOMUtil;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.search.solr.SearchClient;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProvider;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProviderImpl;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.statistics.client.impl.LegacyStatisticsApplicationUtil;
import com.dorvavia.statistics.csv.ArticleStatisticsFactory;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.UserFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

/**
 * Holds the collaborators as public fields. Most are final and assigned exactly once in the
 * constructor; feedRelativeLocationResolver and sourcesRelativeLocationResolver are the non-final
 * exceptions.
 */
public class Dependencies
{
    /**
     * External id of the configuration content read by getInputTemplatesFromConfigContent; its
     * content list supplies inputTemplateExIds in Solr mode.
     */
    private static final String INTEGRATION_WEBSERVICE_CHANGES_INPUT_TEMPLATES =
    "p.integration.webservice.ChangesInputTemplates.d";

    /**
     * This is the private nested class declared below, not
     * javax.xml.parsers.DocumentBuilderFactory; each create call returns a new DocumentBuilder.
     */
    public final DocumentBuilderFactory documentBuilderFactory;
    public final AuthenticatorCombinator authenticator;
    public final ContentIdParser contentIdParser;
    /**
     * Wraps contentIdParser together with the CM server, so ids parsed through it can be given as
     * external ids.
     */
    public final ContentIdParser contentIdParserResolveExternalIds;
    /**
     * A separate ContentIdParserImpl instance from contentIdParser, exposed with its concrete
     * type.
     */
    public final ContentIdParserImpl contentIdParserComplex;
    public final ContentIdPathParser contentIdPathParser;
    public final ContentIdPathParser contentIdPathParserResolveExternalIds;
    public final HttpServletResponseHeaderFactory headerFactory;
    public final ResponseErrorHandler responseErrorHandler;
    public final ContentRequestValidatorImpl contentRequestValidator;
    public final XmlValidatorValidateNoBatch xmlValidatorCommon;
    /**
     * Wraps xmlValidatorCommon, so creates run the common checks plus the external id check
     * against the CM server.
     */
    public final XmlValidator xmlValidatorCreate;
    public final XmlImporter xmlImporter;
    public final ContentWriterXml contentXmlContentWriter;
    public final ContentResponseCreatorImpl contentResponseCreator;
    /**
     * Shared by respondWithAtomAction and documentWriter, so the indent and UTF-8 output settings
     * made in the constructor apply to both.
     */
    public final Transformer transformer;
    public final AtomEntryIdTagExtractor atomEntryIdTagExtractor;
    /**
     * The read, write and remove handlers differ only in the permission name each is built with.
     */
    public final PermissionHandlerImpl readPermissionHandler;
    public final PermissionHandler writePermissionHandler;
    public final PermissionHandler removePermissionHandler;
    public final ContentLocationResolver contentServiceContentLocationResolver;
    public final ContentLocationResolver relativeContentLocationResolver;
    public final ContentLocationResolver relativeContentLocationResolverPreservingQueryParameters;
    public final ContentLocationResolver absoluteContentLocationResolver;
    public final ContentXMLWebService contentXMLWebService;
    public final CmClient cmClient;
    public final PolicyCMServer cmServer;
    public final UserServer userServer;
    public final PathSplitter pathSplitter;
    /**
     * Read from the servlet context init parameter tagDomain; it is null when unset and is passed
     * as is to TagDomainResolverImpl.
     */
    public final String tagDomain;
    public final String previewServletPath;
    public final RequestHandlerPostFactory createActionFactory;
    public final XmlDocumentFactory xmlDocumentFactory;
    public final ContentListResolver contentListResolver;
    public final ArticleStatisticsFactory articleStatisticsFactory;
    public final WorkspaceFromContentListFactory subpagesFactory;
    public final WorkspaceFromContentListFactory sourcesFactory;
    public final WorkspaceFromContentListFactory sitesFactory;
    public final AbsoluteContentLocation feedLocationResolver;
    public final ResponseHeaderForGetContent responseHeaderForGetContent;
    /**
     * Not final, unlike the neighbouring fields, so code holding this object can replace it after
     * construction.
     */
    public ContentLocationResolver feedRelativeLocationResolver;
    public ContentLocationResolver sourcesRelativeLocationResolver;

    public final ContentXmlTransformerCreateBatch xmlTransformerCreate;
    public final ContentXmlTransformerCompound xmlTransformerUpdate;

    public final TimeComparableListFactory approvedTimeListFactory;
    public final ModeListProvider modeListProvider;

    public final TagDomainResolver tagDomainResolver;
    public final AtomIdFromContentFactoryImpl idFactory;
    public final ContentActionSetHeaders respondWithAtomActionForCreate;
    public final ResponseHeaderCreatedContent responseHeaderForCreateContent;

    public final ContentAction respondWithAtomAction;
    public final Action actionDoNothing;
    public final Action malformedPathAction = new ActionResourceNotFound();
    public final DocumentWriterXml documentWriter;
    public final ContentIdAction resourceNotFoundAction;

    public final ContentTypeSelector contentTypeSelector;
    public final PreviewWebappLinkBuilder previewWebAppLinkBuilder;
    public final ContentLocationResolverEditInGui editInGuiContentLocationResolver;
    public final String updatedDateFormatPattern;
    public final RequestUrlFactory requestUrlFactory;

    /**
     * In Solr mode this is set and luceneSearchService is null; in Lucene mode it is the other way
     * round.
     */
    public final SearchClient solrSearchClient;
    /**
     * True unless the init parameter useLuceneBasedChangeList parses as true.
     */
    public final boolean useSolrForChanges;
    /**
     * Filled only in Solr mode, in the order of the configuration content's list; null in Lucene
     * mode.
     */
    public final List<String> inputTemplateExIds;
    public final RemoteSearchService luceneSearchService;
    public final IndexInfo indexInfo;

    /**
     * Given to IndexInfoFactory, so indexInfo takes its notion of time from the CM server through
     * the client.
     */
    private final ObjectProvider<Calendar> cmServerTimeProvider;
    
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Any Exception raised while wiring aborts construction, including a failed Solr lookup, a
     * parser or transformer configuration error, and a CMException from reading the input template
     * configuration.
     */
    @SuppressWarnings("boxing")
    public Dependencies (ContentXMLWebService contentXMLWebService,
            ServletConfig config, CmClient cmClient)
    throws Exception
    {
        this.contentXMLWebService = contentXMLWebService;
        this.pathSplitter = new PathSplitter();
        // cmServer and userServer are set first because most later collaborators, and
        // getInputTemplatesFromConfigContent, take them.
        this.cmServer = cmClient.getPolicyCMServer();
        this.userServer = cmClient.getUserServer();
        this.tagDomain = config.getServletContext().getInitParameter("tagDomain");

        // Falls back to /preview when the servlet has no previewServletPath init parameter.
        String previewServletParameter = config.getInitParameter("previewServletPath");
        if (previewServletParameter == null) {
        	previewServletParameter = "/preview";
        }
		previewServletPath = previewServletParameter;
        
        this.cmClient = cmClient;

        // Authenticators are added cookie first, then HTTP Basic, and the combinator receives them
        // in that list order.
        List<Authenticator> authenticators = new ArrayList<Authenticator>();
        authenticators.add(new AuthenticatorFromCookie(UserFactory.getInstance(), cmServer));
        authenticators.add(new AuthenticatorHttpBasicAuthorization(cmServer, userServer));

        this.authenticator = new AuthenticatorCombinator(authenticators);

        this.documentBuilderFactory = new DocumentBuilderFactory();
        // The returned builder is discarded. The call only checks at startup that a
        // DocumentBuilder can be made, so a ParserConfigurationException escapes the constructor
        // here rather than surfacing later as the RuntimeException thrown by create.
        this.documentBuilderFactory.tryCreate();

        this.contentIdParserComplex= new ContentIdParserImpl();

        this.contentIdParser = new ContentIdParserImpl();

        this.headerFactory = new HttpServletResponseHeaderFactory();
        this.responseErrorHandler = new ResponseSendErrorHandlerImpl();

        this.contentRequestValidator = new ContentRequestValidatorImpl(new ConditionalRequestValidatorImpl());
        this.xmlValidatorCommon = new XmlValidatorValidateNoBatch(this.documentBuilderFactory);
        this.xmlValidatorCreate = new XmlValidatorValidateNoOrUniqueExternalId(this.cmServer, xmlValidatorCommon);

        DocumentImporterFactory importerFactory = new DocumentImporterFactoryImpl(this.cmServer);
        this.xmlImporter = new XmlImporterContentXml(this.cmServer, importerFactory);

        // The exporter graph uses OptionalExternalContentIdExporter for ids, so exported content
        // XML is built by that exporter.
        ContentExporterFactory factory = ContentExporterFactory.getInstanceFor(this.cmServer, this.userServer);

        ContentIdExporter contentIdExporter = new OptionalExternalContentIdExporter(this.cmServer);

        this.contentXmlContentWriter = new ContentWriterXml(factory.createNewExporter(contentIdExporter),
                new XmlDocumentWriter());

        this.contentResponseCreator = new ContentResponseCreatorImpl();
        // newTransformer can throw a TransformerConfigurationException, which propagates out of
        // the constructor.
        this.transformer = TransformerFactory.newInstance().newTransformer();
        this.transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        this.transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        this.atomEntryIdTagExtractor = new AtomEntryIdTagExtractorImpl();

        // All three handlers share the authenticator and the error handler, which is why both are
        // built before this point.
        this.readPermissionHandler = new PermissionHandlerImpl("READ", this.authenticator, this.cmServer,
                this.responseErrorHandler);
        this.writePermissionHandler = new PermissionHandlerImpl("WRITE", this.authenticator, this.cmServer,
                this.responseErrorHandler);
        this.removePermissionHandler = new PermissionHandlerImpl("REMOVE", this.authenticator, this.cmServer,
                this.responseErrorHandler);

        // Base resolver for the content segment; the query-preserving resolver and the absolute
        // resolver below both wrap this same instance.
        this.relativeContentLocationResolver = new ContentLocationResolverRelative("content");

        ContentLocationResolver resolverPreservingQueryParameters =
            new ContentLocationResolverPreservingQueryParameters(this.relativeContentLocationResolver);


        this.requestUrlFactory = new RequestUrlFactory();
        this.absoluteContentLocationResolver = new AbsoluteContentLocation(this.relativeContentLocationResolver, this.requestUrlFactory);

        // parseBoolean treats null and any text other than true (ignoring case) as false. A
        // missing parameter therefore selects Solr, while a value such as TRUE selects the Lucene
        // index.
        useSolrForChanges = !Boolean.parseBoolean(config.getInitParameter("useLuceneBasedChangeList"));

        if (useSolrForChanges) {
            // Needs cmServer, which is already set; a CMException here propagates and fails
            // construction.
            inputTemplateExIds = getInputTemplatesFromConfigContent();
            this.luceneSearchService = null;
            String solrClientName = config.getInitParameter("solrClientName");
            // A missing solrClientName parameter falls back to search_solrClientPublic.
            solrClientName = solrClientName != null ? solrClientName : "search_solrClientPublic";
            try {
                // On ApplicationException the name is logged and the exception rethrown, so the
                // service does not start without its Solr client.
                solrSearchClient = (SearchClient) InternalApplicationUtil.getPafApplicationComponent(config.getServletContext(), solrClientName);
            } catch (ApplicationException e) {
                LOG.severe("Cannot find solr search application component with name: '" + solrClientName + "'. Check the solrClientName " +
                        "configuration parameter in web.xml.");
                throw e;
            }
        } else {
            this.solrSearchClient = null;
            this.inputTemplateExIds = null;
            // Lucene mode looks up the remote search service registered as PublicIndex.
            this.luceneSearchService = LegacyIndexServerApplicationUtil.getPafRemoteSearchService(config.getServletContext(), "PublicIndex");
        }

        // Must follow contentIdParser, which it wraps. The two path parsers share one pathSplitter
        // and differ only in the id parser they use.
        this.contentIdParserResolveExternalIds = new ContentIdParserResolveExternalIds(contentIdParser, this.cmServer);
        this.contentIdPathParserResolveExternalIds = new ContentIdPathParserImpl(contentIdParserResolveExternalIds, this.pathSplitter);
        this.contentIdPathParser = new ContentIdPathParserImpl(contentIdParser, this.pathSplitter);

        // Assigns the query-preserving resolver that was built earlier around
        // relativeContentLocationResolver.
        this.relativeContentLocationResolverPreservingQueryParameters = resolverPreservingQueryParameters;

        // The Z is quoted, so a formatter prints it literally instead of deriving it from a time
        // zone; whatever formats with this pattern decides the zone.
        this.updatedDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";

        this.contentListResolver = new ContentListResolver();

        // Statistics are optional. tmpFactory stays null when the lookup throws
        // ApplicationException, while other exceptions still abort construction.
        ArticleStatisticsFactory tmpFactory = null;
        try {
            ThinManager statisticsThinManager = LegacyStatisticsApplicationUtil.getPafStatisticsThinManager(config.getServletContext());

            ThinAnalyzerContext thinAnalyserContext = statisticsThinManager.getThinAnalyzerContext("article");

            tmpFactory = new ArticleStatisticsFactory(thinAnalyserContext);
        }
        catch (ApplicationException e)
        {
            LOG.info("Not able to get statistics client from application, it has probably just been disabled. Turn on FINE logging to see the error");
            LOG.log(Level.FINE, "Could not get statistics client from application", e);
        }
        // May be null, so users of articleStatisticsFactory must handle its absence.
        this.articleStatisticsFactory = tmpFactory;

        // A separate instance from the transformerCreateBatch used inside xmlTransformerUpdate.
        this.xmlTransformerCreate = new ContentXmlTransformerCreateBatch();

        ContentXmlTransformerCreateBatch transformerCreateBatch = new ContentXmlTransformerCreateBatch();
        ContentXmlTransformerClearContent clearContent = new ContentXmlTransformerClearContent();

        // Array order is the order handed to the compound: content is cleared first, then the
        // batch create transform follows.
        XmlTransformer[] xmlTransformers = { clearContent, transformerCreateBatch };

        this.xmlTransformerUpdate = new ContentXmlTransformerCompound(xmlTransformers);

        cmServerTimeProvider = new CmServerTimeProvider(cmClient);

        // Receives luceneSearchService, which is null in Solr mode.
        indexInfo = new IndexInfoFactory(cmServerTimeProvider).create("PublicIndex", luceneSearchService);

        this.approvedTimeListFactory = new TimeComparableListFactory(new TimeComparableFactoryImpl("approvedtime"));

        this.contentTypeSelector = new ContentTypeSelector();

        // Absolute resolver around a fixed content service resolver, distinct from
        // absoluteContentLocationResolver, which wraps the relative one.
        this.contentServiceContentLocationResolver = new AbsoluteContentLocation(new ContentLocationResolverFixedService("content"), this.requestUrlFactory);

        this.editInGuiContentLocationResolver = new ContentLocationResolverEditInGui();

        // Uses the resolved previewServletPath, so the /preview default also applies to preview
        // links.
        this.previewWebAppLinkBuilder = new PreviewWebappLinkBuilder(previewServletPath, true, this.cmServer, this.requestUrlFactory);

        PolicyObjectResolver policyObjectResolver = new PolicyObjectResolver(cmServer);

        this.modeListProvider = new ModeListProviderImpl(policyObjectResolver);

        // workspace collection

        this.tagDomainResolver = new TagDomainResolverImpl(tagDomain);

        // Atom ids come from tagDomainResolver, so the tagDomain parameter feeds every entry id
        // produced by respondWithAtomAction.
        this.idFactory = new AtomIdFromContentFactoryImpl(tagDomainResolver);

        // Takes both the relative and absolute content resolvers, which must exist before this
        // line.
        this.responseHeaderForCreateContent = new ResponseHeaderCreatedContent(relativeContentLocationResolver,
                		absoluteContentLocationResolver, headerFactory);

        // The absolute content resolver is passed twice to the entry factory, together with the
        // content media type string.
        this.respondWithAtomAction = new ContentActionRespondWithAtomXml(this.transformer, this.contentResponseCreator,
                new AtomEntryFromContentFactoryImpl(this.cmServer, idFactory, absoluteContentLocationResolver,
                		absoluteContentLocationResolver, "application/dorvavia-content+xml"));

        // Configure response headers

        this.respondWithAtomActionForCreate = new ContentActionSetHeaders(this.responseHeaderForCreateContent, this.respondWithAtomAction);

        // feed collection
        this.feedRelativeLocationResolver = new ContentLocationResolverRelative("feed");
        // Sets the field. A local variable with the same name, declared below, shadows it for the
        // rest of the constructor, and the collection factory uses that local instance rather than
        // this one.
        this.sourcesRelativeLocationResolver = new ContentLocationResolverRelative("sources");
        // The absolute feed resolver is reused by both the subpage and the plain collection
        // factories.
        this.feedLocationResolver = new AbsoluteContentLocation(feedRelativeLocationResolver, this.requestUrlFactory);

        ContentLocationResolver subpagesRelativeLocationResolver = new ContentLocationResolverRelative("subpages");

        ContentLocationResolver subpagesLocationResolver = new AbsoluteContentLocation(subpagesRelativeLocationResolver, this.requestUrlFactory);

        ContentLocationResolver sourcesRelativeLocationResolver = new ContentLocationResolverRelative("sources");
        ContentLocationResolver sourcesLocationResolver = new AbsoluteContentLocation(sourcesRelativeLocationResolver, this.requestUrlFactory);

        // The subpage collection factory takes absolute feed, sources, subpages and
        // content-service resolvers.
        CollectionFromSubpageContentFactory subPagesCollectionFromContentFactory = new CollectionFromSubpageContentFactory(
                feedLocationResolver, sourcesLocationResolver, subpagesLocationResolver, contentServiceContentLocationResolver);

        // The cast is needed because the field is typed as the interface. Subpage workspaces are
        // built with permissions ignored.
        this.subpagesFactory = new WorkspaceFromContentListFactoryImpl(subPagesCollectionFromContentFactory, this.cmServer, Page.class);
        ((WorkspaceFromContentListFactoryImpl)this.subpagesFactory).setIgnorePermissions(true);

        // Shares the subpage collection factory, but for Site content, and with permissions
        // checked.
        this.sitesFactory = new WorkspaceFromContentListFactoryImpl(subPagesCollectionFromContentFactory, this.cmServer, Site.class);
        ((WorkspaceFromContentListFactoryImpl)this.sitesFactory).setIgnorePermissions(false);

        CollectionFromContentFactory collectionFromContentFactory = new CollectionFromContentFactoryImpl(feedLocationResolver );

        // Builds collections only from the feed resolver. setIgnorePermissions is not called, so
        // this factory keeps its default.
        this.sourcesFactory = new WorkspaceFromContentListFactoryImpl(collectionFromContentFactory ,
        		this.cmServer, ContentRead.class);

        this.responseHeaderForGetContent = new ResponseHeaderForGetContent(this.cmServer, this.headerFactory);

        // Built by the helper below from a fixed tree of XML builders.
        this.xmlDocumentFactory = createXmlDocumentFactory();

        // Reuses the shared transformer, so written documents are indented UTF-8.
        this.documentWriter = new DocumentWriterXml(this.transformer);

        // Wraps a resource-not-found action as a ContentIdAction; it is a different instance from
        // malformedPathAction.
        this.resourceNotFoundAction = new ContentIdActionWrapper(new ActionResourceNotFound());
        this.actionDoNothing = new ActionDoNothing();

        // Receives this, so it must stay the last step, when every final field it may read is
        // already assigned.
        this.createActionFactory = new RequestHandlerPostFactory(this);
    }

    /**
     * Reads the configuration content and, for each entry in its content list, adds the referred
     * content's external id, or its content id string when none is set. List order is kept, and an
     * empty list yields an empty result.
     */
    private List<String> getInputTemplatesFromConfigContent() throws CMException {
        List<String> arrayList = new ArrayList<String>();
        ContentRead configContent = this.cmServer.getContent(new ExternalContentId(INTEGRATION_WEBSERVICE_CHANGES_INPUT_TEMPLATES));
        ListIterator<ContentReference> listIterator = configContent.getContentList().getListIterator();
        while (listIterator.hasNext()) {
            ContentReference reference = listIterator.next();
            ContentId referredContentId = reference.getReferredContentId();
            ContentInfo contentInfo = this.cmServer.getContentInfo(referredContentId);
            String externalId = contentInfo.getExternalId();
            if (externalId != null) {
                arrayList.add(externalId);
            } else
                arrayList.add(referredContentId.getContentId().getContentIdString());
        }
        return arrayList;
    }

    /**
     * Builders are created inside out because each takes its children in its constructor. The
     * service document holds a workspace list; each workspace holds a collection list; each
     * collection holds an accept-type list and an Atom link list.
     */
    private XmlDocumentFactory createXmlDocumentFactory() {

    	XmlBuilder acceptTypeBuilder = new XmlBuilderAcceptType();
        XmlBuilder atomLinkBuilder = new XmlBuilderAtomLink();
        XmlBuilder atomLinkListBuilder = new XmlBuilderList(atomLinkBuilder);
        XmlBuilder acceptTypeListBuilder = new XmlBuilderList(acceptTypeBuilder);
        XmlBuilder collectionBuilder = new XmlBuilderCollection(acceptTypeListBuilder, atomLinkListBuilder);
        XmlBuilder collectionListBuilder = new XmlBuilderList(collectionBuilder);
        XmlBuilder workspaceBuilder = new XmlBuilderWorkspace(collectionListBuilder);
        XmlBuilder workspaceListBuilder = new XmlBuilderList(workspaceBuilder);
        XmlBuilder serviceDocumentXmlBuilder = new XmlBuilderServiceDocument(workspaceListBuilder);

        XmlDocumentFactory xmlDocumentFactory = new XmlDocumentFactoryImpl(serviceDocumentXmlBuilder);
        return xmlDocumentFactory;
    }

    /**
     * Factory whose create wraps the checked parser exception, while tryCreate lets it propagate
     * to callers such as the constructor.
     */
    private static class DocumentBuilderFactory implements Factory<DocumentBuilder>
    {
        public DocumentBuilder create()
        {
            try {
                return tryCreate();
            } catch (ParserConfigurationException e) {
                // Keeps the cause and repeats its message so the failure is visible from the
                // unchecked exception.
                throw new RuntimeException("Failed to create document builder: " +
                        e.getMessage(), e);
            }
        }

        public DocumentBuilder tryCreate()
        throws ParserConfigurationException
        {
            // Each call returns a new builder from DOMUtil; nothing is cached here.
            return DOMUtil.newDocumentBuilder();
        }
    }
}
