package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.Shortcuts;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class ContentLocationUtil {

	/**
	 * Gets the edit in GUI URI location for the given content id. 
	 * Use {@link ContentLocationUtil#getEditInGuiJS(ContentId)} to get a JavaScript which 
	 * when executed in the browser will open the edit dialog of the selected content.
	 * 
	 * @param dorvaviaWebAppName The web application name to use, or null to use the request's context path.
	 * @param contentId The contentId of the content we want to edit in GUI.  
	 * @param request The request that the servicewebapp received.
	 */
	public static String getEditInGuiURI(String dorvaviaWebAppName, ContentId contentId, HttpServletRequest request) throws UnsupportedEncodingException, URISyntaxException {
		
		String scheme = request.getScheme();
		String hostname = request.getServerName();
		int port = request.getServerPort();
		String webAppRoot = request.getContextPath();		
		
		// The multi-argument URI constructor quotes illegal characters itself, so the query string
		// is decoded first. Passing it still encoded would encode it twice.
		String queryString = URLDecoder.decode(Shortcuts.getEditQueryString(contentId), "UTF-8");
		StringBuilder builder = new StringBuilder();
		// An explicit web app name replaces the context path and gets a leading slash prepended,
		// so it is passed without one.
		if (dorvaviaWebAppName != null) {
			builder.append("/" + dorvaviaWebAppName);
		}
		else {
			builder.append(webAppRoot);
		}
		
		builder.append("/content");
		
		// Absolute URI from the request's scheme, host and port, with path "<root>/content" and no
		// fragment.
		return new URI(scheme, null, hostname, port, builder.toString(), queryString, null).toString();
	}
	
	/**
	 * Returns a JavaScript to open an edit dialog for the selected content.
	 * @param contentId The contentId of the content we want to edit in GUI.  
	 */
	public static String getEditInGuiJS(ContentId contentId) {
		return Shortcuts.getEditJavaScriptString(contentId);
	}
	
	
}
