/*
 * Exposes REST endpoints under "file" that upload, stream and delete files held by the FileService
 * that FileServiceContextListener places in the servlet context. Each endpoint first checks for a
 * logged-in caller and then passes the variant and uid from the path to the service. Failures
 * become JSON error responses: 400 for a malformed uid, 404 for missing metadata and 500 for I/O
 * errors. Each endpoint clears the CM server's current caller in a finally block, on success and
 * on failure.
 */
package com.dorvavia.data.file;

import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.data.service.AuthenticationUtil;
import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("file")
// man vill att filen ska sparas. POST
// när man fetchar den vill ja ha en stream.  en getFileInfo.  GET

public class FileResource {
	private static final Logger LOG = LogUtil.getLog();

	/**
	 * Stores the request body under the variant, using the Content-Type header as its mime type.
	 * It answers 201 Created with the path returned by the service as the Location URI.
	 */
	@POST
	@Path("/{variant}")
	public Response uploadFile(@PathParam("variant") String variant,
			@HeaderParam(HttpHeaders.CONTENT_TYPE) String mimeType,
			InputStream inputStream,
			@Context ServletContext servletContext,
			@Context HttpHeaders headers)
			throws ErrorResponseException {
		try {
			// The returned caller is not kept; the call is made only for its check, which runs
			// before any storage access.
			AuthenticationUtil.getLoggedInCaller(getUserServer(servletContext),
					headers, MediaType.APPLICATION_JSON_TYPE);

			FileService fileService = FileServiceContextListener.getFileService(servletContext);

			String path = fileService.uploadFile(variant, mimeType, inputStream);

			return Response.created(URI.create(path)).build();
		} catch (IOException e) {
			String message = "Error while uploading file in variant '"
					+ variant + "'.";
			LOG.log(Level.WARNING, message, e);

			// Code 50000 pairs with HTTP 500; the message names only the variant because no uid
			// exists yet.
			throw new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE,
					message, 50000, 500);
		} finally {
			getCMServer(servletContext).setCurrentCaller(null);
		}
	}

	/**
	 * Streams a stored file, taking Content-Type and Content-Length from its metadata rather than
	 * from the file itself.
	 */
	@GET
	@Path("/{variant}/{uid}")
	public Response getFile(@PathParam("variant") String variant,
			@PathParam("uid") String uid,
			@Context ServletContext servletContext,
			@Context HttpHeaders headers) throws ErrorResponseException {
		FileService fileService = FileServiceContextListener
				.getFileService(servletContext);

		try {
			AuthenticationUtil.getLoggedInCaller(
					getUserServer(servletContext), headers,
					MediaType.APPLICATION_JSON_TYPE);

			FileInfo fileInfo = fileService.getFileInfo(variant, uid);

			// Missing metadata is treated as a missing file: the response is 404 with code 40420,
			// the message is logged only at FINE, and the content stream is never opened.
			if (fileInfo == null) {
				String message = "Metadata is missing for file '" + uid
						+ "' in variant '" + variant + "'.";
				LOG.log(Level.FINE, message);

				throw new ErrorResponseException(
						MediaType.APPLICATION_JSON_TYPE, message, 40420, 404);
			}

			// The stream becomes the response entity, which JAX-RS writes out after this method
			// has returned.
			InputStream fileStream = fileService.getFile(variant, uid);

			return Response.ok().entity(fileStream)
					.header("Content-Type", fileInfo.getMimeType())
					.header("Content-Length", fileInfo.getLength()).build();
		} catch (InvalidUidFormatException e) {
			// Raised by the service's uid check, for example for a uid that is not exactly 32 hex
			// characters, before any disk access.
			String message = "Invalid file id '" + uid + "' in variant '"
					+ variant + "'.";
			LOG.log(Level.FINE, message, e);

			throw new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE,
					message, 40000, 400);
		} catch (IOException e) {
			String message = "Error while getting file '" + uid + "' in variant '"
				+ variant + "'.";
			LOG.log(Level.FINE, message, e);

			throw new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE,
					message, 50000, 500);
		} finally {
			getCMServer(servletContext).setCurrentCaller(null);
		}
	}

	/**
	 * Answers 200 with no body; the response does not say whether a file existed.
	 */
	@DELETE
	@Path("/{variant}/{uid}")
	public Response deleteFile(@PathParam("variant") String variant,
			@PathParam("uid") String uid,
			@Context ServletContext servletContext,
			@Context HttpHeaders headers) throws ErrorResponseException {
		FileService fileService = FileServiceContextListener
				.getFileService(servletContext);

		try {
			AuthenticationUtil.getLoggedInCaller(
					getUserServer(servletContext), headers,
					MediaType.APPLICATION_JSON_TYPE);

			fileService.deleteFile(variant, uid);

			return Response.ok().build();
		} catch (InvalidUidFormatException e) {
			String message = "Invalid file id '" + uid + "' in variant '"
					+ variant + "'.";
			LOG.log(Level.FINE, message, e);

			throw new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE,
					message, 40000, 400);
		} catch (IOException e) {
			String message = "Error while deleting file '" + uid + "' in variant '"
                    + variant + "'.";
            LOG.log(Level.FINE, message, e);

            throw new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE,
                    message, 50000, 500);
		} finally {
			getCMServer(servletContext).setCurrentCaller(null);
		}

	}

    private CMServer getCMServer(ServletContext servletContext) {
        return getCmClient(servletContext).getCMServer();
    }

    private UserServer getUserServer(ServletContext servletContext) {
        return getCmClient(servletContext).getUserServer();
    }

    /**
     * The CM server and the user server both come from the application component named cm_client.
     */
    private CmClient getCmClient(ServletContext servletContext) {
        return (CmClient) ApplicationServletUtil.getApplication(servletContext)
                .getApplicationComponent("cm_client");
    }

}
