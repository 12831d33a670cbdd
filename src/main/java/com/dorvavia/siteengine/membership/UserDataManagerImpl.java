package com.dorvavia.siteengine.membership;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.storage.ContentServiceContext;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.siteengine.membership.impl.ServiceDefinitionManager;
import com.dorvavia.siteengine.membership.impl.ServiceDefinitionManagerImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link UserDataManager} aimed to manage user data. 
 * See {@link UserDataManager}.
 * 
 */
@PublicApi
public class UserDataManagerImpl implements UserDataManager {
    
    private static final Logger LOG = LogUtil.getLog();
    private static final String PROGRAM_ERROR_MESSAGE = "Program error due to a bug in the system.";
    public static final String USER_DATA_EXTERNAL_ID_PREFIX = "UserData-";
    static final String SERVICE_GROUP_NAME = "service";
    static final String SERVICE_STATE_GROUP_NAME = "service_state";
    
    /**
     * Every content, management and pojo call in this class runs as this subject.
     */
    private static CMSubject _subject = StdCMSubject.NOBODY_CALLER;

    private final CmClient _cmClient;
    private final PojoManager _pojoManager;
    private final ServiceDefinitionManager _serviceDefinitionManager;
    private final ContentService _contentService;
    private final ManagementService _managementService;
    /**
     * The view id and view time are taken once from the pojo manager's storage context, so every
     * read uses the same view. The cast fails if that context is not a ContentServiceContext.
     */
    private final int _viewId;
    private final long _viewTime;

