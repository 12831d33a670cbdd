/*
 * Shared base for content path translators: subclasses supply createPath(ContentId[]) and
 * getContentIdList(String), and the other path operations here are built on those two. head, tail
 * and contains first pass the caller's id through validateContentId so it compares equal to the
 * ids in the path list. That step may need a PolicyCMServer, taken from setPolicyCMServer or
 * fetched lazily from the running application. The two flags default to true and are set only
 * through the init methods.
 */
package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class AbstractContentPathTranslator
    implements ContentPathTranslator
{
    private static final Logger logger =
        Logger.getLogger(AbstractContentPathTranslator.class.getName());

    public static final String RESOLVE_SYMBOLIC_IDS = "resolveSymbolicIds";
    public static final String STRIP_ID_VERSION = "stripIdVersion";

    /**
     * Zero-length array passed to toArray only as a type hint; toArray then allocates a correctly
     * sized ContentId array, so this shared instance is never filled.
     */
    private static final ContentId[] CID_ARRAY = new ContentId[0];

    /**
     * Null until setPolicyCMServer is called or getPolicyCMServer first succeeds; a failed lookup
     * leaves it null, so the next call tries again.
     */
    private PolicyCMServer _cmServer;

    private boolean _resolveSymbolicIds = true;

    private boolean _stripIdVersion = true;

    /**
     * init(ConfigRead) funnels both flags through here, so a subclass overriding this method
     * changes what configuration takes effect.
     */
    protected void init(boolean resolveSymbolicIds, boolean stripIdVersion)
    {
        _resolveSymbolicIds = resolveSymbolicIds;
        _stripIdVersion = stripIdVersion;
    }

    protected CMApplication getApplication()
    {
        return (CMApplication) ApplicationFactory.getApplication();
    }

    protected PolicyCMServer getPolicyCMServer()
    {
        if (_cmServer == null)
        {
            try {
                _cmServer = getApplication().getPolicyCMServer();
            } catch (IllegalStateException e) {
                String errorMessage = "No CM Server available. " +
                "You need to manually call setPolicyCMServer before " +
                "using the content path translator";
                logger.log(Level.WARNING, errorMessage, e);
                throw new IllegalStateException(errorMessage, e);
            }
        }

        return _cmServer;
    }

    /**
     * Puts an id into the form used by path list entries. With both flags true, a symbolic id is
     * first translated by the CM server, then getContentId() drops the version, giving the form
     * that indexOf and contains compare against.
     */
    protected ContentId validateContentId(ContentId contentId)
        throws CMException
    {
        if (_resolveSymbolicIds && contentId.isSymbolicId()) {
            PolicyCMServer cmServer = getPolicyCMServer();
            contentId = cmServer.translateSymbolicContentId(contentId);
        }

        return _stripIdVersion
          ? contentId.getContentId()
          : contentId;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathTranslator#init(com.dorvavia.pear.config.ConfigRead)
     */
    public void init(ConfigRead config)
    {
        // A key is read as a boolean only when it has a value; an absent key leaves the flag true,
        // matching the field defaults.
        boolean resolveSymbolicIds = config.getString(RESOLVE_SYMBOLIC_IDS, false) != null
        	? config.getBoolean(RESOLVE_SYMBOLIC_IDS)
        	: true;

        boolean stripIdVersion = config.getString(STRIP_ID_VERSION, false) != null
        	? config.getBoolean(STRIP_ID_VERSION)
        	: true;

        init(resolveSymbolicIds, stripIdVersion);
    }

    /**
     * Set the PolicyCMServer which should be used by this path translator.
     * If none is set, a PolicyCMServer will be obtained from the current
     * {@link ApplicationFactory#getApplication() Application}.
     */
    public final void setPolicyCMServer(PolicyCMServer cmServer)
    {
        _cmServer = cmServer;
    }

    /**
     * Return the content path for this content id.
     */
    public String createPath(ContentId contentId)
        throws CMException
    {
        return createPath(new ContentId[] { contentId });
    }

    public String createPath(List contentIds)
        throws CMException
    {
        ContentId[] array = (ContentId[])contentIds.toArray(new ContentId[] {});

        return createPath(array);
    }


    /**
     * Returns the content id for this path
     */
    public ContentId getContentId(String path)
        throws CMException
    {
        ContentId[] contentIds = getContentIds(path);

        // An empty path gives null rather than an exception; otherwise the first id on the path.
        return contentIds.length>0 ? contentIds[0] : null;
    }

    /**
     * Return the content ids for this path
     */
    public ContentId[] getContentIds(String path)
        throws CMException
    {
        return (ContentId[])getContentIdList(path).toArray(CID_ARRAY);
    }

    public String headPath(String path, ContentId contentId)
        throws CMException
    {
        ContentId[] head = head(path, contentId);

        return head != null ? createPath(head) : null;
    }

    public String tailPath(String path, ContentId contentId)
        throws CMException
    {
        ContentId[] tail = tail(path, contentId);

        return tail != null ? createPath(tail) : null;
    }

    public ContentId[] head(String path, ContentId contentId) throws CMException
    {
        List fullPath = getContentIdList(path);

        // With path ids [A, B, C], id B gives index 1 and the result [A]; id A gives an empty
        // array; an id not on the path gives null.
        int i = fullPath.indexOf(validateContentId(contentId));

        if(i < 0)
        {
            return null;
        }
        else
        {
            return (ContentId[])fullPath.subList(0, i).toArray(CID_ARRAY);
        }
    }

    public ContentId [] tail(String path, ContentId contentId) throws CMException
    {
        List fullPath = getContentIdList(path);

        // One past the match: [A, B, C] with B gives i = 2 and the result [C].
        int i = fullPath.indexOf(validateContentId(contentId)) + 1;

        int size = fullPath.size();

        // i is 0 when the id is missing and equals size when it is the last entry, so both give
        // null; unlike head, tail never returns an empty array.
        if(i == 0 || i == size)
        {
            return null;
        }
        else
        {
            return (ContentId [])fullPath.subList(i, size).toArray(CID_ARRAY);
        }
    }

    public boolean contains(String path, ContentId contentId) throws CMException
    {
        return getContentIdList(path).contains(validateContentId(contentId));
    }

    /**
     * Logs each configuration name with its value at CONFIG level, reading each as an optional
     * string.
     */
    protected void debugConfig(String key, ConfigRead config)
    {
        List names = config.getAllNames();

        Iterator i = names.iterator();

        while (i.hasNext())
        {
            String s = (String)i.next();

            logger.config(key + ": " + s + "=" + config.getString(s, false));
        }
    }
}
