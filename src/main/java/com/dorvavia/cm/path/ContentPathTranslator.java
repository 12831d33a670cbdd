package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * Translates between content ids and paths.
 *
 * <b>Configuration</b><br>
 * The following configuration is common for all path creators.<br><br>
 *
 * <table border="1">
 *   <tbody>
 *     <tr><th>Parameter</th> <th>Type</th> <th>Meaning</th></tr>
 *
 *     <tr>
 *	   <td>resolveSymbolicIds</td> <td>boolean</td>
 *	   <td>If set, symbolic ids will be resolved to content ids when
 *	       checked.</td>
 *     </tr>
 *
 *     <tr>
 *          <td>stripIdVersion</td> <td>boolean</td>
 *          <td>If set will strip id version from the content ids.</td>
 *     </tr>
 *   </tbody>
 * </table>
 */
@PublicApi
public interface ContentPathTranslator
{
    public void init(ConfigRead config)
        throws CMException;

    public String createPath(ContentId contentId)
        throws CMException;

    public String createPath(ContentId[] contentIds)
        throws CMException;

    public String createPath(List contentIds)
        throws CMException;

    public ContentId getContentId(String path)
        throws CMException;

    public ContentId[] getContentIds(String path)
        throws CMException;

    public List getContentIdList(String path)
        throws CMException;

    public String tailPath(String path, ContentId contentId)
        throws CMException;

    /**
     * In AbstractContentPathTranslator, null when contentId is absent or is the last element.
     */
    public ContentId[] tail(String path, ContentId contentId)
        throws CMException;

    public String headPath(String path, ContentId contentId)
        throws CMException;

    /**
     * In AbstractContentPathTranslator, null only when contentId is absent, and empty when it is
     * first.
     */
    public ContentId[] head(String path, ContentId contentId)
        throws CMException;

    /**
     * Is this content id somewhere on the content path.
     */
    public boolean contains(String path, ContentId contentId)
        throws CMException;
}
