/*
 * Turns a content item into an Atom collection. The collection's href is the item's feed location
 * with the "/default" suffix, and its accepted type shows whether entries may be written. The
 * content list's read-only flag is checked first. Otherwise the WRITE permission is checked,
 * unless the ignore flag was set through its setter.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.webservice.ContentLocationResolver;

import javax.servlet.http.HttpServletRequest;

public class CollectionFromContentFactoryImpl
    implements CollectionFromContentFactory
{
    private static final String ATOM_MIME_TYPE = "application/atom+xml";
    private ContentLocationResolver _absoluteFeedLocationResolver;
    
    /**
     * Defaults to false, so the WRITE permission is checked unless setIgnorePermissions(true) is
     * called.
     */
    private boolean ignorePermissions;

    public CollectionFromContentFactoryImpl(
            ContentLocationResolver absoluteFeedLocationResolver)
    {
        _absoluteFeedLocationResolver = absoluteFeedLocationResolver;
    }

    @Override
    public Collection createCollection(ContentRead content,
                                       HttpServletRequest request)
        throws CMException
    {
        VersionedContentId contentId = content.getContentId();

        CollectionImpl collection = new CollectionImpl();

        collection.setTitle(content.getName());

        // The resolver gets the unversioned id taken from the versioned one, plus the "/default"
        // suffix.
        collection.setHref(_absoluteFeedLocationResolver.getLocationForContent(
                contentId.getContentId(), "/default", request));

        // A read-only list gets an empty accepted type without any permission check.
        if (content.getContentList().isReadOnly()) {
            collection.addAcceptedType("");
        }
        else if (!ignorePermissions) {
            boolean isWriteable =
                content.checkPermission(PermissionFactory.create("WRITE", contentId), false);

            if (!isWriteable) {
                collection.addAcceptedType("");
            } else {
                collection.addAcceptedType(ATOM_MIME_TYPE);
            }
        }

        return collection;
    }

    public void setIgnorePermissions(boolean ignorePermissions) {
        this.ignorePermissions = ignorePermissions;
    }
}
