/*
 * Serves a request path from the web application's own resources when ServletContext.getResource
 * finds it, and otherwise from the files of the application's resource content. doGet normalizes
 * the request URI and rejects any path that leaves the context and servlet path, then chooses a
 * source. Both sources go through setHeadersAndCheckModification, which fills cache, type, length
 * and Last-Modified headers and chooses between 200 with a body and 304. The cache lifetime is
 * read once in init, and whether the resource content exists is looked up once and shared by all
 * requests.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.servlet.impl.ContentResponseHeaderImpl;
import com.dorvavia.cm.servlet.impl.HttpServletResponseHeaderApplicator;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.activation.MimeUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet used to serve static resources contained in the web application.
 * 
 * If a requested resource is not found in the web application, StaticFileServlet
 * serves it from the files of a special Content with the external id
 * 'p.webapp.<application name>', provided that content exists and is readable
 * by the public.
 * 
 * Responses carry cache headers and a Last-Modified header, and conditional GET
 * requests using If-Modified-Since are answered with 304 Not Modified.
 */
@PublicApi
public final class StaticFileServlet extends HttpServlet {
	/** Archives with this content name prefix are exposed. */
	public static final String WEB_APPLICATION_RESOURCE_CONTENT_PREFIX = "p.webapp.";

	/** Default max age (sec) for client caching. */
	private static final int DEFAULT_MAX_AGE = 7200; // 2 hours

	private static final String CACHE_TIME_PARAM_NAME = "cacheTime";

	private static final Logger LOG = LogUtil.getLog();

	private int cacheTimeToUse;

	/**
	 * Lock for the one-time resource content check.
	 */
	private final Object[] mutex = new Object[0];

	private boolean resourceContentExists = true;

