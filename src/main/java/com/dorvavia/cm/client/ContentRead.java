package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.collections.ContentListProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.io.OutputStream;

/**
   This interface provides some basic client side access methods to
   contents - some metadata and all components.
   
   @see com.dorvavia.cm.client.ContentReadEx
   @see com.dorvavia.cm.client.Content
 */

@PublicApi
public interface ContentRead
    extends ContentListProvider, MultipleContentListAware, VersionReadAware, WorkflowReadAware, SecurityReadAware
{
    /**
       Get the id of a content. A versioned id consisting of type,
       module id and object id. Object id is a number or an external
       id.
     */

    public VersionedContentId getContentId();

    /**
       Gets the ContentCreateTime time for the content.

       @return a unix time in milliseconds
    */

    public long getContentCreationTime();

    /**
       Gets the user id of the user who created this content.
    */

    public UserId getCreatedBy();

    /**
       Get the lock info, which contains information on whether this
       content is locked or not. A utility method for
       ReadOnlyCMServer.getLockInfo(VersionedContentId).
    */

    public LockInfo getLockInfo();

    /**
       Get a content's tag info, which contains information on what tags have
       been placed on the content. A utility method for
       ReadOnlyCMServer.getAllTagInfos(VersionedContentId).
    */                
    public TagInfo[] getAllTagInfos();

    /**
       Get name of a content. A unique name within the parent. Must
       not start with '.'.
    */

    public String getName()
        throws CMException;

    /**
       Get an array of all component group names. Since not all groups
       may contain any components, the resulting array might contain
       less elements than the number of calls to getComponentGroup().
     */

    public String[] getComponentGroupNames()
        throws CMException;

    /**
       Get an array of the component names in a group.
     */

    public String[] getComponentNames(String groupName)
        throws CMException;

    /**
       Get a component referenced by a (group name, component name)
       tuple. A component can be empty or not exist - null is returned
       on such a case.
     */

    public String getComponent(String groupName, String componentName)
        throws CMException;

    /** Get an array of all content reference group names. Since not
        all groups may reference any content, the resulting array
        might contain less elements than the number of calls to
        getContentReferenceGroup().
     */

    public String[] getContentReferenceGroupNames()
        throws CMException;

    /**
       Get an array of the content reference names in a group. Similar
       to getComponentNames().
     */

    public String[] getContentReferenceNames(String groupName)
        throws CMException;

    /**
       Get a content id referenced by a (group name, reference name) tuple.
       An empty reference is returned as null.
       Currently a lock is required before this method is called.
     */

    public ContentId getContentReference(String groupName, String referenceName)
        throws CMException;

    /**
     * Retrieve information about a path in the content filesystem.
     */
    public ContentFileInfo getFileInfo(String file)
        throws CMException, IOException;

    /**
     * List all files in the content filesystem rooted by the path.
     */
    public ContentFileInfo[] listFiles(String path,
                                       boolean includeSubContentFiles)
        throws CMException, IOException;

    /**
     * Export a file from the content filesystem.
     */
    public void exportFile(String filePath, OutputStream outputStream)
        throws CMException, IOException;

    /**
     * Get the input template for this content. Implementers should return
     * the real input template if the normal ambient input template is not set.
     */
    public ContentId getInputTemplateId()
        throws CMException;

    /**
       Get an output template that will be applied by the query system.
       @param setName the name of the set of output templates.
       @return the contentID of the output template with the name specified.
     */
    public ContentId getOutputTemplateId(String setName)
            throws CMException;

    /**
     * Get the external id of this content.
     */
    public ExternalContentId getExternalId()
        throws CMException;

    /**
     * Get ids of contents referring to this one.
     *
     * @param majorType Type of major, e.g. ReadOnlyCMServer.LINKED_CONTENTS or ReadOnlyCMServer.SUB_CONTENTS.
     */
    public ContentId[] getReferringContentIds(int majorType, String componentGroupName, String componentName)
            throws CMException;

    /**
     * Clears the cached content.<br/>
     * <br/>
     * Since content is cached, a lock and then getContentId() might not give you the latest 
     * version of the content. Also, if you acquire a lock of a version of a 
     * content with version 2.1, the next lock might be for version 2.3 (if it
     * has been committed while you are holding the lock.) This is fine when you are reading
     * components from the content, but if you want to force the most recent version, 
     * in 2.3, use this method.
     */
    public void clearCache()
            throws CMException;

}
