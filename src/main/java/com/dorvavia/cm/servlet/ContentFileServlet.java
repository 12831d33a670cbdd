/*
 * Serves a file stored on a CM content object, or an image derivative generated for it. The
 * request path is split at its last "!" into a content path and a file path. service checks and
 * translates the request path, stores the content path in a request attribute and calls respond.
 * respond loads the policy, falls back to an image generator when the file is missing, checks
 * permissions and sets cache headers, then sends a full body, a 304, a 416 or a single byte range.
 * Generation runs through a throttle built from two FIFO semaphores that init exposes as managed
 * beans and destroy unregisters. Errors become ServletExceptions or HTTP error responses,
 * depending on hideServletExceptions.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;
import com.dorvavia.cm.app.imagemanager.ImageGenerator;
import com.dorvavia.cm.app.imagemanager.ImageProvider;
import com.dorvavia.cm.app.imagemanager.ImageSet;
import com.dorvavia.cm.app.imagemanager.impl.ImageGenerationTimedOutException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.path.PathTranslationException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentResponseHeaderImpl;
import com.dorvavia.cm.servlet.impl.HttpServletResponseHeaderApplicator;
import com.dorvavia.cm.servlet.impl.ImageGeneratorThrottle;
import com.dorvavia.common.activation.MimeUtil;
import com.dorvavia.common.concurrent.AlterableFIFOSemaphore;
import com.dorvavia.common.concurrent.AlterableSemaphoreBean;
import com.dorvavia.common.concurrent.HardLimitPermitsSemaphore;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.management.DynamicManagedObjectWrapper;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves files attached to CM content. If the servlet is mounted under
 * /contentfiles for example, then you may create a request for a certain file
 * as /contentfiles/123.4!arctichat256.png.
 * <p>
 * Important init parameters:
 * <li>fileCacheTime - The number of seconds files expire</li>
 * <li>versionedFileCacheTime - The number of seconds version files expire</li>
 * </p>
 * A file is identified with a content ID followed by an exclamation mark
 * followed by the file path. It will try to read the content file from the
 * policy of the specified content ID. If the file is not found and an image
 * generator is available for the path, it will try that. Otherwise the file
 * is reported as not found.
 * <p>
 * The permissions code is provided by implementing the ContentFilePermissions
 * interface in the content policy for this content file servlet. The
 * implementation is invoked for every request; the access level of the content
 * itself is only checked when the servlet is initialized with the init
 * parameter checkPermissions set to true.
 * <p>
 */
@PublicApi
public class ContentFileServlet extends GenericServlet {
    /**
     * Servlet is using this key to store request parameters. If some filter wraps the request and
     * uses this key we get broken behavior.
     */
    private static final String CONTENT_PATH_PARAMETER = ContentFileServlet.class.getName() + "#contentpath";

    private static final Logger LOG = LogUtil.getLog();

    /**
     * service splits at the last occurrence, so "123.4!a!b.png" gives content path "123.4!a" and
     * file path "b.png".
     */
    static final String FILE_SEPARATOR = "!";

    static final String FILE_CACHE_TIME_CONFIG = "fileCacheTime";

    static final String VERSIONED_FILE_CACHE_TIME_CONFIG = "versionedFileCacheTime";

    static final String DERIVED_IMAGE_CACHE_TIME_CONFIG = "derivedImagesCacheTime";

    static final String HIDE_SERVLET_EXCEPTIONS = "hideServletExceptions";

    static final String LOG_EXCEPTIONS_ON_LEVEL_FINE = "logExceptionsOnLevelFINE";

    static final String CHECK_PERMISSIONS = "checkPermissions";

    static final String GENERATE_MISSING_IMAGE_DERIVATIVES = "generateMissingImageDerivatives";

    static final String ALLOW_SYMBOLIC_VERSIONS = "allowSymbolicVersions";

    /**
     * Defaults to -1 unless the fileCacheTime parameter sets it. Committed, unversioned,
     * non-derived files get this max age, and because setCacheHeaders adds Last-Modified only for
     * a positive cache time, the default omits that header.
     */
    protected int fileCacheTime = -1;

