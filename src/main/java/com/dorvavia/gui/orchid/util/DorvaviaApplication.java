/*
 * Wraps the pear application from ApplicationFactory together with its CmClient, and exposes that
 * client's policy CM server and user server. Static helpers take an OrchidContext and cast it to
 * OrchidContextImpl to reach three things: the finder's registered application, the HTTP session's
 * user and caller, and the servlet context used for search indexes. The system configuration
 * overloads all end in the PolicyCMServer variant, which reads the config root policy. Lookup
 * failures are either logged and returned as null or rethrown as OrchidException.
 */
package com.dorvavia.gui.orchid.util;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.impl.LegacyIndexServerApplicationUtil;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidApplication;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.ServiceNotAvailableException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.servlet.UserHttpSession;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

/**
 * DorvaviaApplication is a simple adapter class around the pear DorvaviaApplication and its CmClient.
 */
public class DorvaviaApplication implements OrchidApplication
{
    protected final static String CLASS = DorvaviaApplication.class.getName();
    /**
     * Shared by all static helpers; CLASS also serves as the source class name for logp in
     * getUserData.
     */
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Assigned only in the constructor, which throws instead of leaving it unset, so the getters
     * below can dereference it directly.
     */
    private CmClient cmClient;
    private com.dorvavia.pear.DorvaviaApplication application;
    
    public DorvaviaApplication() throws OrchidException
    {
        // This cast sits outside the try block, so a factory returning another application type
        // fails with ClassCastException rather than OrchidException.
        application = (com.dorvavia.pear.DorvaviaApplication)ApplicationFactory.getApplication();
        
        try {
            // Any failure while obtaining the client is wrapped, so a constructed instance always
            // has a client.
            cmClient = application.getCmClient();
        } catch(Exception e) {
            throw new OrchidException("Could not create PolicyCMServer", e);
        }
    }
    
    public PolicyCMServer getCMServer()
    {
        return cmClient.getPolicyCMServer();
    }
    
    public UserServer getUserServer()
    {
        return cmClient.getUserServer();
    }
        
    public CmClient getCmClient()
    {
        return cmClient;
    }
    
    public static DorvaviaApplication getApplication(OrchidContext orchidContext)
    {
        // The context must be an OrchidContextImpl whose finder is an OrchidFinderBase; any other
        // implementation throws ClassCastException here.
        OrchidFinderBase orchidFinder = (OrchidFinderBase)((OrchidContextImpl)orchidContext).getOrchidFinder();
        // The finder's registered application must be an instance of this class, or the cast
        // fails.
        return (DorvaviaApplication)orchidFinder.getOrchidApplication();
    }
    
    public com.dorvavia.pear.DorvaviaApplication getWrappedApplication() {
        return application;
    }
    
    
    public static Caller getCaller(OrchidContext orchidContext)
    {
        // The session must be a UserHttpSession; the same cast is used by getUser.
        UserHttpSession httpSession = (UserHttpSession)((OrchidContextImpl)orchidContext).getHttpSession();
        return httpSession.getCaller();
    }

    public static RemoteSearchService getSearchService(OrchidContext orchidContext, String indexName) throws OrchidException
    {
        try {
            return LegacyIndexServerApplicationUtil.getRemoteSearchService(((OrchidContextImpl)orchidContext).getServletContext(), indexName);
        } catch (ApplicationException e) {
            // ServiceNotAvailableException is rethrown without a warning, while other
            // ApplicationExceptions are logged first; both reach the caller as OrchidException.
            // The two helpers below follow the same pattern.
            if (!(e instanceof ServiceNotAvailableException))
                logger.log(Level.WARNING, "Could not get search service", e);
            throw new OrchidException(e);
        }
    }
    
    public static String[] getIndexNames(OrchidContext orchidContext) throws OrchidException
    {
        try {
            return LegacyIndexServerApplicationUtil.getIndexNames(((OrchidContextImpl)orchidContext).getServletContext());
        } catch (ApplicationException e) {
            if (!(e instanceof ServiceNotAvailableException))
                logger.log(Level.WARNING, "Could not get index names", e);
            throw new OrchidException(e);
        }
    }
    
    public static Analyzer getAnalyzer(OrchidContext orchidContext, String indexName) throws OrchidException
    {
        try {
            return LegacyIndexServerApplicationUtil.getAnalyzer(((OrchidContextImpl)orchidContext).getServletContext(), indexName);
        } catch (ApplicationException e) {
            if (!(e instanceof ServiceNotAvailableException))
                logger.log(Level.WARNING, "Could not get analyzer", e);
            throw new OrchidException(e);
        }
    }
    
    public static User getUser(OrchidContext orchidContext)
    {
        UserHttpSession httpSession = (UserHttpSession)((OrchidContextImpl)orchidContext).getHttpSession();
        return httpSession.getUser();
    }
    
    public static UserData getUserData(OrchidContext orchidContext)
    {
        try {
            User user = getUser(orchidContext);
            // The user's principal id string becomes an ExternalContentId, and the policy stored
            // under it is cast to UserData.
            UserData userData = (UserData)getApplication(orchidContext).getCMServer().getPolicy(new ExternalContentId(user.getUserId().getPrincipalIdString()));
            
            return userData;
        } catch(Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getUserData", "Could not get userdata", e);
            return null;
        }
    }
    
    public static SystemConfig getSystemConfig(OrchidContext orchidContext)
    {
        try {
            // The outer catch covers the context casts; errors inside the PolicyCMServer overload
            // already return null.
            return getSystemConfig(getApplication(orchidContext).getCMServer());
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Could not get system configuration", e);
            return null;
        }
    }

    public static SystemConfig getSystemConfig(
            com.dorvavia.pear.DorvaviaApplication app) {
        try {
            return getSystemConfig(app.getPolicyCMServer());
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Could not get system configuration", e);
            return null;
        }
    }

    
    public static SystemConfig getSystemConfig(PolicyCMServer cmServer) {
        try {
            Policy policy = cmServer.getPolicy(SystemIds.CONFIG_ROOT);
            // The root is cast before its children are checked, so it must itself be a
            // SystemConfig even when the child is used.
            SystemConfig systemSystemConfig = (com.dorvavia.cm.app.util.impl.SystemConfig)policy;
            
            // Prefer the "config" child policy when the config root has one
            if (policy.getChildPolicyNames().contains("config")) {
                // The child policy is also cast to SystemConfig; a child of another type ends in
                // the catch and yields null.
                systemSystemConfig = (com.dorvavia.cm.app.util.impl.SystemConfig)policy.getChildPolicy("config");
            }
            
            return systemSystemConfig;
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Could not get system configuration", e);
            return null;
        }

    }
}
