package com.dorvavia.user.server;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.FilesContentRead;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.impl.CachingUser;
import com.dorvavia.util.impl.FactoryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;

/**
 * Utility class for acquiring a user server connection.
 */
@PublicApi
public class UserServerFactory
    extends FactoryUtil
{
    /** Properties file name. */
    public static final String PROPERTIES_NAME = "userServerClient.properties";

    /** Name of the user server instance. */
    public static final String USER_SERVER_NAME = "userServerClient.userServer";

    /** EJB home name of the user server. */
    public static final String USER_SERVER_EJB_HOME_NAME = "ejb.UserServerHome";

    /** UserServerFactory singleton instance used by the static methods. */
    protected final static FactoryUtil util = new UserServerFactory();

    /** Constructor, sets up the factory with some defaults. */
    protected UserServerFactory()
    {
        super(PROPERTIES_NAME, USER_SERVER_NAME);
    }

    /**
     * Return the user server of the current application.
     * @throws CreateException if the user server cannot be created.
     */
    public static UserServer getUserServer()
        throws CreateException, RemoteException
    {
        // This throws ClassCastException if the current application is not a CMApplication.
        CMApplication application =
            (CMApplication) ApplicationFactory.getApplication();

        return application.getUserServer();
    }

    /**
     * Return a user server using the provided Properties object for
     * special settings.
     */
    public static UserServer getUserServer(Properties props)
        throws CreateException, RemoteException
    {
        // This builds through the shared util instance and the given properties, not through the
        // current application.
        return (UserServer) createObject(util, props);
    }

    /**
     * @see com.dorvavia.util.impl.FactoryUtil#createObject(java.util.Properties)
     */
    protected Object createObject(Properties props)
        throws CreateException, RemoteException
    {
        try {
            FilesContentRead config =
                new FilesContentRead(props);

            return ApplicationFactory.createObject(config);
        }
        catch (CMException e) {
            // Only the message of the CMException is kept; its stack trace is not attached to the
            // CreateException.
            throw new CreateException("Error reading config: " + e.getMessage());
        }
    }

    /**
     * Clears the caching user cache of a given user object.
     */
    public static void clearCachingUserCache(User user)
    {
        // Any other user type, and null, is ignored without error.
        if (user instanceof CachingUser)
        {
            ((CachingUser) user).forceCacheRefresh();
        }
    }
    
    public static void main(String[] arg)
    {
        try
        {
            // Any failure, including a missing or non-CM application, is printed, and main returns
            // normally.
            UserServer server = getUserServer();

            System.out.println(server.getStatusString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * These overrides only delegate to FactoryUtil and add no behaviour of their own.
     */
    public Object getObject(boolean forceReload)
        throws CreateException, RemoteException
    {
        return super.getObject(forceReload);
    }

    public Properties getProperties(boolean forceReload)
        throws CreateException
    {
        return super.getProperties(forceReload);
    }

    protected InputStream getPropertiesStream()
        throws CreateException, IOException
    {
        return super.getPropertiesStream();
    }

    public Properties loadProperties()
        throws CreateException
    {
        return super.loadProperties();
    }

    protected Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public String toString()
    {
        return super.toString();
    }
}
