package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.path.impl.ServletContentPathTranslator;
import com.dorvavia.cm.servlet.dispatcher.DispatcherServlet;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * This class knows how to create URLs for Dorvavia content.
 * </p>
 * <p>
 * This class can be configured with the following configuration parameters:
 * </p><table border="1">
 * <tr>
 *   <th>Parameter</th><th>Default</th><th>Description</th>
 * </tr><tr>
 *   <td>fileUrlPrefix</td>
 *   <td>the request context path with FILE_SERVLET appended,
 *       i.e. context path + "/dorvavia_fs"</td>
 *   <td>Explicitly sets the prefix to use for file urls.</td>
 * </tr><tr>
 *   <td>urlPrefix</td>
 *   <td>first found in order:
 *       <ol> 
 *         <li>the site alias set in the requested url </li>
 *         <li>the site CM-session path </li>
 *         <li>the request context path plus the servlet path, or just
 *             the context path if the request was dispatched from a
 *             filter.</li>
 *       </ol>
 *   </td>
 *   <td>Explicitly sets the prefix to use.</td>
 * </tr><tr>
 *   <td>urlEncoding</td>
 *   <td>UTF-8</td>
 *   <td>Explicitly sets the url encoding to use.</td>
 * </tr><tr>
 *   <td>defaultParameters</td>
 *   <td>null</td>
 *   <td>Comma-separated list of request parameter names whose values
 *       from the request should be included in the new url.</td>
 * </tr>
 * </table>
 */
@PublicApi
public class URLBuilder
{
    /**
     * UTF-8 char-encoding of url.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * The default servlet for serving files (images, pdf:s etc.) from Dorvavia.
     */
    public static final String FILE_SERVLET = "/dorvavia_fs";

    /**
     * Defaults to an empty array after init. Each entry is a trimmed request parameter name.
     */
    protected String[] _defaultParameters;

    /**
     * Null means getUrlEncoding falls back to UTF-8.
     */
    protected String _urlEncoding;

    /**
     * Null means getUrlPrefix derives the prefix from each request.
     */
    protected String _urlPrefix;

    /**
     * Null means getFileUrlPrefix derives the prefix from each request's context path.
     */
    protected String _fileUrlPrefix;

    /**
     * Configure this class with parameters from the given configuration.
     */
    public void init(ConfigRead cfg) 
    throws CMException
    {
        // A value such as "lang, page" becomes ["lang", " page"] here; init then trims it to
        // ["lang", "page"].
        String defaultParams = cfg.getString("defaultParameters", false);
        
        init(cfg.getString("fileUrlPrefix", false),
            cfg.getString("urlPrefix", false),
            cfg.getString("urlEncoding", false), 
                defaultParams != null ? defaultParams.split(",") : null);
    }

    /**
     * Initializes this builder.
     *  
     * @param fileUrlPrefix
     *       see {@link #getFileUrlPrefix}
     * @param urlPrefix
     *       see {@link #getUrlPrefix}
     * @param urlEncoding
     *       see {@link #getUrlEncoding}
     * @param defaultParameters
     *       see {@link #getDefaultParameters}
     */
    public void init(String fileUrlPrefix,
        String urlPrefix, String urlEncoding, String[] defaultParameters)
    {
        _fileUrlPrefix = fileUrlPrefix;
        _urlPrefix = urlPrefix;
        _urlEncoding = urlEncoding;

        // Null becomes an empty array, so the trim loop and getDefaultParameters need no null
        // handling.
        _defaultParameters = defaultParameters != null ?
            defaultParameters : new String[0];

        // Trims in place, so a caller's array passed to init is modified as well.
        for(int p = 0; p < _defaultParameters.length; p++) {
            _defaultParameters[p] = _defaultParameters[p].trim();
        }
    }

