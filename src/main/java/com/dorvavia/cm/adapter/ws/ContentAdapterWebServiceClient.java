/*
 * Turns a set of remote HTTP services into a content repository adapter. setConfiguration builds
 * one Jersey client over a pooled Apache connection manager and, from it, the changes, content,
 * file, ping and version history clients. Reads map a content id to a native id through the
 * context's content adapter, fetch XML from the matching service and convert it into adapted
 * content, version metadata or file info. recordChanges polls the changes service from a cursor
 * and passes each event to the recorder while logging it in a ChangeListHistory published as a
 * management bean. The no-argument constructor leaves the clients null, so setConfiguration must
 * run before connect or any read.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.cm.adapter.AdaptedContent;
import com.dorvavia.cm.adapter.AdaptedFileInfo;
import com.dorvavia.cm.adapter.AdapterContext;
import com.dorvavia.cm.adapter.ChangelistRecorder;
import com.dorvavia.cm.adapter.ContentMetadata;
import com.dorvavia.cm.adapter.ContentRepositoryAdapterManaged;
import com.dorvavia.cm.adapter.MBeanDeclarationTransport;
import com.dorvavia.cm.adapter.MBeanInstantiationException;
import com.dorvavia.cm.adapter.VersionHistory;
import com.dorvavia.cm.adapter.VersionMetadata;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.model.impl.ConvertXMLRepresentationToStandardObject;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.GZIPContentEncodingFilter;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A content repository adapter that reads content, changes, version history
 * and files from remote web services over HTTP.
 */
public class ContentAdapterWebServiceClient implements ContentRepositoryAdapterManaged, Closeable
{
    private final static Logger LOG = LogUtil.getLog();
    
    /**
     * Query parameter added to the changes and content resources when a variant is configured; the
     * file, ping and version history resources never get it.
     */
    private final static String VARIANT_QUERY_PARAM_NAME = "variant";
    
    /**
     * Log of fetched change events and fetch errors, registered as an MBean in the constructor and
     * updated by recordChanges.
     */
    private ChangeListHistory _history = new ChangeListHistory();
    
    /**
     * These service clients stay null until setConfiguration assigns them; only the changes and
     * content clients can also come from the package-private constructor.
     */
    private ChangesServiceClient _changesServiceClient;
    private ContentServiceClient _contentServiceClient;
    private FileServiceClient _fileServiceClient;
    private VersionHistoryService _versionHistoryServiceClient;
    private WebResource _pingService;

    /**
     * Beans handed out by getMBeanDeclarations; the constructor adds the history bean and each
     * setConfiguration call appends configuration and connection-status beans.
     */
    private List<MBeanDeclarationTransport> _mbeans = new ArrayList<MBeanDeclarationTransport>();
    
    /**
     * Pool behind the HTTP client, replaced on each createHttpClient call and shut down by close.
     */
    private MultiThreadedHttpConnectionManager _connectionManager;

    /**
     * Injects ready-made changes and content clients without building any HTTP client; the file,
     * version history and ping clients stay null.
     */
    ContentAdapterWebServiceClient(ChangesServiceClient changesServiceClient, ContentServiceClient contentServiceClient)
    {
        _changesServiceClient = changesServiceClient;
        _contentServiceClient = contentServiceClient;
        
        _mbeans.add(new MBeanDeclarationTransport(ChangeListHistoryMBean.class, _history, DetailLevel.FINE, "ChangeListHistory"));
    }

    public ContentAdapterWebServiceClient()
    {
        this(null, null);
    }
    