	/**
	 * volatile so that a thread reading true outside the lock also sees resourceContentExists as
	 * it was written before the flag.
	 */
	private volatile boolean resourceContentCheckDone = false;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		int cacheTime = DEFAULT_MAX_AGE;
		String cacheTimeParamValue = config
				.getInitParameter(CACHE_TIME_PARAM_NAME);
		if (cacheTimeParamValue != null) {
			// A non-numeric value makes parseInt throw NumberFormatException, so init fails.
			cacheTime = Integer.parseInt(cacheTimeParamValue);
		}
		cacheTimeToUse = cacheTime;
	}

	@Override
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// Headers are collected per request and written only by apply in
		// setHeadersAndCheckModification; the 404 paths never apply them.
		final HttpServletResponseHeaderApplicator applicator = new HttpServletResponseHeaderApplicator(
				response);

		ContentResponseHeaderImpl headers = new ContentResponseHeaderImpl(
				applicator);

		// normalize removes . and .. segments, for example /app/static/../../etc becomes /etc,
		// which then fails the prefix check against /app/static and gets 404.
		URI resolvedPath = getNormalizedURI(request);
		String applicationAndServletContext = request.getContextPath()
				+ request.getServletPath();

		// check for illegal access, for example using path like '/app1/../../'
		if (!resolvedPath.getPath().startsWith(applicationAndServletContext)) {
			respondWithNotFound(response);
			return;
		}

		// exposed internal path (without context path etc)
		String internalPath = getInternalPath(request);

		// null when the web application has no resource at this path.
		URL resourceURL = getServletContext().getResource(internalPath);

		if (requestedResourceExistsOnFileSystem(request, response)) {
			serveRequestedResourceFromFileSystem(resourceURL, internalPath,
					request, response, headers);
		} else {
			// Reached only when the web application lacks the path; the answer is 404 unless the
			// resource content holds a file there.
			if (!requestedResourceExistsOnResourceContent(internalPath)) {
				respondWithNotFound(response);
				return;
			}

			serveRequestedResourceFromContent(internalPath, request, response,
					headers);
		}
	}

	private boolean requestedResourceExistsOnFileSystem(
			final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			MalformedURLException {
		String internalPath = getInternalPath(request);

		URL resourceURL = getServletContext().getResource(internalPath);

		return resourceURL != null;
	}

	private boolean requestedResourceExistsOnResourceContent(String filePath)
			throws ServletException {
		try {
			CmClient cmClient = InternalApplicationUtil
					.getCmClient(getServletContext());
			Application application = InternalApplicationUtil
					.getApplication(getServletContext());

			// The content's external id is p.webapp. followed by the application name, for example
			// p.webapp.site for an application named site.
			ExternalContentId resourceContentId = new ExternalContentId(
					WEB_APPLICATION_RESOURCE_CONTENT_PREFIX
							+ application.getName());

			// A missing resource content gives false and so a 404 in doGet, and the store is asked
			// about it only once.
			if (!resourceContentExists(resourceContentId)) {
				return false;
			}

			ContentRead resourceContent = cmClient.getPolicyCMServer()
					.getContent(resourceContentId);

			// getFileInfo reports an absent file either as null or as FileNotFoundException, and
			// both give false.
			try {
				return resourceContent.getFileInfo(filePath) != null;
			} catch (FileNotFoundException ioe) {
				return false;
			}
		} catch (Exception e) {
			// Every other failure, including looking up the client or the application, is logged
			// and turned into ServletException.
			LOG.log(Level.WARNING,
					"Error while looking up web application resource file.", e);

			throw new ServletException(e);
		}
	}

	/**
	 * Check if the resource content exists. The check is done only once; the
	 * request that calls this method should not fail just because this
	 * content does not exist.
	 */
	private boolean resourceContentExists(ExternalContentId resourceContentId)
			throws ServletException {
		// The outer read skips the lock once the check is done, and the inner read stops threads
		// that waited on the lock from querying the store again.
		if (!resourceContentCheckDone) {
			synchronized (mutex) {
				if (!resourceContentCheckDone) {
					try {
						CmClient cmClient = InternalApplicationUtil
								.getCmClient(getServletContext());

						resourceContentExists = cmClient.getPolicyCMServer()
								.contentExists(resourceContentId);

						if (!resourceContentExists) {
							LOG.log(Level.WARNING,
									"Resource content '"
											+ resourceContentId
													.getExternalId()
											+ "'"
											+ " does not exist. Will not be able to servet static files from content!");
						}
					} catch (Exception e) {
						throw new ServletException(
								"Error while checking resource content '"
										+ resourceContentId.getExternalId()
										+ "'", e);
					} finally {
						// Set in finally, so the lookup runs at most once per servlet instance,
						// even when it throws.
						resourceContentCheckDone = true;
					}
				}
			}
		}

		return resourceContentExists;
	}

	private void serveRequestedResourceFromFileSystem(URL resourceURL,
			String internalPath, HttpServletRequest request,
			HttpServletResponse response, ContentResponseHeader headers)
			throws IOException {
		URLConnection urlConnection = resourceURL.openConnection();

		InputStream resourceStream = null;

		try {
			resourceStream = urlConnection.getInputStream();
		} catch (FileNotFoundException e) {
			// shouldn't happen, fall back
			respondWithNotFound(response);
			return;
		}

		// Length and last-modified time come from the URL connection of the web application
		// resource.
		if (setHeadersAndCheckModification(request, response, headers,
				internalPath, null, urlConnection.getContentLength(),
				urlConnection.getLastModified())) {
			response.setStatus(HttpServletResponse.SC_OK);
			// writeResourceDataToResponse closes the stream, while the 304 branch closes it
			// directly since nothing is copied.
			writeResourceDataToResponse(resourceStream, request, response);
		} else {
			StreamUtil.close(resourceStream);
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}

	private void serveRequestedResourceFromContent(String filePath,
			HttpServletRequest request, HttpServletResponse response,
			ContentResponseHeader headers) throws ServletException {
		try {
			CmClient cmClient = InternalApplicationUtil
					.getCmClient(getServletContext());

			Application application = InternalApplicationUtil
					.getApplication(getServletContext());

			ExternalContentId resourceContentId = new ExternalContentId(
					WEB_APPLICATION_RESOURCE_CONTENT_PREFIX
							+ application.getName());

			ContentRead resourceContent = cmClient.getPolicyCMServer()
					.getContent(resourceContentId);

			// The file info is read first, but its values are used only after the content has
			// passed the public read check.
			ContentFileInfo fileInfo = resourceContent.getFileInfo(filePath);

			// The content must be readable by an anonymous caller; otherwise every request for it
			// fails with a ServletException naming the misconfiguration, not a 404.
			if (!checkPublicReadable(cmClient.getPolicyCMServer(),
					resourceContent.getContentId())) {
				String message = String
						.format("Invalid configuration: resource content '%s' (%s) is not readable by public",
								resourceContentId.getExternalId(),
								resourceContent.getContentId()
										.getContentIdString());

				throw new ServletException(message);
			}

			// The stored file's mime type takes precedence over a type guessed from the path, and
			// its size is narrowed to int for Content-Length.
			if (setHeadersAndCheckModification(request, response, headers,
					filePath, fileInfo.getMimeType(),
					(int) fileInfo.getSize(), fileInfo.getLastModified())) {
				response.setStatus(HttpServletResponse.SC_OK);
				resourceContent.exportFile(filePath, response.getOutputStream());
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			}

		} catch (ServletException e) {
			// Rethrown as it is, so the permission message is not wrapped again by the catch
			// below.
			throw e;
		} catch (Exception e) {
			LOG.log(Level.WARNING,
					"Error while forwarding web application resource file request.",
					e);

			throw new ServletException(e);
		}
	}

	private boolean checkPublicReadable(PolicyCMServer cmServer,
			ContentId contentId) throws CMException {
		String readPermission = PermissionFactory.create("READ", contentId);
		// The current caller is saved and replaced by NOBODY_CALLER, so the check answers for an
		// anonymous user, and finally restores it even when checkPermission throws.
		Caller currentCaller = cmServer.getCurrentCaller();

		try {
			cmServer.setCurrentCaller(Caller.NOBODY_CALLER);
			return cmServer.checkPermission(contentId, readPermission, false);
		} finally {
			cmServer.setCurrentCaller(currentCaller);
		}
	}

	private URI getNormalizedURI(HttpServletRequest request)
			throws ServletException {
		try {
			// getRequestURI gives the path without the query string; a string that java.net.URI
			// cannot parse becomes ServletException.
			return new URI(request.getRequestURI()).normalize();
		} catch (URISyntaxException e) {
			LOG.log(Level.WARNING, "Error while normalizing request URI.", e);
			throw new ServletException(e.getMessage(), e);
		}
	}

	private String getInternalPath(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Example: servlet path /static with path info /css/a.css gives /static/css/a.css; when
		// path info is null the servlet path alone is used.
		if (pathInfo != null) {
			return servletPath + pathInfo;
		} else {
			return servletPath;
		}
	}

	private boolean setHeadersAndCheckModification(
			HttpServletRequest request, HttpServletResponse response,
			ContentResponseHeader headers, String resourcePath,
			String preferredMimeType, int length, long lastModified) {
		setCacheHeader(headers, request.getScheme());
		setContentTypeHeader(resourcePath, preferredMimeType, headers);

		// Content-Length is set directly on the response, on the 304 path as well.
		response.setContentLength(length);

		// getDateHeader returns -1 when If-Modified-Since is absent, which setAndCheckModified
		// treats as modified.
		boolean modified = setAndCheckModified(headers, lastModified,
				request.getDateHeader("If-Modified-Since"));

		headers.apply();

		return modified;
	}

	/** If we got an optional pre-determined mime type use it, otherwise get
	 * it from the filename.
	 */
	private void setContentTypeHeader(String resourcePath,
			String preferredMimeType, ContentResponseHeader headers) {
		String mimeType = preferredMimeType;
		if (mimeType == null) {
			mimeType = MimeUtil.getMimeType(resourcePath);
		}
		// When neither the stored type nor the path gives a type, the generic binary type is sent.
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}
		headers.setContentType(mimeType);
	}

	private void setCacheHeader(ContentResponseHeader headers, String scheme) {
		String accessLevel = "public";
		// https in any letter case gets private, every other scheme public.
		if (scheme != null && "https".equalsIgnoreCase(scheme)) {
			accessLevel = "private";
		}

		headers.setAccessLevel(accessLevel);
		// Randomizer raises the max-age by up to a tenth: 7200 gives a random bound of 720, so
		// 7200 to 7919 seconds; 0 or a negative value gives 0, and values of Randomizer.MAX_INPUT
		// or more are kept as they are.
		headers.setMaxAge(new Randomizer(cacheTimeToUse).getRandomizedValue());
	}

	private boolean setAndCheckModified(ContentResponseHeader headers,
			long lastModified, long ifModifiedSize) {
		// Last-Modified is sent on both 200 and 304 answers. Example: a change at 10,000,500 ms
		// with If-Modified-Since 10,000,000 gives 10,001,000, which is greater, so 304; a change
		// at 10,001,000 or later gives 200.
		headers.setLastModified(lastModified);

		// Note: lastModified may have millisecond granularity, while
		// ifModifiedSize does not. Thus here we are checking if the
		// modification time was within 1 sec.
		if (ifModifiedSize == -1
				|| ifModifiedSize + 1000 <= lastModified) {
		    return true;
		} else {
		    return false;
		}
	}

	private void writeResourceDataToResponse(InputStream inputStream,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			// Copies the whole stream to the response output; finally closes only the input, not
			// the response stream.
			StreamUtil.connect(inputStream, response.getOutputStream());
		} finally {
			StreamUtil.close(inputStream);
		}
	}

	private void respondWithNotFound(HttpServletResponse response)
			throws IOException {
		// sendError sends the container's 404 response and commits it.
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
