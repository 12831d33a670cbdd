package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds paths and URLs pointing to content files, and resolves the content
 * and file name again from a request made to such a path.
 */

@PublicApi
public interface ContentFilePathBuilder
{
	/**
	 * ContentFileServlet.init calls this with its servlet config right after creating the builder,
	 * before any other method.
	 */
	void init(ServletConfig servletConfig) 
		throws ServletException;
	
	/**
	 * Creates a Web application path to the file, relative to the context.
	 * 
	 * @param contentId
	 *            The ID of the content the file belongs to.
	 * @param filePath
	 *            The path of the file within the content.
	 */
	String getWebAppPath(ContentId contentId, String filePath);
	
	/**
	 * Creates a Web application path to the file, relative to the context. Does the same job as 
	 * {@link #getWebAppPath(ContentId contentId, String filePath)} but one can also send in
	 * a Map of extra request parameters.
	 * 
	 * @param contentId
	 *            The ID of the content the file belongs to.
	 * @param filePath
	 *            The path of the file within the content.
	 * @param extraParameters 
	 *            Map <String, String[]> keyed on the parameter name, with the value being a array of strings
	 *            with one or more values.
	 */
	String getWebAppPath(ContentId contentId, String filePath, 
			Map extraParameters);

	/**
     * Creates a Web application path to the file, relative to the context, with
     * a specified prefix. Does the same job as {@link #getWebAppPath(ContentId
     * contentId, String filePath, Map extraParameters)} but one can also send in
     * the content servlet path prefix.
     * 
     * @param servletPath the content servlet path prefix to use
     * @param contentId the ID of the content the file belongs to.
     * @param filePath The path of the file within the content.
     * @param extraParameters
     *            Map <String, String[]> keyed on the parameter name, with the
     *            value being a array of strings with one or more values.
     */
	String getWebAppPath(String servletPath, ContentId contentId, 
			String filePath, Map extraParameters);
	
	/**
	 * Creates a friendly Web app path with the format,
	 * 
	 * "/content/&lt;root id&gt;/&lt;child id&gt;.../&lt;descendant id&gt;[/filePath.html]"
	 * 
	 * Any of the id's in the path may be replaced with an external id if one has been set for that
	 * content.
	 * 
	 * @param contentIds
	 *            The IDs to build the path from.
	 * @param index
	 *            The index of the first ID in contentIds to include in the path.
	 * @param rootContentId
	 *            The ID representing the "root" of the site, that is, the view for which the 
	 *            request was received.
	 * @param filePath
	 *            The path of the file within the content.
	 */
	String getFriendlyWebAppPath(ContentId[] contentIds, int index,
			ContentId rootContentId, PolicyCMServer cmServer, String filePath) 
		throws CMException;
	
	/**
     * Creates a friendly Web app path as in
     * {@link #getFriendlyWebAppPath(ContentId[] contentIds, int index,
     * ContentId rootContentId, PolicyCMServer cmServer, String filePath)} but
     * you can also add a map of extra parameters (keyed on the parameter name,
     * having an Object value, toString being called).
     * 
     * @param extraParameters
     *            Map <String, Object>
     */
	String getFriendlyWebAppPath(ContentId[] contentIds, int index,
			ContentId rootContentId, PolicyCMServer cmServer, String filePath,
			Map extraParameters) 
		throws CMException;
	 /**
     * Creates a friendly Web app path as in
     * {@link #getFriendlyWebAppPath(ContentId[] contentIds, int index,
     * ContentId rootContentId, PolicyCMServer cmServer, String filePath,
     * Map extraParameters)} but you can also send in a custom content servlet path.
     */
	String getFriendlyWebAppPath(String contentServletPath, ContentId[] contentIds, int index,
			ContentId rootContentId, PolicyCMServer cmServer, String filePath,
			Map extraParameters) 
		throws CMException;
	
	
	ContentId getRootContentId(HttpServletRequest request, PolicyCMServer cmServer) 
    	throws CMException;

	/**
	 * ContentFileServlet answers 404 when this returns null.
	 */
	ContentId getContentId(HttpServletRequest request, PolicyCMServer cmServer) 
		throws CMException;
	
	/**
	 * ContentFileServlet takes the returned name, already URL-decoded, as the file path within the
	 * content.
	 */
	String getFileName(HttpServletRequest request, PolicyCMServer cmServer);

}
