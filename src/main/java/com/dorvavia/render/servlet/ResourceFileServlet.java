package com.dorvavia.render.servlet;

import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that can serve resources (files) that are part of the classloader
 * under the directory resources/BASE where BASE is the package name of this
 * servlet's subclass. Useful to be able to refer to e.g. css and image files
 * and have them available in the classloader.
 */
public class ResourceFileServlet extends HttpServlet {
	private static final Logger LOG = LogUtil.getLog();

	protected String _resourceBase;

	protected ServletConfig _servletConfig;

	protected ServletContext _servletContext;

	protected String _servletUrl;

	private final ThreadLocal<String> _requestUrl = new ThreadLocal<String>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		_servletConfig = config;
		_servletContext = config.getServletContext();
		_resourceBase = getResourceBase();
		LOG.config("servlet " + config.getServletName() + ", resource base="
				+ _resourceBase);
	}

	/**
	 * Returns the package, as a slash path, of the runtime class of this servlet. For
	 * example, com.example.web.MyServlet gives "com/example/web".
	 */
	protected String getResourceBase() {
		String className = getClass().getName();
		int lastDot = className.lastIndexOf(".");
		return className.substring(0, lastDot).replace('.', '/');
	}

	public String filePath(String file) {
		String url = _requestUrl.get();
		return (url != null ? url : _servletUrl) + "/resources/" + file;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Recorded per thread on every GET, so filePath builds on the URI of the request
		// being handled.
		_servletUrl = req.getRequestURI();
		_requestUrl.set(_servletUrl);
		String path = req.getPathInfo();
		if (path != null && path.startsWith("/resources/")) {
			// Strips the 11 characters of "/resources/", so "/resources/css/site.css" becomes
			// "css/site.css".
			path = path.substring(11);
			serveFile(path, resp);
		} else {
			// may be overridden
			doGetNormal(req, resp);
		}
	}

	/**
	 * Default behaviour is to respond with 404. Subclasses may override this.
	 */
	protected void doGetNormal(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		notFoundResponse(resp, "Nothing requested");
	}

	protected static void notFoundResponse(HttpServletResponse resp,
			String message) throws IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		resp.getWriter().println(message);
	}

	protected void serveFile(String path, HttpServletResponse resp)
			throws ServletException, IOException {
		serveFile(path, _resourceBase, resp);
	}

	protected void serveFile(String path, String resourceBase,
			HttpServletResponse resp) throws ServletException, IOException {
		// A path that tries to leave the base gets the same 404 body as a missing file.
		if (!staysInsideBase(path)) {
			LOG.warning("File " + path + " not found");
			notFoundResponse(resp, "File not found");
			return;
		}
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		// For example, base "com/example/web" and path "css/site.css" give
		// "resources/com/example/web/css/site.css".
		String fileName = "resources/" + resourceBase + "/" + path;
		InputStream is = classLoader.getResourceAsStream(fileName);
		if (is == null) {
			LOG.warning("File " + fileName + " not found");
			notFoundResponse(resp, "File " + fileName + " not found");
		} else {
			// The type is guessed from the requested path; if it is unknown, no content type is
			// set.
			String mime = _servletContext.getMimeType(path);
			if (mime != null) {
				resp.setContentType(mime);
			}
			try {
				OutputStream os = resp.getOutputStream();
				// Copies in 32 KB chunks until read returns -1.
				byte[] buf = new byte[32768];
				while (true) {
					int n = is.read(buf, 0, buf.length);
					if (n < 0)
						break;
					os.write(buf, 0, n);
				}
				os.close();
			} finally {
				// The resource stream is closed even if writing to the response fails.
				is.close();
			}
		}
	}

	/**
	 * Rejects null and any path with a ".." segment, splitting on both '/' and '\'. "a/../b"
	 * fails, but "a..b" passes.
	 */
	private static boolean staysInsideBase(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