    public void setConfiguration(AdapterConfiguration config) 
    {
        // Validation runs first, so a missing required URL fails before a connection pool is
        // built.
        validateConfig(config);
        
        HttpClient httpClient = createHttpClient();

        ApacheHttpClient client = new ApacheHttpClient(new ApacheHttpClientHandler(httpClient));
        // Redirects are followed and gzip-encoded responses are decoded; basic authentication is
        // added only when a user name is set, using the configured password.
        client.setFollowRedirects(true);
         
        client.addFilter(new GZIPContentEncodingFilter());

        if (config.getUserName() != null) {
            client.addFilter(new HTTPBasicAuthFilter(config.getUserName(), config.getPassword()));                
        }
        
        // All resources come from the one client, so they share its filters and its pooled
        // connections.
        WebResource changesService = client.resource(config.getChangesServiceUrl());
        WebResource contentService = client.resource(config.getContentServiceUrl());
        WebResource fileService = client.resource(config.getFileServiceUrl());
        _pingService = client.resource(config.getPingUrl());
        
        String variant = config.getVariant();
        
        if (variant != null) {
            changesService = changesService.queryParam(VARIANT_QUERY_PARAM_NAME, variant);
            contentService = contentService.queryParam(VARIANT_QUERY_PARAM_NAME, variant);
        }

        _changesServiceClient = new ChangesServiceClient(changesService);
        _contentServiceClient = new ContentServiceClient(contentService);
        // When StringUtil.isEmpty reports the URL empty, the fallback builds a one-entry history
        // from the content service's latest version instead of calling a history service.
        if (StringUtil.isEmpty(config.getVersionHistoryServiceUrl()))
        {
            _versionHistoryServiceClient = new VersionHistoryServiceFallbackClient(_contentServiceClient);
        } 
        else 
        {
            WebResource versionHistoryService = client.resource(config.getVersionHistoryServiceUrl());
            _versionHistoryServiceClient = new VersionHistoryServiceClient(versionHistoryService);
        }
        
        
        // The path config decides how native id, version and file path are laid out in each file
        // request.
        _fileServiceClient = new FileServiceClient(fileService, config.getFileServicePathConfig());
        
        // Configuration beans are published at CONFIG detail, named by their simple class names.
        _mbeans.add(new MBeanDeclarationTransport(AdapterConfigurationMBean.class, config, DetailLevel.CONFIG, ClassUtil.getClassNameWithoutPackage(config.getClass())));
        _mbeans.add(new MBeanDeclarationTransport(FileServicePathConfigMBean.class, config.getFileServicePathConfig(), DetailLevel.CONFIG, ClassUtil.getClassNameWithoutPackage(config.getFileServicePathConfig().getClass())));
    }

    /**
     * Throws ConfigurationRuntimeException when the changes, content or ping URL is null; an empty
     * version history URL only logs a notice, since the fallback client covers that case.
     */
    private void validateConfig(AdapterConfiguration config)
    {
        if (config.getChangesServiceUrl() == null) {
            throw new ConfigurationRuntimeException("Changes service URL missing");
        }

        if (StringUtil.isEmpty(config.getVersionHistoryServiceUrl()))
        {
            LOG.config("No version history url specified for adapter, the current (latest) version will be used to create the version history.");
        }

        if (config.getContentServiceUrl() == null) {
            throw new ConfigurationRuntimeException("Content service URL missing");
        }

        if (config.getPingUrl() == null) {
            throw new ConfigurationRuntimeException("Ping service URL missing");
        }        
    }
    
    private HttpClient createHttpClient()
    {
        // Shuts down the pool from an earlier configuration before making a new one, so its
        // connections are released.
        if (_connectionManager != null) {
            _connectionManager.shutdown();
        }
        
        _connectionManager = new MultiThreadedHttpConnectionManager();

        // At most 30 connections per host and 30 in total, shared by every service client; socket
        // read and connect timeouts are 60000 ms each, one minute.
        _connectionManager.getParams().setDefaultMaxConnectionsPerHost(30);
        _connectionManager.getParams().setMaxTotalConnections(30);
        _connectionManager.getParams().setSoTimeout(60000);
        _connectionManager.getParams().setConnectionTimeout(60000);

        HttpClient httpClient = new HttpClient(_connectionManager);
        
        // Exposes this pool's status through a management bean at INFO detail.
        _mbeans.add(new MBeanDeclarationTransport(ConnectionManagerStatusMBean.class, new ConnectionManagerStatus(_connectionManager), DetailLevel.INFO, ClassUtil.getClassNameWithoutPackage(ConnectionManagerStatus.class)));
            
        return httpClient;
    }