    /**
     * Create an url for a ContentId.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(ContentId cId, HttpServletRequest request)
        throws CMException
    {
        return createUrl(cId, null, request);
    }
    
    /**
     * Create an url for a ContentId.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(ContentId cId, Map params,
            HttpServletRequest request)
        throws CMException
    {
        return createUrl(null, cId, params, request);
    }
    
    /**
     * Create an url for a ContentId. Put a path info in front of the id in the
     * path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(String prefix, ContentId cId, Map params,
            HttpServletRequest request)
        throws CMException
    {
        return createUrl(prefix, getPathTranslator(request).createPath(cId),
            params, request);
    }

    /**
     * Create an url for a ContentId Path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(ContentId[] path, HttpServletRequest request)
        throws CMException
    {
        return createUrl(path, null, request);
    }

    /**
     * Create an url for a ContentId Path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(ContentId[] path, Map params,
            HttpServletRequest request)
        throws CMException
    {
        return createUrl(null, path, params, request);
    }
    
    /**
     * Create an url for a ContentId Path. Put a path info in front of the id in
     * the path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public String createUrl(String prefix, ContentId[] path, Map params,
            HttpServletRequest request)
        throws CMException
    {
        ContentPathTranslator pathTranslator = getPathTranslator(request);
        
        String pathString;
        
        // The servlet translator also receives the request, so it can build the path from request
        // state.
        if (pathTranslator instanceof ServletContentPathTranslator) {
            pathString = ((ServletContentPathTranslator) pathTranslator).createPath(
                    path, request);
        } else {
            pathString = pathTranslator.createPath(path);
        }
            
        return createUrl(prefix, pathString, params, request);
    }
    
    /**
     * Create an url for a ContentId Path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(List path, HttpServletRequest request)
            throws CMException
    {
        return createUrl(path, null, request);
    }

    /**
     * Create an url for a ContentId Path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(List path, Map params,
            HttpServletRequest request)
    throws CMException
    {
        return createUrl(null, path, params, request);
    }

    /**
     * Create an url for a ContentId Path.
     * 
     * @see #createUrl(String, String, Map, HttpServletRequest)
     */
    public final String createUrl(String prefix, List path, Map params,
            HttpServletRequest request)
        throws CMException
    {
        String cPath = getPathTranslator(request).createPath(path);
        
        // A path the translator cannot build gives a null URL instead of an exception.
        if(cPath != null) {
            return createUrl(prefix, cPath, params, request);
        }
        
        return null;

    }

    /**
     * Create an url for a ContentId.
     * 
     * @see #createFileUrl(String, String, String, HttpServletRequest)
     */
    public final String createFileUrl(ContentId cId, String filePath,
            HttpServletRequest request)
        throws CMException
    {
        return createFileUrl(null, cId, filePath, request);
    }
    
    /**
     * Create an url for a ContentId. Put a path info in front of the id in the
     * path.
     * 
     * @see #createFileUrl(String, String, String, HttpServletRequest)
     */
    public final String createFileUrl(
            String prefix, ContentId cId, String filePath,
            HttpServletRequest request)
        throws CMException
    {
        String cPath = getFilePathTranslator(request).createPath(cId);
        // A content id with no file path gives a null URL instead of an exception.
        if(cPath != null) {
            return createFileUrl(prefix, cPath, filePath, request);
        }
        
        return null;
    }
    
    /**
     * Returns the path translator to use.
     */
    public ContentPathTranslator getPathTranslator(HttpServletRequest request)
    throws CMException
    {
        return RequestPreparator.getPathTranslator(request);
    }

    /**
     * Returns the path translator to use for file urls.
     */
    public ContentPathTranslator getFilePathTranslator(HttpServletRequest request)
    throws CMException
    {
        return RequestPreparator.getFilePathTranslator(request);
    }

    /**
     * Returns the url prefix to use.
     * 
     * @pt.default URL for the requested page's site object.
     */
    public String getUrlPrefix(HttpServletRequest request)
        throws CMException
    {
        // If "urlPrefix" is set in the configuration file, use that.
        if (_urlPrefix != null) {
            return _urlPrefix;
        }
        
        // Otherwise, try to detect context path for site
        String prefix = request.getContextPath();

        // Precedence is the site alias, then the site content path, then the bare context path for
        // filter dispatch, then context plus servlet path. Example: context "/app" and alias
        // "/news" give "/app/news".
        if (RequestPreparator.getSiteAliasPath(request) != null) {
            return prefix + RequestPreparator.getSiteAliasPath(request);
        } else if (RequestPreparator.getSiteContentId(request) != null &&
                RequestPreparator.getPathTranslator(request) != null) {
            String path = RequestPreparator.getPathTranslator(request)
                .createPath(RequestPreparator.getSiteContentId(request));

            return prefix + path;
        } else if (DispatcherServlet.getDispatchedFromFilter(request)) {
            return prefix;
        }
        
        return prefix + request.getServletPath();
    }

    /**
     * Returns the file url prefix to use.
     * 
     * @pt.default request context path + FILE_SERVLET.
     */
    public String getFileUrlPrefix(HttpServletRequest request)
        throws CMException
    {
        // Example: context path "/app" gives "/app/dorvavia_fs".
        return _fileUrlPrefix != null ? _fileUrlPrefix :
            request.getContextPath() + FILE_SERVLET;
    }

