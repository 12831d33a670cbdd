package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.UrlBuilderUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.http.HttpServletRequest;

/**
 * Every method returns null when the request carries no URL builder, and wraps CMException in
 * OrchidException.
 */
@PublicApi
public class URLBuilder {    
    
    /**
     * Creates a URL to the file at the specified path.
     * 
     * @param cid the content ID of the content that lives with the refered file
     * @param path the path to the file within the external dir of the content
     * @param contentPathTranslator a path translator, e.g. SimpleContentPathTranslator
     * @param orchidContext the application context
     *
     * @return a URL pointing to the file, or <code>null</code> if no URL builder is available
     */
    public static String getFileUrl(ContentId cid, String path, ContentPathTranslator contentPathTranslator, OrchidContext orchidContext)
        throws OrchidException 
    {
        // The device request must be an HttpServletRequest, otherwise the cast throws.
        HttpServletRequest request =
                (HttpServletRequest) orchidContext.getDevice().getRequest();

        try {
            com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);            
            if (urlBuilder == null)
                return null;

            // The translator decides the content path, so null is passed as the content id to
            // createFileUrl.
            String cPath = contentPathTranslator.createPath(cid);
            return urlBuilder.createFileUrl(null, cPath, path, request);            
        } catch (CMException cme) {
            throw new OrchidException("Error building file url", cme);
        }
    }

    /**
     * Creates a URL to the file at the specified path using default
     * path translator.
     *
     * @param cid the content ID of the content that lives with the refered file
     * @param path the path to the file within the external dir of the content
     * @param orchidContext the application context
     *
     * @return a URL pointing to the file, or <code>null</code> if no URL builder is available
     */
    public static String getFileUrl(ContentId cid, String path, OrchidContext orchidContext)
        throws OrchidException
    {
        HttpServletRequest request =
            (HttpServletRequest) orchidContext.getDevice().getRequest();

        try {
            com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);            
            
            if (urlBuilder == null) {
                return null;
            }
            // Here the content id itself is passed and no translator is involved.
            return urlBuilder.createFileUrl(cid, path, request);            
        } catch (CMException cme) {
            throw new OrchidException("Error building file url", cme);
        }
    }

    /**
     * Creates a URL to the content using the given path translator.
     *
     * @param contentPathTranslator a path translator, e.g.
     * SimpleContentPathTranslator
     * @return the URL or <code>null</code> if no URL builder is available.
     */
    public static String getUrl(ContentId cid, ContentPathTranslator contentPathTranslator, OrchidContext orchidContext)
        throws OrchidException {
        HttpServletRequest request =
                (HttpServletRequest) orchidContext.getDevice().getRequest();

        try {
            com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);            
            if (urlBuilder == null)
                return null;

            // Same as the file variant, except that no file path is passed.
            String cPath = contentPathTranslator.createPath(cid);
            return urlBuilder.createUrl(null, cPath, null, request);            
        } catch (CMException cme) {
            // The message says preview even though this builds a general URL using the given
            // translator.
            throw new OrchidException("Error building preview url", cme);
        }
    }

    /**
     * Creates a URL to preview the content.
     *
     * @return the URL or <code>null</code> if no URL builder is available.
     */
    public static String getPreviewUrl(ContentId cid, OrchidContext orchidContext)
            throws OrchidException
    {
        HttpServletRequest request =
                (HttpServletRequest) orchidContext.getDevice().getRequest();

        try {
            com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);            
            
            if (urlBuilder == null) {
                return null;
            }
            // Path building for preview is left to UrlBuilderUtil instead of a translator.
            return UrlBuilderUtil.createUrl(urlBuilder, cid, request);            
        } catch (CMException cme) {
            throw new OrchidException("Error building preview url", cme);
        }
    }
}