    @Override
    public AdaptedContent getContent(AdapterContext context, 
            RealContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException 
    {
        // Returns null when the content adapter knows no native id; otherwise the commit id,
        // narrowed to int, is sent as the version to fetch.
        String nativeId = context.getContentAdapter().lookup(contentId.getContentId());
        
        if (nativeId == null) {
            return null;
        }
        
        WebServiceContent content = _contentServiceClient.fetch(nativeId, (int)contentId.getCommitId());
        
        return convertToAdaptedContent(context, contentId, content);
    }

    @Override
    public AdaptedContent getContentLatestVersion(AdapterContext context, 
            ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException 
    {
        String nativeId = context.getContentAdapter().lookup(contentId);
        
        if (nativeId == null) {
            return null;
        }
        // A null version leaves out the version parameter, so the service decides which version to
        // serve.
        WebServiceContent content = _contentServiceClient.fetch(nativeId, null);

        return convertToAdaptedContent(context, contentId, content);
    }
        
    private AdaptedContent convertToAdaptedContent(AdapterContext context, ContentId contentId, WebServiceContent content)
    {
        // Returns null when the service returned no content.
        if (content == null) {
            return null;
        }
        
        // The adapted id pairs the requested content id with the version the service reports,
        // which for a latest fetch is the version actually served.
        AdaptedContent adapted = new AdaptedContent(new StdRealContentId(contentId, content.version));
        
        Element contentDataElement = null;
        
        // The payload is the first element child of contentData; text and other non-element nodes,
        // such as whitespace between tags, are skipped.
        NodeList childNodes = content.contentData.getChildNodes();
        
        for(int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child instanceof Element) {
                contentDataElement = (Element) child;
                break;
            }
        }
        
        // The element is converted with the context's model domain, and car() of the result
        // becomes the content data.
        adapted.setContentData(new ConvertXMLRepresentationToStandardObject(context.getModelDomain()).convertXMLToStandardObject(contentDataElement).car());
        // Every successful conversion gets the fixed status code 20000.
        adapted.setStatusCode(20000);

        // Creation time and latest version go on the content metadata; the modification time goes
        // on the version metadata.
        adapted.getContentMetadata().setCreationTime(content.meta.originalCreationTime);
        adapted.getContentMetadata().setLatestVersion(
                new StdRealContentId(contentId, content.meta.latestVersion));

        adapted.getVersionMetadata().setModificationTime(content.meta.modificationTime);
        return adapted;
    }

    @Override
    public String recordChanges(AdapterContext context,
            ChangelistRecorder recorder, String since)
            throws CMSServerException, CMSApplicationException {
        // Returns the service's next cursor; on a transport failure it returns since unchanged, so
        // the next poll asks again from the same point.
        try {
            ChangeList changes = _changesServiceClient.fetch(since);
        
            for(Event event : changes.events) { 
                // getEventType throws for anything but CREATED or DELETED; the second catch logs
                // that to the history and rethrows it, after earlier events in the list have
                // already reached the recorder.
                int eventType = getEventType(event.type);
                
                // 0 is a delete event
                if (eventType == 0) {

                    // Deletes are recorded only when lookup finds a content id for the native id;
                    // unknown ids are logged with NOT FOUND appended and skipped.
                    ContentId lookup = context.getContentAdapter().lookup(event.id.id);
                    if (lookup != null) {
                        _history.addHistory(event.id, event.type);
                        recorder.recordEvent(lookup, event.id.versionNumber, eventType, -2);
                        // The native id's mapping is removed only after the event has been
                        // recorded.
                        context.getContentAdapter().unregister(event.id.id);
                    } else {
                        _history.addHistory(event.id, event.type +  " NOT FOUND");
                    }
                }
                else {
                    // Create events resolve their id through contentIdFor and are always passed to
                    // the recorder.
                    recorder.recordEvent(context.getContentAdapter().contentIdFor(event.id.id), event.id.versionNumber, eventType, -2);
                    _history.addHistory(event.id, event.type);
                }
                
                
            }
            
            // The cursor is stored only once the whole list has been processed.
            _history.setLatestRecordedEventId(changes.next);
            
            return changes.next;
        } catch(ClientHandlerException e) {
            LOG.log(Level.WARNING, "Can't fetch changes", e);
            
            _history.addError(e, since);
            
            return since;
        } catch(RuntimeException e) {
            _history.addError(e, since);

            throw e;
        }
    }

    /**
     * Maps CREATED to 2 and DELETED to 0; the comparison is case-sensitive, and a null type also
     * ends in the exception.
     */
    private int getEventType(String type) {
        if ("CREATED".equals(type)) {
            return 2;
        } else if ("DELETED".equals(type)) {
            return 0;
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    @Override
    public VersionHistory getVersionHistory(
            AdapterContext context, ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        
        // Returns null when no native id is known; otherwise metadata and versions come from the
        // configured VersionHistoryService, remote or fallback.
        String nativeId = context.getContentAdapter().lookup(contentId);
        
        if (nativeId == null) {
            return null;
        }
        
        WebServiceVersionHistory sourceHistory = _versionHistoryServiceClient.fetch(nativeId);
        
        VersionHistory versionHistory = new VersionHistory();
        versionHistory.setContentMetadata(createContentMetadata(contentId, sourceHistory));
        
        ArrayList<VersionMetadata> versionList = createVersionList(contentId, sourceHistory);

        versionHistory.setVersions(versionList);
        
        return versionHistory;
    }

    /**
     * One VersionMetadata per listed version, in the service's order, each id pairing the content
     * id with that version and carrying its committed time.
     */
    private ArrayList<VersionMetadata> createVersionList(ContentId contentId, WebServiceVersionHistory sourceHistory) {
        ArrayList<VersionMetadata> versionList = new ArrayList<VersionMetadata>();
        
        for (WebServiceVersionInfo versionInfo : sourceHistory.versions)
        {
            RealContentId thisVersion = new StdRealContentId(contentId, versionInfo.version);
            VersionMetadata versionMetadata = new VersionMetadata(thisVersion);
            versionMetadata.setModificationTime(versionInfo.committedTime);
            versionList.add(versionMetadata);
        }
        
        return versionList;
    }

    private ContentMetadata createContentMetadata(ContentId contentId, WebServiceVersionHistory sourceHistory) {
        ContentMetadata contentMetadata = new ContentMetadata();
        
        contentMetadata.setCreationTime(sourceHistory.metadata.creationTime);
        contentMetadata.setLatestVersion(new StdRealContentId(contentId, sourceHistory.metadata.latestVersion));
        // Content is marked versioned even when the fallback supplied a single version.
        contentMetadata.setVersioned(true);
        return contentMetadata;
    }

    @Override
    public void connect() throws Exception
    {
        // A single GET on the ping URL; any status other than 200 raises an Exception naming the
        // status and the URI.
        ClientResponse clientResponse = _pingService.get(ClientResponse.class);
        
        if (clientResponse.getStatus() != 200) {
            throw new Exception("Got status: " + clientResponse.getStatus() + " from " + _pingService.getURI());
        }
    }

    @Override
    public MBeanDeclarationTransport[] getMBeanDeclarations()
            throws MBeanInstantiationException
    {
        // Returns a new array, so beans added to the list later don't appear in it.
        return _mbeans.toArray(new MBeanDeclarationTransport[_mbeans.size()]);
    }

    @Override
    public void close() throws IOException {
        // close the http client connections
        _connectionManager.shutdown();
    }

    @Override
    public AdaptedFileInfo getFileInfo(AdapterContext adapterContext, String nativeId, int version,
            String path)
    {
        // Null for a 404, file info for a 200, and a RuntimeException for any other status.
        return _fileServiceClient.head(nativeId, version, path);
    }

    @Override
    public InputStream getFileData(AdapterContext adapterContext, String nativeId, int version, String path)
    {
        // The caller owns the returned stream and must close it.
        return _fileServiceClient.get(nativeId, version, path);
    }

}
