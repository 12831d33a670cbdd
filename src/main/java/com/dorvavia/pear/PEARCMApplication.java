package com.dorvavia.pear;

import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

/**
 * A PEARCMApplication contains a DorvaviaApplication module named
 * DorvaviaClient and gives access to its
 * {@link com.dorvavia.user.server.UserServer},
 * {@link com.dorvavia.cm.policy.PolicyCMServer} and
 * {@link com.dorvavia.cm.event.EventDispatcher}.
 */
@PublicApi
public abstract class PEARCMApplication 
    extends PEARApplication
    implements CMApplication
{
    private static String CLASS = PEARCMApplication.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * The name of the module containing a DorvaviaClient.
     */
    private static final String DORVAVIA_CLIENT_MODULE = "DorvaviaClient";

    private DorvaviaApplication dorvaviaApplication;

    public PEARCMApplication(ConfigRead config, Object[] modules,
			     String[] names)
    {
        super(config, modules, names);
	
	// If the DorvaviaClient module is not a DorvaviaApplication, construction fails with
	// ClassCastException.
	dorvaviaApplication = (DorvaviaApplication) getModule(
            DORVAVIA_CLIENT_MODULE);
    }

    public DorvaviaApplication getApplication() {
        return dorvaviaApplication;
    }


    /**
     * These getters delegate to the DorvaviaClient module. When its module is not configured, the
     * PolicyCMServer and EventDispatcher getters throw ConfigReadException.
     */
    public UserServer getUserServer() {
        return dorvaviaApplication.getUserServer();
    }


    public PolicyCMServer getPolicyCMServer() {
        return dorvaviaApplication.getPolicyCMServer();
    }

    public EventDispatcher getEventDispatcher() {
        return dorvaviaApplication.getEventDispatcher();
    }
}