    /**
     * 365 * 24 * 60 * 60 = 31 536 000 seconds, one year, used when the URL names the version
     * explicitly.
     */
    private int versionedFileCacheTime = 365 * 24 * 60 * 60;

    /**
     * 600 seconds, ten minutes, for generated derivatives requested without an explicit version.
     */
    private int derivedImagesCacheTime = 600;

    protected String servletName;

    protected boolean hideServletExceptions;

    protected boolean logExceptionsOnLevelFINE;

    /**
     * When false, the response is marked "public" and only a ContentFilePermissions policy can
     * deny access.
     */
    private boolean checkPermissions;

    /**
     * Gates only the namespace and child-policy lookup; a policy that is itself an ImageGenerator
     * is used as a fallback regardless.
     */
    private boolean generateMissingImageDerivatives;

    private boolean allowSymbolicVersions;

    /**
     * Built by initImageGenerationThrottle during init; every on-demand derivative is generated
     * through it.
     */
    private ImageGeneratorThrottle imageGeneratorThrottle;

    /**
     * Both bean names are kept so destroy can unregister the same beans that init registered.
     */
    private StandardManagedBeanName hardMbeanName;

    private StandardManagedBeanName softMbeanName;

    /**
     * Reads every init parameter, passing each field's current value as the default, and then
     * builds the throttle, which service needs because the throttle field stays null until this
     * runs.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        servletName = config.getServletName();

        fileCacheTime = StringUtil.toInt(config.getInitParameter(FILE_CACHE_TIME_CONFIG), fileCacheTime);
        LOG.config(servletName + " file cache time: " + fileCacheTime);

        versionedFileCacheTime = StringUtil.toInt(config.getInitParameter(VERSIONED_FILE_CACHE_TIME_CONFIG),
                                versionedFileCacheTime);
        LOG.config(servletName + " versioned file cache time: " + versionedFileCacheTime);

        derivedImagesCacheTime = StringUtil.toInt(config.getInitParameter(DERIVED_IMAGE_CACHE_TIME_CONFIG),
                                  derivedImagesCacheTime);
        LOG.config(servletName + " derived images cache time: " + derivedImagesCacheTime);

        hideServletExceptions = com.dorvavia.common.lang.StringUtil.toBool(config.getInitParameter(HIDE_SERVLET_EXCEPTIONS),
                false);

        logExceptionsOnLevelFINE = com.dorvavia.common.lang.StringUtil.toBool(config.getInitParameter
                (LOG_EXCEPTIONS_ON_LEVEL_FINE), false);

        // Goes through the package-visible setter, which can also change the flag after init.
        setCheckPermissions(com.dorvavia.common.lang.StringUtil.toBool(config.getInitParameter(CHECK_PERMISSIONS),
                false));
        LOG.config(servletName + " permission checking: "
            + (checkPermissions ? "enabled" : "disabled"));

        // Unlike the other boolean flags, this one defaults to true.
        generateMissingImageDerivatives = com.dorvavia.common.lang.StringUtil.toBool(config.getInitParameter(GENERATE_MISSING_IMAGE_DERIVATIVES),
                true);
        LOG.config(servletName + " image derivative generation: "
            + (generateMissingImageDerivatives ? "enabled" : "disabled"));

        allowSymbolicVersions = com.dorvavia.common.lang.StringUtil.toBool(config.getInitParameter(ALLOW_SYMBOLIC_VERSIONS),
                false);
        LOG.config(servletName + " allow symbolic versions: " + allowSymbolicVersions);

        initImageGenerationThrottle(config);
    }

    /**
     * Imposes limits on how many threads may be generating images.
     */
    private void initImageGenerationThrottle(ServletConfig config) {
         // Defaults are a 5000 wait timeout, 16 render permits and 100 permits in total.
         long timeout = StringUtil.toLong(config.getInitParameter("imageGenerationWaitTimeout"), 5000);
         int softPermits = StringUtil.toInt(config.getInitParameter("maxImageGenerationRenderThreads"), 16);
         int hardPermits = StringUtil.toInt(config.getInitParameter("maxImageGenerationThreads"), 100);

         // The hard semaphore gets 0 as its timeout argument, while the soft one gets the
         // configured wait timeout; both are combined into the one semaphore the throttle uses.
         AlterableFIFOSemaphore hardSemaphore = new AlterableFIFOSemaphore(hardPermits, 0L);
         AlterableFIFOSemaphore softSemaphore = new AlterableFIFOSemaphore(softPermits, timeout);

         HardLimitPermitsSemaphore hardLimitPermitsSemaphore = new HardLimitPermitsSemaphore(
                 hardSemaphore, softSemaphore);

         imageGeneratorThrottle = new ImageGeneratorThrottle(hardLimitPermitsSemaphore);

         // A registration failure is only logged, so the throttle built above stays in use without
         // the beans.
         try {
             Application application = InternalApplicationUtil.getApplication(config.getServletContext());

             ManagedBeanRegistry managedBeanRegistry = application.getManagedBeanRegistry();

             hardMbeanName = new StandardManagedBeanName(
                     application,
                     config.getServletName(),
                     DetailLevel.FINE,
                     "ImageGenerationThrottling",
                     "ImageGenerationSemaphore");

             softMbeanName = new StandardManagedBeanName(
                     application,
                     config.getServletName(),
                     DetailLevel.FINE,
                     "ImageGenerationThrottling",
                     "ImageGenerationSemaphoreRender");

             // Each bean wraps the same semaphore instance that the throttle holds.
             managedBeanRegistry.registerManagedBean(
                     softMbeanName,
                     new DynamicManagedObjectWrapper(new AlterableSemaphoreBean(softSemaphore)),
                     DynamicManagedObject.class);

             managedBeanRegistry.registerManagedBean(
                     hardMbeanName,
                     new DynamicManagedObjectWrapper(new AlterableSemaphoreBean(hardSemaphore)),
                     DynamicManagedObject.class);
         } catch (Exception e) {
             LOG.log(Level.WARNING, "Unable to register image generation MBeans", e);
         }
    }