    /**
     * Returns the url encoding to use.
     * 
     * @pt.default UTF-8
     */
    public String getUrlEncoding(HttpServletRequest request)
        throws CMException
    {
        return _urlEncoding != null ? _urlEncoding : UTF_8;
    }

    /**
     * Creates a query string with the supplied parameters.
     */
    public String createQuery(Map parameters, HttpServletRequest request)
        throws CMException, UnsupportedEncodingException
    {
        // A null or empty map gives "", so no "?" is added to the URL.
        if(parameters != null && parameters.size() > 0) {
            String enc = getUrlEncoding(request);
            StringBuilder query = new StringBuilder("?");
            // Empty before the first pair, so the query never starts with "&".
            String amp = "";

            // Pairs follow the map's iteration order. Keys and values are encoded with the
            // configured encoding, e.g. {q="a b"} with UTF-8 gives "?q=a+b".
            for(Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry me = (Map.Entry)i.next();

                String key = ObjectUtil.toStringOrNull(me.getKey());
                key = StringUtil.notEmpty(key, "");

                String value = ObjectUtil.toStringOrNull(me.getValue());
                value  = StringUtil.notEmpty(value, "");

                query.append(amp).append(URLEncoder.encode(key, enc));
                query.append("=").append(URLEncoder.encode(value, enc));
                amp = "&";
            }

            return query.toString();
        }

        return "";
    }

    /**
     * Returns the parameters that should be added to all urls.
     * 
     * @pt.default null.
     * @pt.alternative Include request parameters.
     */
    public Map getDefaultParameters(Map params, HttpServletRequest request)
        throws CMException
    {
        // No default parameters, return same map as suplied.
        if(_defaultParameters == null || _defaultParameters.length <= 0) {
            // Returns the caller's own map instance, which may be null.
            return params;
        }

        // Create new map with the default parameters.
        Map allParams = new LinkedHashMap();
        if(params != null) { allParams.putAll(params); }

        // Add all default parameters
        for(int p = 0; p < _defaultParameters.length; p++) {
            String pName = _defaultParameters[p];
            // Only the first value of a multi-valued request parameter is used.
            String pValue = request.getParameter(pName);

            // Request values replace supplied params of the same name.
            if(pValue != null) {
                allParams.put(pName, pValue);
            }
        }

        return allParams;
    }

    /**
     * Returns the URL for a path.
     * 
     * @param prefix The prefix to use, or null to fetch default with getUrlPrefix().
     * @param path The path to content to use as suffix on URL, or
     *     null for none.
     * @param params The parameters to put after a question mark at
     *     the end of the URL.
     */
    public String createUrl(String prefix, String path, Map params,
            HttpServletRequest req)
        throws CMException
    {
        try {
            // A null prefix falls back to the configured or request-derived prefix.
            String p1 = prefix != null ? prefix : getUrlPrefix(req);
            String query = createQuery(getDefaultParameters(params, req), req);

            // A null path gives a null URL even though the prefix and query were already computed.
            return path != null ?
                DispatcherServlet.createUrl(p1, path, query,
                      getUrlEncoding(req)) :
                null;
        } catch(UnsupportedEncodingException uee) {
            throw new CMException("The requested url encoding is unsupported",
                                    uee);
        }
    }

    /**
     * Returns the URL for a content file.
     * 
     * @param prefix The prefix to use, or null to fetch default with getFileUrlPrefix().
     * @param path The path to content to use as suffix on URL, or
     *     null for none.
     * @param filePath The path of the file in the content.
     */
    public String createFileUrl(String prefix, String path, String filePath,
            HttpServletRequest req)
        throws CMException
    {
        try {
            // A null prefix falls back to the configured prefix or the context path plus
            // FILE_SERVLET.
            String p1 = prefix != null ? prefix : getFileUrlPrefix(req);

            return path != null ?
                ContentFileServlet.createFileUrl(p1, path, filePath,
                      getUrlEncoding(req)) :
                null;
        } catch(UnsupportedEncodingException uee) {
            throw new CMException("The requested url encoding is unsupported",
                                    uee);
        }
    }
    
    /**
     * Returns the servlet to use for full links to files; none by default.
     */
    public String getFullLinksServlet()
    {
        // Null signals that there is no full-links servlet; subclasses may return one.
        return null;
    }
}
