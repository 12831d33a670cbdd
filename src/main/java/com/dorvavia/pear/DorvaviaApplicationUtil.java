package com.dorvavia.pear;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletContext;

/**
 * Utility class to get DorvaviaApplications.
 */
@PublicApi
public class DorvaviaApplicationUtil
{
    private DorvaviaApplicationUtil()
    {
    }

    /**
     * Throws NullPointerException with a message when no application has been created yet.
     */
    public static DorvaviaApplication getDorvaviaApplication() {
        Application application = ApplicationFactory.getApplication();
        if (application == null) {
            throw new NullPointerException("No application created yet");
        }
        return toDorvaviaApplication(application);
    }


    /**
     * Find the DorvaviaApplication of the servlet application. The context
     * argument is not used.
     */
    public static synchronized DorvaviaApplication getDorvaviaApplication(ServletContext context) {
        // The context argument is ignored. The method is synchronized on the class.
        return toDorvaviaApplication(ServletApplicationFactory.getApplication());
    }

    private static DorvaviaApplication toDorvaviaApplication(Application application)
    {
        DorvaviaApplication retVal;

        // Accepts a DorvaviaApplication, or a PEARCMApplication that wraps one. Anything else
        // gives IllegalStateException.
        if(application instanceof DorvaviaApplication)
            retVal = (DorvaviaApplication) application;
        else if(application instanceof PEARCMApplication)
            retVal = ((PEARCMApplication) application).getApplication();
        else
            throw new IllegalStateException("Can not find any DorvaviaApplication in a " +
                                            application.getName());

        return retVal;
    }
}