    @Override
    public void destroy() {
        // Exceptions while unregistering are logged as warnings, so destroy does not throw for
        // them.
        try {
            ManagedBeanRegistry managedBeanRegistry = InternalApplicationUtil.getApplication(getServletContext()).getManagedBeanRegistry();

            managedBeanRegistry.unregisterManagedBean(softMbeanName);
            managedBeanRegistry.unregisterManagedBean(hardMbeanName);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to deregister image generation MBeans", e);
        }
    }

    void setCheckPermissions(boolean enabled) {
        this.checkPermissions = enabled;
    }

    /**
     * Checks the path info step by step, and each malformed shape is reported with 403 through
     * throwNotFoundException. Example: "/123.4!arctichat256.png" gives content path "/123.4" and
     * file path "arctichat256.png".
     */
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Only HTTP requests work here; any other request type fails these casts with
        // ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Declared outside the try so the catch blocks can put them in messages; either may still
        // be null there.
        String filePath = null;
        String contentPath = null;

        try {
            ContentPathTranslator pt = RequestPreparator
                    .getFilePathTranslator(httpRequest);

            String pInfo = getInclusionPathInfo(httpRequest);

            if (pInfo == null || pInfo.trim().length() == 0) {
                throwNotFoundException(httpResponse, "No path info found",
                                       HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // A path without "!" has no file part.
            int filePathIndex = pInfo.lastIndexOf(FILE_SEPARATOR);
            if (filePathIndex < 0) {
                throwNotFoundException(
                        httpResponse,
                        "No file path found: " + pInfo,
                        HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Everything before the separator, including the leading slash of the path info.
            contentPath = pInfo.substring(0, filePathIndex);
            if (contentPath.trim().length() == 0) {
                throwNotFoundException(
                        httpResponse,
                        "No content path found: " + pInfo,
                        HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            boolean debugLogging = LOG.isLoggable(Level.FINE);

            if (debugLogging) {
                LOG.fine(servletName + ": Content path: " + contentPath);
            }

            // Everything after the separator; it may still start with "/", as createFileUrl
            // produces, and respond strips that slash.
            filePath = pInfo.substring(filePathIndex + 1);
            if (filePath.trim().length() == 0) {
                throwNotFoundException(
                        httpResponse,
                        "No file path found: " + pInfo,
                        HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (debugLogging) {
                LOG.fine(servletName + ": File path: " + filePath);
            }

            // A null id is answered with 403, whereas a PathTranslationException thrown here
            // becomes 404 in the catch below.
            ContentId contentId = pt.getContentId(contentPath);
            if (contentId == null) {
                throwNotFoundException(
                        httpResponse,
                        "No content id found: " + pInfo,
                        HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // only the committed version (-2) may be requested symbolically unless allowed
            if (!allowSymbolicVersions && contentId.isSymbolicId() &&
                    -2 != contentId.getVersion()) {
                throwNotFoundException(
                        httpResponse,
                        "Content not found: " + contentPath,
                        HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // respond reads this attribute to choose the cache lifetime; it is removed once
            // respond returns normally.
            httpRequest.setAttribute(CONTENT_PATH_PARAMETER, contentPath);

            respond(contentId, filePath, httpRequest, httpResponse);

            httpRequest.removeAttribute(CONTENT_PATH_PARAMETER);
        } catch (PathTranslationException pte) {
            throwNotFoundException(
                    httpResponse,
                    "Content not found: " + contentPath,
                    HttpServletResponse.SC_NOT_FOUND, pte);
        } catch (FileNotFoundException fnfe) {
            throwNotFoundException(httpResponse, "File not found: "
                                   + filePath, HttpServletResponse.SC_NOT_FOUND, fnfe);
        } catch (CMException cme) {
            throwNotFoundException(httpResponse, "CM error "
                                   + cme.getMessage(), HttpServletResponse.SC_NOT_FOUND, cme);
        }
    }

    /**
     * Throws only when hideServletExceptions is false; otherwise it logs and sends the given
     * status, so each caller must return right after calling it.
     */
    protected void throwNotFoundException(HttpServletResponse response, String message, int errorCode)
            throws IOException, ServletException {

        if (! hideServletExceptions) {
            throw new ServletException(message);
        } else {
             Level level = Level.WARNING;
             // Lets installations that expect many bad requests keep them out of the warning log.
             if(logExceptionsOnLevelFINE) {
                 level = Level.FINE;
             }
             LOG.log(level, servletName + ": " + message);
              // sendError commits the response; the callers' return keeps later code from writing
              // to it.
              response.sendError(errorCode, message);
        }
    }

    /**
     * Same as the variant above but carries the cause, both into the ServletException and into the
     * log record.
     */
    protected void throwNotFoundException(HttpServletResponse response, String message, int errorCode, Exception e)
            throws IOException, ServletException {

        if (! hideServletExceptions) {
            throw new ServletException(message, e);
        }  else {
             Level level = Level.WARNING;
             if(logExceptionsOnLevelFINE) {
                 level = Level.FINE;
             }
             LOG.log(level, servletName + ": " + message, e);
              response.sendError(errorCode, message);
        }
    }

    /**
     * Writes the file at the given path of the given content, or a generated
     * image derivative of it, to the response.
     */
    protected void respond(ContentId contentId, String path, HttpServletRequest request, HttpServletResponse response)
            throws CMException, IOException, ServletException {
        // One leading slash is stripped, so "/a.png" and "a.png" address the same file.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // get contentpath for later use
        String contentPath;
        // Without the attribute set by service, this falls back to "", so versionFromPath is false
        // for any non-empty id string and the one-year versioned cache time is not used.
        if(request.getAttribute(CONTENT_PATH_PARAMETER) instanceof String) {
            contentPath = (String) request.getAttribute(CONTENT_PATH_PARAMETER);
        }  else {
             contentPath = "";
        }

        PolicyCMServer cmServer = RequestPreparator.getCMServer(request);

        // The policy and its content are loaded at the version carried by contentId.
        Policy policy = cmServer.getPolicy(contentId);
        ContentRead content = policy.getContent(); // based on the version in
                                                                                                     // the
                                                                                                     // content
                                                                                                     // id

        ContentFileInfo fileInfo = null;
        ImageGenerator imageManager = null;
        // A missing file starts the derivative fallback: first the selected image of an
        // ImageProvider is tried, then on-demand generation.
        try {
            fileInfo = content.getFileInfo(path);

        } catch (FileNotFoundException e) {
            ImageGenerator fallback = getPolicyForGeneratableImageDerivative(policy,
                                                                             path, cmServer);

            // content is reassigned before the lookup, so later permission checks, version checks
            // and exports use the selected image even if its file is also missing.
            if (fallback instanceof ImageProvider) {
                ImageProvider manager = (ImageProvider) fallback;
                ImageSet selectedImage = manager.getSelectedImage();


                try {
                    if(selectedImage instanceof Content) {
                        content = (ContentRead) selectedImage;
                        fileInfo = content.getFileInfo(path);
                    }
                } catch (FileNotFoundException fe) {
                    // handled below

                }
            }

            // Without a generator the original FileNotFoundException is rethrown, and service
            // turns it into 404. With a generator but no file found, the file is generated on
            // demand.
            if (fallback == null) {
                throw e;
            } else if (fileInfo == null) {
                imageManager = fallback;
            }
        }

        boolean generateDerivative = imageManager != null;

        boolean debugLogging =  LOG.isLoggable(Level.FINEST);

        HttpServletResponseHeaderApplicator applicator = new HttpServletResponseHeaderApplicator(
                response);
        ContentResponseHeaderImpl headers = new ContentResponseHeaderImpl(
                applicator);

        boolean hasPermission;

        // With checkPermissions, the content's access level decides and sets the header; otherwise
        // the response is marked public.
        if (checkPermissions) {
            hasPermission = headers.setAccessLevel(content, cmServer);
        }  else {
             headers.setAccessLevel("public");
            hasPermission = true;
        }

        // The policy-level check runs only when the first check passed, and it may replace the
        // access level header.
        if (hasPermission) {
            hasPermission = handleContentFilePermissions(request, path, policy, headers);
        }

        if (!hasPermission) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }

        // -1 when the header is absent or malformed; otherwise the date plus 999 ms (see
        // getConditionalDateHeader).
        long modifiedSince = getConditionalDateHeader(request, "If-Modified-Since");

        GeneratedImage generatedImage = null;
        try {

            if (generateDerivative) {
                try {
                    // Throttled generation; a timeout sends 503 with no body, and a generation
                    // failure becomes a ServletException.
                    generatedImage = imageGeneratorThrottle.generateImage(imageManager, path, modifiedSince);
                } catch (ImageGenerationTimedOutException e) {
                    response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                } catch (ImageGenerationFailedException e) {
                    throw new ServletException(e);
                }

                // A null result leaves fileInfo null, which leads to the 304 branch below.
                if (generatedImage != null) {
                    fileInfo = generatedImage.getContentFileInfo();
                }
            }

            // fileInfo can be null when image generator (automatic derivative) is enabled
            // and no image was generated - we then return 304.

            long lastModified = fileInfo != null ?  fileInfo.getLastModified() : modifiedSince;

            // lastModified falls back to the client's If-Modified-Since value when there is no
            // file info.
            setCacheHeaders(contentId, generateDerivative, lastModified, headers, contentPath,
                            content.getVersionInfo().isCommitted());

            // Sends 304 when generation produced nothing, or when the client's rounded-up date is
            // at or after the file's modification time.
            if ((generateDerivative && generatedImage == null) ||
                    modifiedSince > -1
                    && modifiedSince >= fileInfo.getLastModified()) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                // The content type is cleared before the collected headers are applied, because a
                // 304 has no body.
                headers.setContentType(null);
                headers.apply();

                return;
            }

            if (debugLogging) {
                LOG.finest(servletName
                    + ": No modified since header set");
            }

            long contentLength = fileInfo.getSize();

            if (debugLogging) {
                LOG.finest(servletName + ": Content length for file "
                    + path + " is " + contentLength);
            }

            // Fetched before Range parsing so it can be wrapped in a RangeFilteringStream.
            OutputStream outputStream = response.getOutputStream();

            String range = request.getHeader("Range");

            // Only one "bytes=" interval is honoured. A list of several intervals, or an If-Range
            // date older than the file, is ignored, and the whole file is sent with status 200.
            if (range != null) {
                long rangeStart = 0;
                // Defaults cover the whole file. For an empty file rangeEnd is -1, so every range
                // check below fails with 416.
                long rangeEnd = contentLength - 1;

                response.addHeader("Accept-Ranges", "bytes");

                // Any unit other than bytes is answered with 416.
                if (!range.startsWith("bytes=")) {
                    setRangeNotSatisfiable(response, contentLength);
                    return;
                }

                long ifRange = getConditionalDateHeader(request, "If-Range");

                // ifRange also carries the +999 rounding, so a date within the same second as the
                // file's modification still honours the Range.
                if (ifRange >= 0 && ifRange < fileInfo.getLastModified()) {
                    // Ignore range header, the file has changed.
                } else {
                    StringTokenizer tokenizer = new StringTokenizer(range
                            .substring(6), ",");

                    if (tokenizer.countTokens() != 1) {
                        // Ignore range header.
                    } else {
                        boolean goodRange = false;
                        String interval = tokenizer.nextToken().trim();

                        int indexOfDash = interval.indexOf('-');
                        if (indexOfDash >= 0) {
                            try {
                                // Suffix form: "-300" parses to -300, so with 1000 bytes the start
                                // is 700 and the end stays 999; a suffix longer than the file is
                                // clamped to 0.
                                if (indexOfDash == 0) {
                                    rangeStart = Math.max(0,
                                                          contentLength
                                                      + Long.parseLong(interval));
                                } else {
                                    // "100-200" gives 100 to min(999, 200) = 200 for 1000 bytes,
                                    // while the open form "500-" keeps the end at 999.
                                    rangeStart = Long.parseLong(interval
                                                .substring(0, indexOfDash));

                                    if (indexOfDash < interval.length() - 1) {
                                        String substring = interval.substring(
                                                                              indexOfDash + 1, interval.length());

                                        rangeEnd = Math.min(rangeEnd, Long
                                                            .parseLong(substring));
                                    }
                                }

                                // A start beyond the end is unsatisfiable, e.g. "1500-" on 1000
                                // bytes, as is any unparsable number, which leaves goodRange
                                // false.
                                if (rangeStart >= 0
                                        && rangeStart <= rangeEnd) {
                                    goodRange = true;
                                }
                            } catch (NumberFormatException nfe) {
                                // ignore
                            }
                        }

                        if (!goodRange) {
                            setRangeNotSatisfiable(response, contentLength);
                            return;
                        }

                        // For "-300" on 1000 bytes this sends Content-Range "bytes 700-999/1000",
                        // and contentLength becomes 300.
                        response
                                .setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                        response.addHeader("Content-Range", "bytes "
                                           + rangeStart + "-" + rangeEnd + "/"
                                           + contentLength);
                        contentLength = rangeEnd - rangeStart + 1;
                        // The full file is still exported into this stream, which passes on only
                        // the selected bytes.
                        outputStream = new RangeFilteringStream(outputStream,
                                                                rangeStart, rangeEnd);
                    }
                }
            }

            setContentLength(response, contentLength);

            // The MIME type is taken from the file info, then guessed from the path's name, and
            // finally set to application/octet-stream.
            String mimeType = fileInfo.getMimeType();

            if (mimeType == null) {
                mimeType = MimeUtil.getMimeType(path);

                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
            }

            if (debugLogging) {
                LOG.finest(servletName + ": Content type for file " + path
                    + " is " + mimeType);
            }

            headers.setContentType(mimeType);
            // Headers are applied before any body byte is written, since writing can commit the
            // response.
            headers.apply();

            // HEAD gets the same headers and Content-Length but no body.
            if (!"HEAD".equals(request.getMethod())) {
                if (generateDerivative) {
                    StreamUtil.connect(generatedImage.getInputStream(),
                            outputStream);
                }  else {
                     content.exportFile(path, outputStream);
                }
            }
        } finally {
            // Runs on every exit from the try, including the 304 and 416 returns, so the generated
            // image's stream is always closed.
            if (generatedImage != null) {
                StreamUtil.close(generatedImage.getInputStream());
            }
        }
    }

    /**
     * Only policies that implement ContentFilePermissions can deny. A null Permission, or any
     * exception from checkPermission, also denies, so a broken implementation fails closed.
     */
    private boolean handleContentFilePermissions(HttpServletRequest request, String path, Policy policy,
            ContentResponseHeaderImpl headers) {
        
        // access is allowed unless the policy denies it
        boolean hasPermission = true;

        if (policy instanceof ContentFilePermissions) {
            ContentFilePermissions permissionProvider = (ContentFilePermissions) policy;

            try {
                ContentFilePermissions.Permission permission = permissionProvider.checkPermission(request, path);

                if (permission != null) {
                    hasPermission = permission.isAllowed();
                    // The permission's access level replaces the one set earlier from the content
                    // or the "public" default.
                    headers.setAccessLevel(permission.getAccessLevel());
                }  else {
                    LOG.severe(policy.getClass().getName() + " has a broken " +
                               "checkPermission() implementation since it " +
                               "returned null for " +
                               policy.getContentId().getContentIdString());

                    hasPermission = false;
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to check content file " +
                        "permission on " +
                        policy.getContentId().getContentIdString() +
                        ", will deny access.", e);

                hasPermission = false;
            }
        }
        
        return hasPermission;
    }

    private void setRangeNotSatisfiable(HttpServletResponse response,
            long contentLength) throws IOException {
        response.addHeader("Content-Range", "bytes */" + contentLength);
        setContentLength(response, 0);

        response
                .sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
    }

    private void setContentLength(HttpServletResponse response,
            long contentLength) {
        // setContentLength takes an int, so lengths at or above Integer.MAX_VALUE, such as 3 000
        // 000 000, go out as a header string instead.
        if (contentLength < Integer.MAX_VALUE) {
            response.setContentLength((int) contentLength);
        }  else {
             response.setHeader("Content-Length", String
                    .valueOf(contentLength));
        }
    }

    private long getConditionalDateHeader(HttpServletRequest request,
            String headerName) {
        long modifiedSince;

        try {
            // Per the Servlet API, this returns -1 when the header is absent and throws
            // IllegalArgumentException when it cannot be parsed as a date.
            modifiedSince = request.getDateHeader(headerName);
        } catch (IllegalArgumentException iae) {
            LOG.log(Level.FINE, servletName + ": Illegal "
                + headerName + " header, " + "cache check ignored", iae);

            return -1;
        }

        // HTTP dates have a resolution of one second: Add 999
        // milliseconds.
        if (modifiedSince >= 0) {
            // Example: a file modified at 10 500 ms and a header of 10 s give 10 999 ≥ 10 500, so
            // a 304 is sent; without the rounding, 10 000 < 10 500 would resend an unchanged file.
            modifiedSince += 999;
        }

        return modifiedSince;
    }

    /**
     * Set cache headers. If the URL used to retrieve the file contains a version declaration
     * (i.e. something looking like '1234.5!..') we know the client uses the right version of the
     * content id. In that case we can allow the client to cache the file for a long time (e.g. one
     * year).
     */
    private void setCacheHeaders(ContentId contentId, boolean generateDerivative, long lastModified,
            ContentResponseHeaderImpl headers, String contentpath, boolean isCommited) {
        // Uncommitted versions always get max age 0; committed ones use the versioned, derived or
        // plain file lifetime, in that order of precedence.
        int cacheTime = 0;

        if(isCommited) {
            if (versionFromPath(contentId, contentpath) && !contentId.isSymbolicId()) {
                cacheTime = versionedFileCacheTime;
            }  else {
                 if (generateDerivative) {
                    cacheTime = derivedImagesCacheTime;
                }  else {
                     cacheTime = fileCacheTime;
                }
            }
        }

        headers.setMaxAge(cacheTime);

        // Last-Modified is set only with a positive lifetime, so max age 0 or the default -1
        // leaves it out.
        if (cacheTime > 0) {
            headers.setLastModified(lastModified);
       }
   }

    /**
     * Ignores one leading slash; e.g. "/123.4" matches an id whose string is "123.4", as does
     * "123.4/x".
     */
    private boolean versionFromPath(ContentId contentId, String contentpath) {
        if(contentpath.startsWith("/")) {
            return contentpath.substring(1).startsWith(contentId.getContentIdString());
        }  else {
             return contentpath.startsWith(contentId.getContentIdString());
        }
    }

    /**
     * Returns the policy itself when it generates images. Otherwise, when enabled, it finds a
     * child generator by namespace, or by child name prefix when no namespaces exist. null means
     * there is no fallback.
     */
    private ImageGenerator getPolicyForGeneratableImageDerivative(
            Policy policy, String path, PolicyCMServer cmServer) throws CMException {
        if (policy instanceof ImageGenerator) {
            return (ImageGenerator) policy;
        }  else if (this.generateMissingImageDerivatives && path != null) {

            String[] names = policy.getContent().getComponentNames("p.ImageManager/namespaces");
            // Sorted ascending and scanned from the end, so the greatest matching name wins. E.g.
            // "thumbs/big/a.png" with "thumbs" and "thumbs/big" picks "thumbs/big".
            Arrays.sort(names);

            // search the registered namespaces for one the path starts with
            String policyName = null;

            for (int i = names.length - 1; i >= 0 && policyName == null; i--) {
                if (path.startsWith(names[i] + "/")) {
                    // The component value under the matched namespace is the child policy name to
                    // use.
                    policyName = policy.getContent().getComponent("p.ImageManager/namespaces", names[i]);
                }
            }

            // without namespaces, match the path against the child policy names
            if (names.length == 0 && policyName == null) {
                // Consulted only when no namespaces are registered. No "/" is required here, and
                // the last matching name in iteration order wins.
                Iterator<?> iterator = policy.getChildPolicyNames().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (path.startsWith(key)) {
                        policyName = key;
                    }
                }                               
            }

            if (policyName != null) {
                // A child that is not an ImageGenerator fails this cast with ClassCastException.
                return (ImageGenerator) policy.getChildPolicy(policyName);
            }
        }

        return null;
    }

    /**
     * Builds the URL that service parses: servlet path, encoded content path, "!", then the
     * encoded file path with a leading "/" added. E.g. "/contentfiles", "/123.4", "a.png" give
     * "/contentfiles/123.4!/a.png", as long as encoding leaves them unchanged.
     */
    public static String createFileUrl(String servletPath, String contentPath,
            String filePath, String urlEncoding)
            throws UnsupportedEncodingException {
        // A null filePath is only logged at FINE, with a new exception for its stack trace, and is
        // then passed to the encoder as is.
        if (filePath == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Application bug: creating file URL with null filePath",
                        new NullPointerException("Only a warning to locate bug"));
            }
        }  else { if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        } }

        return servletPath + CharConv.urlEncodeWebPath(contentPath, urlEncoding)
            + FILE_SEPARATOR + CharConv.urlEncodeWebPath(filePath, urlEncoding);
    }

    /**
     * Returns the path info of the request, or the included path info when the
     * servlet is invoked through an include.
     */
    protected static String getInclusionPathInfo(HttpServletRequest req) {
        // Under an include, the request's own path info belongs to the outer request, so the
        // include attribute is used instead.
        return req.getAttribute("javax.servlet.include.servlet_path") != null ? 
            (String) req.getAttribute("javax.servlet.include.path_info") : req.getPathInfo();
    }

    protected static void handleNotFound(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // sendError cannot be used on a committed response, so nothing is sent in that case.
        if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Counts every byte offered and forwards only those whose zero-based offset lies between start
     * and end inclusive.
     */
    static class RangeFilteringStream extends FilterOutputStream {
        private final long _rangeStart;

        private final long _rangeEnd;

        public RangeFilteringStream(OutputStream out, long rangeStart,
                long rangeEnd) {
            super(out);

            this._rangeStart = rangeStart;
            this._rangeEnd = rangeEnd;
        }

        private long bytesWritten = 0;

        public void write(int b) throws IOException {
            // With range 700 to 999, byte offsets 700 through 999 pass, and all others are only
            // counted.
            if (bytesWritten >= _rangeStart && bytesWritten <= _rangeEnd) {
                super.write(b);
            }

            bytesWritten++;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream writes byte by byte through write(int), which filters and counts
            if ((bytesWritten + len) > _rangeStart && bytesWritten <= _rangeEnd) {
                super.write(b, off, len);
            }  else {
                 bytesWritten += len;
            }
        }
    }
}
