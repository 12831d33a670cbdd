package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModelImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

/**
 * Holds the user, caller and server handles for one Orchid session. It builds ContentInfo objects
 * by running registered builders over a policy, after the id and content filters have accepted it.
 */
public class CMModel extends OrchidModelImpl
{
    private static String CLASS = CMModel.class.getName();
    private static Logger logger = 
        Logger.getLogger(CMModel.CLASS);

    /**
     * The <code>DorvaviaApplication</code>
     */
    protected DorvaviaApplication application; 

    /**
     * The <code>User</code>
     */
    protected User user; 
    
    /**
     * The <code>UserId</code>
     */
    protected UserId userId;

    protected Caller caller;
    
    /**
      * The <code>CMServer</code> we use to talk with the server.
      */
    protected PolicyCMServer cmServer;
    
    /**
     * The <code>UserServer</code> for user & group related methods
     */
    protected UserServer userServer;

    private UIContext userInterface;
    
    private SystemConfig systemConfig;
        
    /**
     * The list of <code>ContentInfoBuilder</code>s to use when building
     * <code>ContentInfo</code>
     */
    private LinkedHashMap ciBuilders = new LinkedHashMap(); 
    
    /**
     * Every filter must accept the content, otherwise getContentInfo returns null. These filters
     * need the content to be loaded.
     */
    private List contentFilters = new ArrayList();
    
    /**
     * These are checked before the content filters, so a rejected id never causes the content to
     * be loaded.
     */
    private List contentIdFilters = new ArrayList();
    
    /**
     * The value is copied onto every ContentInfo made by getContentInfo. It is not applied by the
     * public fillContentInfo.
     */
    private boolean significantVersion = false;
    
    private ThreadLocalDateFormat dateFormatter; 
                
    /**
    * Initializes this model.
    * 
    * @param oc the <code>OrchidContext</code> to initialize from.
    */
    public void init(OrchidContext oc)
    {
        application = DorvaviaApplication.getApplication(oc); 
        caller = DorvaviaApplication.getCaller(oc);
        user = DorvaviaApplication.getUser(oc);
        // The caller must be fetched first because userId comes from it rather than from the user.
        userId = caller.getUserId();
        cmServer = application.getCMServer(); 
        userServer = application.getUserServer(); 
        
        // The default builder goes in first, so it runs before any builder added later. Adding
        // another DefaultContentInfoBuilder replaces it but keeps its first place.
        addContentInfoBuilder(new DefaultContentInfoBuilder());
        
        userInterface = UIContextUtil.getUIContext(oc);
        
        systemConfig = DorvaviaApplication.getSystemConfig(oc);
            
        // This depends on cmServer, which must already be assigned above.
        DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer); 
    
