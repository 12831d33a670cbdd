package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface supports building webapp paths for the dispatcher servlet.
 *
 */
@PublicApi
public interface DispatcherPathBuilder extends ContentFilePathBuilder
{
    /**
     * Given an array of ContentIds the getWebAppPath() methods return the (dispatcher) webapp path for the last
     * ContentId in the array.
     *
     * @param contentIds
     *         Array of ContentIds, not including the default ContentId for the root of web application.
     * @return The webapp path for the last ContentId in the contentIds array.
     */
    String getWebAppPath(ContentId[] contentIds, int index, Map extraParameters);

    /**
     * @see #getWebAppPath(ContentId[],int,Map)
     */
    String getWebAppPath(String servletPath, ContentId[] contentIds, int index, Map extraParameters);

    /**
     * Given an array of ContentIds the getFriendlyWebAppPath() methods returns a nice looking web application path for
     * the last ContentId in the array.
     *
     * @param contentIds
     *         Array of ContentIds, not including the default ContentId for the root of web application.
     * @return The "nice" webapp path for the last ContentId in the contentIds array.
     */
    String getFriendlyWebAppPath(ContentId[] contentIds, int index, ContentId rootContentId, PolicyCMServer cmServer)
            throws CMException;

    /**
     * @see #getFriendlyWebAppPath(ContentId[],int,ContentId,PolicyCMServer)
     */
    String getFriendlyWebAppPath(ContentId[] contentIds, int index, ContentId rootContentId, PolicyCMServer cmServer, Map extraParameters)
            throws CMException;

    /**
     * @see #getFriendlyWebAppPath(ContentId[],int,ContentId,PolicyCMServer)
     */
    String getFriendlyWebAppPath(String servletPath, ContentId[] contentIds, int index, ContentId rootContentId, PolicyCMServer cmServer, Map extraParameters)
            throws CMException;

    /**
     * Returns the ContentIds for the web application path.
     *
     * @param cmServer
     *         The CMServer being used for accessing Content objects.
     * @return An array of the ContentIds in the web application path.
     * @throws CMException
     *         If it wasn't possible to access all Content objects listed in the web application path.
     */
    ContentId[] getContentIds(HttpServletRequest request, PolicyCMServer cmServer)
            throws CMException;

    /**
     * Gets the path of default parents down to a specified Content id.
     *
     * @param contentId ContentId to get default path to
     * @param forceUnversionedIds true if the returned ids should be unversioned, false otherwise
     * @param cmServer PolicyCMServer to use to read content
     * @return An array containing the path.
     * @throws CMException in case content could not be read
     */
    ContentId[] getDefaultContentIds(ContentId contentId, boolean forceUnversionedIds, PolicyCMServer cmServer)
            throws CMException;
}