    /**
     * Creates a new UserDataManagerImpl.
     */
    public UserDataManagerImpl(CmClient cmClient) {
        _cmClient = cmClient;

        _contentService = _cmClient.getContentRepository().getContentService();
        _managementService = _cmClient.getContentRepository().getManagementService();

        _pojoManager = _cmClient.getPojoManager();
        _serviceDefinitionManager = new ServiceDefinitionManagerImpl(_cmClient);

        ContentServiceContext storageContext = (ContentServiceContext) _pojoManager.getStorageContext();
        _viewId = storageContext.getViewId();
        _viewTime = storageContext.getViewTime();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.siteengine.membership.UserDataManager#commitServiceBean(com.dorvavia.user.server.UserId, com.dorvavia.siteengine.membership.UserDataManager.ServiceId, java.lang.Object)
     */
    public void commitServiceBean(UserId userId, ServiceId serviceId, Object bean )
        throws UserDataConcurrentModificationException, UserDataOperationFailedException {

        // Make sure the bean to be committed has the correct class.
        try {
            // The bean's class must equal the definition class exactly. A subclass instance is
            // rejected.
            Class serviceDefinitionClass = _serviceDefinitionManager.getServiceDefinitionClass(
                serviceId.getServiceDefinitionId());
            if(!bean.getClass().equals(serviceDefinitionClass))
                throw new UserDataOperationFailedException("Bean class don't match service definition class");
        } catch (CMException e) {
            throw new UserDataOperationFailedException(e);
        } catch (ClassNotFoundException e) {
            throw new UserDataOperationFailedException(e);
        }
        
        StdContentId userDataId = getUserDataId(userId);
        StdRealContentId beanContentId;
        boolean beanCreated = false;
        
        // Create contents for bean. Make sure the bean has been created in the system.
        try {
            // Look up the content of the bean, if it already has one.
            StdRealContentId beanId = (StdRealContentId) _pojoManager.getId(bean);
            // A bean without an id has never been committed. It is committed into a new store tied
            // to the user data content, which gives it an id.
            if(beanId == null) {
                beanCreated = true;
                // Create a new bean, we need to commit it first to force it to have an id.
                ContentServiceContext contentServiceContext = new ContentServiceContext(_viewId, _viewTime, "Content", userDataId, true, 0);
                beanContentId = (StdRealContentId) _pojoManager.commitPojoInNewStore(bean, contentServiceContext);                
            } else {
                // Make sure the fetched content has the correct id (i.e. it is the bean instance we have been pointed to).
                StdContentId serviceInstanceStdContentId = getServiceContentId(userDataId, serviceId);
                StdContentId beanStdContentId = (StdContentId) beanId.getContentId();
                // If the user data does not yet reference a bean, serviceInstanceStdContentId is
                // null. A bean that already has an id is then refused as well.
                if(!beanStdContentId.equals(serviceInstanceStdContentId)) {
                    throw new UserDataOperationFailedException("Trying to commit bean: " + 
                        beanStdContentId + " for service with instance bean: " + 
                        serviceInstanceStdContentId);
                }
                
                // Save changes to bean.
                try {
                    beanContentId = (StdRealContentId) _pojoManager.commitPojo(bean);
                } catch (CMSConflictException e) {
                    // Read data from CMS and stop doing any operation.
                    ensureUpToDate(beanId.getContentId());
                    throw new UserDataConcurrentModificationException("Bean with id " + 
                        beanId + " has newer version on the server.", e);
                }
            }
        } catch (UserDataConcurrentModificationException e) {
            throw e;
        } catch (CMSServiceUnavailableException e) {
            throw new UserDataOperationFailedException("Could not contact the cm server.", e);
        } catch (Exception e) {
            throw new UserDataOperationFailedException("Failed to commit service bean.", e);
        }
        
        // Now we need to update the user data content.
        StdContentId serviceDataId = getServiceContentId(userDataId, serviceId);

        // Another client referenced a bean for this service before the new content was created.
        if(beanCreated && null != serviceDataId) {
            // Make sure the client is aware of this.
            ensureUpToDate(serviceDataId);
            try {
                _contentService.removeContent(beanContentId, _subject);
            } catch(CMSServerException e) {
                throw new UserDataOperationFailedException("Failed to commit service bean: " + beanContentId + ".", e);
            } catch (CMSSecurityException e) {
                throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
            } catch (CMSNotFoundException e) {
                throw new UserDataOperationFailedException(e);
            } catch (CMSConflictException e) {
                throw new UserDataConcurrentModificationException("Could not remove content: " + beanContentId + ".", e);
            }
            throw new UserDataConcurrentModificationException("Bean for user: " + userId + 
                " and service: " + serviceId + " already exists!");
        }

        // Was there already a bean created?
        if(null == serviceDataId) {
            try {
                setServiceContentId(userDataId, serviceId, beanContentId);
            } catch(UserDataConcurrentModificationException instantRetryMarker) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Content: " + beanContentId + " updated by another client, doing an instant retry.",
                            instantRetryMarker);
                }
                try {
                    serviceDataId = getServiceContentId(ensureUpToDate(userDataId), serviceId);
                    // Another client referenced a bean for this service in the meantime. That bean
                    // wins, and the content just created here is removed so it is not left
                    // unreferenced.
                    if(null != serviceDataId) {
                        // Make sure the client is aware of this.
                        ensureUpToDate(serviceDataId);
                    
                        // Remove old data bean.
                        _contentService.removeContent(beanContentId, _subject);
                        throw new UserDataConcurrentModificationException("Bean for user: " + userId + 
                            " and service: " + serviceId + " already exists!");
                    } else {
                        // Still no bean referenced after the refresh, so reference ours.
                        setServiceContentId(userDataId, serviceId, beanContentId);
                    }

                } catch(CMSServerException e) {
                    throw new UserDataOperationFailedException("Failed to commit service bean: " + beanContentId + ".", e);
                } catch (CMSSecurityException e) {
                    throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
                } catch (CMSNotFoundException e) {
                    throw new UserDataOperationFailedException(e);
                } catch (CMSConflictException e) {
                    throw new UserDataConcurrentModificationException("Could not remove content: " + beanContentId + ".", e);
                }        
            }
        } 
    }

    /* (non-Javadoc)
     * @see com.dorvavia.siteengine.membership.UserDataManager#getOrCreateServiceBean(UserId, ServiceId)
     */
    public Object getOrCreateServiceBean(UserId userId, ServiceId serviceId)
        throws UserDataOperationFailedException {
    	// This sets the caller on the shared pojo manager before any pojo access below.
    	_pojoManager.setCaller(_subject);
        ContentId userDataId = getUserDataId(userId);
        StdContentId serviceDataId = getServiceContentId(userDataId, serviceId);
        
        // Was there already a bean created?
        if(serviceDataId == null) {
            // Ensure latest.
            serviceDataId = getServiceContentId(ensureUpToDate(userDataId), serviceId);
        }
        
        // Ensure model type registered.
        try {
            // The model type must be registered before a pojo of this definition is created or
            // fetched.
            _serviceDefinitionManager.ensuredModelTypeRegistered(serviceId.getServiceDefinitionId());
        } catch (Exception e) {
            throw new UserDataOperationFailedException("Failed to ensure model type registered for " +
                "service definition: " + serviceId.getServiceDefinitionId() + ".", e);
        }
        
        // Fetch or create the bean.
        try {
            if(serviceDataId == null) {
                // The new instance has no content id until commitServiceBean creates one. Until
                // then it is not referenced from the user data.
                return _serviceDefinitionManager.newDataBeanInstance(serviceId.getServiceDefinitionId());
            } else {
                return _pojoManager.getCommittablePojo(serviceDataId);
            }
        } catch (CMSServiceUnavailableException e) {
            throw new UserDataOperationFailedException("Could not contact the cm server.", e);
        } catch (Exception e) {
            throw new UserDataOperationFailedException("Failed to get or create bean for service definition: " + 
                serviceId.getServiceDefinitionId() + ".", e);
        }
    }

    public ServiceInfo[] getServiceInfos(UserId userId) throws UserDataOperationFailedException {
        ContentId userDataId = getUserDataId(userId);
        try {
            ContentTransfer contentTransfer = _contentService.getContent(userDataId, _viewId, _viewTime, 
                StdContentTransferFilter.DATA_FILTER, _subject);
            // Throws the unchecked CMSServerException on a non-ok status. It is caught below.
            statusCodeToException(contentTransfer.getStatusCode());
            ContentDataRead content = contentTransfer.getContentData();
            String[] serviceReferences = content.getContentReferenceNames(SERVICE_GROUP_NAME);
            List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();
            if (serviceReferences != null) {
                for (String reference : serviceReferences) {
                    // "news-42" splits into "news" and "42".
                    String[] split = reference.split("-");
                    // Malformed references are logged and skipped while the rest are still
                    // returned. This includes a name without a delimiter, an empty part, an
                    // unknown state string, and a reference with no state component, since
                    // valueOf(null) throws NullPointerException.
                    try {
                        ServiceId serviceId = new ServiceId(split[0], split[1]);
                        boolean isEnabled = _serviceDefinitionManager.isServiceEnabled(serviceId.getServiceDefinitionId());
                        // Get user state from component.
                        ServiceState isUserEnabled = ServiceState.valueOf(
                                    content.getComponent(SERVICE_STATE_GROUP_NAME, reference));
                        // Override with global service state
                        ServiceState state = !isEnabled ? ServiceState.DISABLED : isUserEnabled;
                        serviceInfoList.add(new ServiceInfo(serviceId, state));
                    } catch (RuntimeException e) {
                        LOG.log(Level.SEVERE, "Invalid content reference name: " + reference + ", on user data: " + userDataId + ".", e);
                    }
                }
            }
            return serviceInfoList.toArray(new ServiceInfo[serviceInfoList.size()]);
        } catch (CMSServerException e) {
            throw new UserDataOperationFailedException("Failed to get services for user: " + userId + ".", e);
        } catch (CMSSecurityException e) {
            throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
        } 
    }
    
	public ServiceState getServiceState(UserId userId, ServiceId serviceId)
			throws UserDataOperationFailedException {
        ContentId userDataId = getUserDataId(userId);
        try {
            ContentTransfer contentTransfer = _contentService.getContent(userDataId, _viewId, _viewTime, 
                StdContentTransferFilter.DATA_FILTER, _subject);
            statusCodeToException(contentTransfer.getStatusCode());
            ContentDataRead content = contentTransfer.getContentData();
            boolean globallyEnabledService = _serviceDefinitionManager.isServiceEnabled(
                              serviceId.getServiceDefinitionId());
            String userServiceStateString =
            			content.getComponent(SERVICE_STATE_GROUP_NAME,
            								serviceId.getCanonicalIdString());
            // A missing state component counts as ENABLED here.
            ServiceState userServiceState = userServiceStateString == null ?
            		ServiceState.ENABLED :
            		ServiceState.valueOf(userServiceStateString);
        	// A disabled service definition always yields DISABLED, whatever the user's state.
        	return globallyEnabledService ? userServiceState : ServiceState.DISABLED;
        } catch (CMSSecurityException e) {
            throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
        } 
	}

    /**
     * Ensures that the provided content is up to date with the CM server.
     * @param id The id of the content to refresh.
     * @return The provided content id.
     * @throws UserDataOperationFailedException If the content couldn't be refreshed.
     */
    private ContentId ensureUpToDate(ContentId id) throws UserDataOperationFailedException {
        try {
            // Returns the same id so calls can be chained, as in
            // getServiceContentId(ensureUpToDate(id), ...).
            _managementService.forceContentRefresh(id, true, _subject);
            return id;
        }catch(CMSSecurityException se) {
        	throw new UserDataOperationFailedException("Security error", se);
        }catch (CMSServiceUnavailableException e) {
            throw new UserDataOperationFailedException("Service unavailable", e);
        }
    }

    /**
     * Set the service definition / service instance combination identified by 
     * {@link ServiceId}. This will automatically put the service for the user into
     * {@link ServiceState#ENABLED}.
     * 
     * @param userDataId (That is, the content on CM for a specific user).
     * @param serviceId The id of the service.
     * @param serviceContentId The content id of the service instance content to reference.
     * @throws UserDataConcurrentModificationException
     * @throws UserDataOperationFailedException
     */
    private void setServiceContentId(ContentId userDataId, ServiceId serviceId,
            ContentId serviceContentId) throws UserDataConcurrentModificationException, 
            UserDataOperationFailedException {
        try {
            ContentTransfer content = _contentService.getContent(userDataId, _viewId, _viewTime, 
                StdContentTransferFilter.DATA_FILTER, _subject);
            statusCodeToException(content.getStatusCode());
            ContentDataRead contentData = content.getContentData();
            if(null == contentData) {
                throw new UserDataOperationFailedException("Content for user data: " + userDataId + " is null.");
            }
            // The update is built on a copy of the data just read. Any change committed by another
            // client since that read surfaces as CMSConflictException.
            ContentData newContentData = new StdContentData(contentData);
            // Set service content reference.
            newContentData.setContentReference(SERVICE_GROUP_NAME, serviceId.getCanonicalIdString(), 
                    new StdContentId(serviceContentId.getMajor(), serviceContentId.getMinor()));
            // Enable service for user.
            newContentData.setComponent(SERVICE_STATE_GROUP_NAME, serviceId.getCanonicalIdString(),
            		ServiceState.ENABLED.toString());
            // The update targets the real id of the version that was read. This is what makes a
            // concurrent change a conflict.
            ContentTransferCommand ctc = _contentService.createContentTransferUpdateCommand(
            								contentData.getRealContentId(), 
            								newContentData, false, _subject);
            ctc.addToView(_viewId);
            ContentTransfer commit = _contentService.commit(ctc, StdContentTransferFilter.DATA_FILTER, _subject);
            statusCodeToException(commit.getStatusCode());
        } catch (CMSServerException e) {
            throw new UserDataOperationFailedException("Failed to set service content id: " + 
                serviceContentId + ", serviceId: " + serviceId + " on user data: " + userDataId + ".", e);
        } catch (CMSSecurityException e) {
            throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
        } catch (CMSNotFoundException e) {
            throw new UserDataOperationFailedException("Could not find user data: " + userDataId + ".", e);
        } catch (CMSConflictException e) {
            // Callers depend on this type to trigger the single retry in commitServiceBean.
            throw new UserDataConcurrentModificationException("The user data: " + userDataId + 
                " has been modified by another client.", e);
        }
    }
    
    /**
     * Retrieve the service definition / service instance combination content id referenced by the 
     * specified {@link ServiceId}.
     * 
     * @param userDataId (That is, the content for a specific user).
     * @param serviceId The id of the service to retrieve a content id for.
     * @return The id of the service content (belonging to the service definition / service instance 
     * identified by {@link ServiceId},
     * @throws UserDataOperationFailedException
     */
    private StdContentId getServiceContentId(ContentId userDataId, ServiceId serviceId) 
            throws UserDataOperationFailedException {
        try {
            ContentTransfer content = _contentService.getContent(userDataId, _viewId, 
                _viewTime, StdContentTransferFilter.DATA_FILTER, _subject);
            statusCodeToException(content.getStatusCode());
            ContentDataRead contentData = content.getContentData();
            if(null == contentData) {
                throw new UserDataOperationFailedException("Content for user data: " + 
                    userDataId + " is null.");
            }
            // Returns null when the user data has no reference with this canonical id.
            StdContentId serviceDataId = (StdContentId) contentData.getContentReference(
                SERVICE_GROUP_NAME, serviceId.getCanonicalIdString());
            return serviceDataId;
        } catch (CMSServerException e) {
            throw new UserDataOperationFailedException("Failed to get content reference: " + 
                SERVICE_GROUP_NAME + ", " + serviceId + " for user data: " + userDataId + ".");
        } catch (CMSSecurityException e) {
            throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
        }
    }

    /**
     * Throw an exception if the specified status code is not ok.
     * 
     * @param statusCode The status code to verify.
     */
    private void statusCodeToException(int statusCode) {
        if (!StatusCode.isOk(statusCode)) {
            // CMSServerException is unchecked, so callers must catch it explicitly. Each caller in
            // this class does.
            throw new CMSServerException(statusCode);
        }
    }
    
    /**
     * Get {@link ContentId} for specified {@link UserId}.
     * 
     * @param userId The user id to get the content id for.
     * @return The content id for the specified user id 
     * @throws UserDataOperationFailedException
     */
    private StdContentId getUserDataId(UserId userId) throws UserDataOperationFailedException {
        // For example, principal id "1234" gives "UserData-1234". This content must already exist,
        // because this class never creates it.
        String externalId = USER_DATA_EXTERNAL_ID_PREFIX + userId.getPrincipalIdString();
        try {
            StdContentId serviceDataContentId = 
                (StdContentId) _contentService.translateExternalId(externalId, _subject);
            if(null == serviceDataContentId) {
                throw new UserDataOperationFailedException(
                    "User has no service data content, expected to find content with externalId '" +
                    externalId + "'.");
            }
            return serviceDataContentId;
        } catch (CMSServerException e) {
            throw new UserDataOperationFailedException(
                    "Failed to translate user data external id: " + externalId + ".", e);
        } catch (CMSSecurityException e) {
            throw new UserDataOperationFailedException(PROGRAM_ERROR_MESSAGE, e);
        }
    }
}