        this.dateFormatter = dateFormatFactory.getSystemDateFormat(oc); 
    }

    public String[] getAvailableIndexes() 
        throws OrchidException
    {
        return DorvaviaApplication.getIndexNames(getOrchidContext());
    }

    private OrchidContext getOrchidContext()
    {
        // The context is looked up on every call instead of being kept from init.
        return WidgetUtil.getOrchidContext();
    }

    public RemoteSearchService getSearchService(String indexName) 
        throws OrchidException
    {
        return DorvaviaApplication.getSearchService(getOrchidContext(), indexName);
    }

    public Analyzer getAnalyzer(String indexName) 
        throws OrchidException
    {
        return DorvaviaApplication.getAnalyzer(getOrchidContext(), indexName);        
    }
    
    /**
     * Gets the model's CMServer field which is used to communicate with the Dorvavia Server.
     * @return the CMServer used by this model.
     */
    public PolicyCMServer getCMServer()
    {
        return cmServer;
    }
    
    public void setCMServer(PolicyCMServer cmServer) 
    {
        this.cmServer = cmServer;
    }
    
    /**
     * Returns the <code>Content</code> for the provided <code>ContentId</code> 
     * or <code>null</code> if the content could not be fetched. 
     */
    public ContentRead getContent(ContentId contentId) 
    {
        try {
            // Every exception is logged and turned into null, so callers must check for null.
            return PolicyCMServerVersionUtil.getContent(cmServer, contentId);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getContent", 
                        "Could not get content " + contentId, e);
            return null;
        }
    }
    
    /**
     * Sets whether all retrieved <code>ContentInfo</code>s should be flagged
     * for being published significant versions.  
     * @param significant
     */
    public void setSignificantVersion(boolean significant)
    {
        this.significantVersion = significant;
    }

    /**
     * Gets the system <code>DateFormat</code>
     */
    public ThreadLocalDateFormat getDateFormat()
    {
        return dateFormatter;
    }
    
    public HierarchyModel createDefaultHierarchyModel()
    {
        return systemConfig.createDefaultHierarchyModel();
    }

    public SystemConfig getSystemConfig()
    {
        return systemConfig;
    }

    public UserId getUserId()
    {
        return userId;
    }

    /**
     * Adds a <code>ContentInfoBuilder</code> to use when building 
     * <code>ContentInfo</code> objects. Will replace any <code>
     * ContentInfoBuilder</code> instance of the same class.
     * 
     * @param contentInfoBuilder
     */
    public void addContentInfoBuilder(ContentInfoBuilder contentInfoBuilder)
    {
        // A null builder is ignored. A builder of a class already present replaces the old one and
        // stays in the old one's place.
        if (contentInfoBuilder != null) {
            ciBuilders.put(contentInfoBuilder.getClass(), contentInfoBuilder);
        }
    }
    
    private Iterator getContentInfoBuilders()
    {
        return ciBuilders.values().iterator();
    }
    
    /**
     * Returns a <code>ContentInfo</code> for the specified <code>ContentId
     * </code>
     *
     * @param contentId the id of the <code>Content</code> to build a 
     *        <code>ContentInfo</code> from.
     * @return the <code>ContentInfo</code> build, or <code>null</code>
     *         if the contentId is null, is rejected by a filter or if this fails
     */
    public ContentInfo getContentInfo(ContentId contentId) 
    {
        if (null != contentId) {
            try {
                Policy policy = getPolicy(contentId);
                // getPolicy returns null when the operation failed, for example for an external
                // id. In that case the lookup is retried once with the latest version id.
                if (policy == null) {
                    // try to go from ExternalIds -> internal version id
                    contentId = contentId.getLatestVersionId();

                    policy = getPolicy(contentId);
                    if (policy == null) {
                        return null;
                    }
                } else if (contentId instanceof ExternalContentId) {
                    // go from ExternalContentId -> internal version id
                    contentId = policy.getContentId().getContentId();
                }

                // The log message marks version -1 as a metadata version. It is replaced by the
                // unversioned id before filtering and building.
                if (contentId.getVersion() == -1) {
                    contentId = new ContentId(contentId);

                    logger.logp(Level.FINER, CLASS, "getContentData",
                            "Got a meta data version for " + contentId + ", " +
                            "converting to unversioned content id");
                }

                // Id filters run in the order they were added. The first one that rejects the id
                // ends the call with null.
                if (contentIdFilters.size() > 0) {
                    for (Iterator filterIter = contentIdFilters.iterator();
                         filterIter.hasNext();) {

                        ContentIdFilter filter =
                                (ContentIdFilter) filterIter.next();

                        if (!filter.accept(contentId)) {
                            return null;
                        }
                    }
                }

                if (contentFilters.size() > 0) {
                    // The content is loaded once and shared by all content filters.
                    ContentRead content = policy.getContent();

                    for (Iterator filterIter = contentFilters.iterator();
                         filterIter.hasNext();) {

                        ContentFilter filter =
                                (ContentFilter) filterIter.next();

                        if (!filter.accept(content)) {
                            return null;
                        }
                    }
                }

                ContentInfo contentInfo = new ContentInfo();
                // The flag is set before the builders run, so a builder that sets it again decides
                // the final value.
                contentInfo.setSignificantVersion(significantVersion);
                fillContentInfo(contentInfo, policy, contentId);
                return contentInfo;
            } catch (Exception e) {
                // Cannot really do anything about this, log and return null
                logger.logp(Level.WARNING, CLASS, "getContentData", 
                    "Could not make ContentInfo", e);
            }
        }

        return null;
    }

    /**
     * Only ContentOperationFailedException becomes null. Any other CMException reaches the catch
     * in getContentInfo, which also returns null.
     */
    private Policy getPolicy(ContentId contentId) throws CMException {
        try {
            return cmServer.getPolicy(contentId);
        } catch (ContentOperationFailedException e) {
            return null;
        }
    }

    /**
     * Adds a <code>ContentInfo</code> to a list, if its not null
     */
    public void addToList(ContentId id, List list)
    {
        // Null ids and ids that are rejected or fail are skipped, and the list is left unchanged.
        if (id != null) {
            ContentInfo contentInfo = getContentInfo(id);
            if (contentInfo != null) {
                list.add(contentInfo);
            }
        }
    }
    
    public void addContentIdFilter(ContentIdFilter filter)
    {
        contentIdFilters.add(filter);
    }
    
    public void addContentFilter(ContentFilter filter)
    {
        contentFilters.add(filter);
    }
    
    /** 
     * Fill the information of the input <code>ContentInfo</code>
     * 
     * @param ci the <code>ContentInfo</code> object to fill in.
     * @param id the <code>ContentId</code> object to be used to get the 
     *        <code>Content</code>. 
     *       
     * @throws CMException if the policy for the content could not be fetched.     
     */
    public void fillContentInfo(ContentInfo ci, ContentId id)
        throws CMException
    {
        // Unlike getContentInfo, this applies no filters and does not set the significant-version
        // flag. It also throws instead of returning null.
        Policy policy = PolicyCMServerVersionUtil.getPolicy(cmServer, id);
        fillContentInfo(ci, policy, id);
    }

    /**
     * @param contentId
     *            the contentId used for getting content information,
     *            could be an external content identifier which differs from
     *            the internal content identifier
     */
    private void fillContentInfo(ContentInfo contentInfo, Policy policy, ContentId contentId)
    {
        try {
            // If one builder throws, the builders after it are skipped. The ContentInfo keeps
            // whatever was filled in up to that point.
            for (
                Iterator iter = getContentInfoBuilders();
                iter.hasNext();
            ){
                ContentInfoBuilder builder = (ContentInfoBuilder)iter.next();
                builder.fillContentInfo(contentInfo, contentId, policy, cmServer, 
                                        userId, userInterface, getOrchidContext());
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "fillContentInfo", 
                "Exception while populating ContentInfo for " + contentId, e);
            // The id set here is the one passed in, which may be external and not the internal id.
            contentInfo.setId(contentId); 
        }
        // Always fallback to contentId string
        if (contentInfo.getName() == null) { 
            // This runs after both success and failure, so the name is never left null.
            contentInfo.setName(contentId.getContentIdString()); 
        }
    }
}
