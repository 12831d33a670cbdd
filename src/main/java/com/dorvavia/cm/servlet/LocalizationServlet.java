/*
 * Serves the strings of a resource bundle for a requested locale as properties text over HTTP GET.
 * doGet parses the locale parameter and fetches that bundle through ResourceBundleUtil, falling
 * back to the installation default bundle. It answers 304 when If-None-Match carries the bundle's
 * tag. Otherwise getBundleKeysByPrefix filters the keys by the optional prefix, setHeaders adds
 * type, caching and ETag headers, and the properties are written out. The cache lifetime is read
 * once in init and shared by all requests.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.app.util.impl.ResourceBundleUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentResponseHeaderImpl;
import com.dorvavia.cm.servlet.impl.HttpServletResponseHeaderApplicator;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.LocaleUtils;

public class LocalizationServlet extends HttpServlet {

  private static final Logger LOG = LogUtil.getLog();

  /**
   * Seconds of client caching used when the cacheTime init parameter is absent.
   */
  private static final int DEFAULT_MAX_AGE = 300;

  private static final String CACHE_TIME_PARAM_NAME = "cacheTime";

  private int cacheTimeToUse;

  ResourceBundleUtil bundleUtil = new ResourceBundleUtil();

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    int cacheTime = DEFAULT_MAX_AGE;
    String cacheTimeParamValue = config.getInitParameter(CACHE_TIME_PARAM_NAME);
    if (cacheTimeParamValue != null) {
      // A non-numeric value makes parseInt throw NumberFormatException, so init fails instead of
      // using the default.
      cacheTime = Integer.parseInt(cacheTimeParamValue);
    }
    cacheTimeToUse = cacheTime;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String localeString = request.getParameter("locale");

    // Verify we got a parameter
    if (localeString == null) {
      // Only a missing parameter is rejected here; any value that is present is left to
      // LocaleUtils below.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "You have to specify a locale parameter");
      return;
    }

    // Try to parse the locale
    Locale locale = null;
    try {
      // Strings such as en or en_US are parsed; one that does not fit that pattern throws
      // IllegalArgumentException and is answered with 400.
      locale = LocaleUtils.toLocale(localeString);
    } catch (IllegalArgumentException iae) {
      String message = String.format("Invalid locale string: '%s'", localeString);
      LOG.log(Level.WARNING, message, iae);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
      return;
    }

    String prefixString = request.getParameter("prefix");
    // Only the presence of strip matters, so ?strip with an empty value also turns stripping on.
    boolean stripPrefix = (request.getParameter("strip") != null);

    // Nullable. Set this if using fallback to installation default locale
    String bundleMessage = null;
    // When the application is not running, getCmServer has already sent a 500 and returns null.
    PolicyCMServer policyCMServer = getCmServer(response);

    ResourceBundle bundle = bundleUtil.getResourceBundle(policyCMServer, locale);
    if (bundle == null) {
      // fallback to installation default locale
      bundleMessage =
          String
              .format(
                  "Requested locale '%s' is not supported by this installation; using installation default locale instead",
                  localeString);

      // bundleMessage keeps this text so that store writes it as a comment at the top of the body,
      // telling the client the default locale was used.
      LOG.log(Level.WARNING, bundleMessage);
      bundle = bundleUtil.getDefaultResourceBundle(policyCMServer);
      if (bundle == null) {
        String message =
            String
                .format(
                    "Failed to retrieve localization strings for requested AND DEFAULT locale, requested locale was: '%s'",
                    locale.toString());
        LOG.log(Level.SEVERE, message);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        return;
      }
    }
    // resource bundle found

    String etag = Integer.toString(bundle.hashCode());

    // check for local updates (304 NOT MODIFIED instead of 200 OK)
    String ifNoneMatch = request.getHeader("If-None-Match");
    // The header must equal the tag in double quotes exactly: for a hash of 12345 only "12345"
    // matches, while a list of tags or W/"12345" gets the full 200 response.
    if (ifNoneMatch != null && ifNoneMatch.equals("\"" + etag + "\"")) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // get resource bundle keys and values
    Properties filteredLocalization = getBundleKeysByPrefix(bundle, prefixString, stripPrefix);

    setHeaders(response, request.getScheme(), etag);

    // Properties.store writes escaped key=value lines in ISO 8859-1, preceded by bundleMessage as
    // a comment when it is non-null and by a timestamp comment.
    filteredLocalization.store(response.getOutputStream(), bundleMessage);
  }

  /**
   * Logs either application exception, sends a 500 carrying its message and returns null; on
   * success it returns the content server of this servlet context's application.
   */
  PolicyCMServer getCmServer(HttpServletResponse response) throws IOException {
    PolicyCMServer policyCMServer = null;

    try {
      policyCMServer =
          InternalApplicationUtil.getCmClient(getServletContext()).getPolicyCMServer();
    } catch (ApplicationNotRunningException e) {
      LOG.log(Level.WARNING, e.getMessage(), e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          e.getMessage());
    } catch (ApplicationException e) {
      LOG.log(Level.WARNING, e.getMessage(), e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          e.getMessage());
    }

    return policyCMServer;
  }

  /**
   * Get keys from the supplied bundle, filtering based on prefix.
   * 
   * <ul>
   * <li>If {@code prefix} is {@code null}, return all keys unchanged
   * <li>If {@code prefix} is non-{@code null}, return all keys that begin with {@code prefix} +
   * '.' and permit optional stripping of that '.'-delimited namespace prefix; a key equal to
   * {@code prefix} is returned as well, as an empty key when stripping
   * </ul>
   */
  private Properties getBundleKeysByPrefix(ResourceBundle bundle, String prefix,
      boolean stripPrefix) {
    Properties result = new Properties();

    String nameSpacePrefix = prefix;
    // Example: prefix menu becomes menu., so menu.file.open matches and is stored as file.open
    // when stripping, while menubar does not match.
    if ((prefix != null) && !(prefix.endsWith("."))) {
      nameSpacePrefix = prefix + ".";
    }
    Enumeration<String> keys = bundle.getKeys();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      if (prefix == null) {
        // Pick all
        result.setProperty(key, bundle.getString(key));
      } else if (key.startsWith(nameSpacePrefix)) {
        // The whole namespace including the dot is cut, so a stripped key never starts with a dot.
        String putKey = stripPrefix ? key.substring(nameSpacePrefix.length()) : key;
        result.setProperty(putKey, bundle.getString(key));
      } else if (key.equals(prefix)) {
        // Compared with the prefix as given, so a prefix passed as menu. never matches a key named
        // menu.
        String putKey = stripPrefix ? "" : key;
        result.setProperty(putKey, bundle.getString(key));
      }
    }

    return result;
  }

  private void setHeaders(HttpServletResponse response, String scheme, String etag) {
    HttpServletResponseHeaderApplicator applicator =
        new HttpServletResponseHeaderApplicator(response);
    ContentResponseHeaderImpl headers = new ContentResponseHeaderImpl(applicator);
    headers.setContentType("text/plain");

    String accessLevel = "public";
    // The scheme is compared ignoring case, so HTTPS also gives private; every other scheme gives
    // public.
    if (scheme != null && "https".equalsIgnoreCase(scheme)) {
      accessLevel = "private";
    }

    headers.setAccessLevel(accessLevel);
    headers.setMaxAge(cacheTimeToUse);
    headers.setETag(etag);

    // Nothing reaches the response until apply writes the collected headers through the
    // applicator.
    headers.apply();
  }

}
