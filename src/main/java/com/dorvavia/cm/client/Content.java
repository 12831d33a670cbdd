package com.dorvavia.cm.client;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;

/**
   The Content interface represents a client side content.

   @see com.dorvavia.cm.client.ContentRead
   @see com.dorvavia.cm.client.CMServer
 */
@PublicApi
public interface Content
    extends ContentRead, SecurityAware, VersionAware
{
    /**
       Try to remove the content from the system.

       @exceptions
       On one of the following cases the removal will fail and an
       exception will be thrown:
       <ul>
       <li>The content is not locked by the caller of the content.
       <li>The content is not aborted by the caller.
       </ul>
    */

    public VersionedContentId[] remove()
        throws CMException;

    /**
       Try to lock the content using the default timeout.

       @exceptions
       On one of the following cases the lock will fail and an
       exception will be thrown:
       <ul> 
       <li>There already is a lock on the content by someone else and
       it has not timed out.
       <li>There is a lock on the content but it has not timed out.
       </ul>
    */

    public void lock() throws CMException;

    /**
       Try to lock the content.

       @param timeout               how long the client want's to hold
                                    the lock.

       @exceptions
       On one of the following cases the lock will fail and an
       exception will be thrown:
       <ul> 
       <li>There already is a lock on the content by someone else and
       it has not timed out.
       <li>There is a lock on the content but it has not timed out.
       </ul>
    */

    public void lock(long timeout) throws CMException;

    /**
       Try to lock the content for a metadata-only operation, using the
       default timeout. <b>Note</b> - modifying structural components
       such as name, parent, input template and components with a
       metadata lock held is an error.

       @exceptions
       On one of the following cases the lock will fail and an
       exception will be thrown:
       <ul> 
       <li>There already is an exclusive lock on the content by
       someone else and it has not timed out.
       <li>There is a lock on the content but it has not timed out.
       </ul>
    */
    public void lockMetaData() throws CMException;

    /**
       Try to lock the content for a metadata-only operation.
       <b>Note</b> - modifying structural components such as name,
       parent, input template and components with a metadata lock held
       is an error.

       @param timeout               how long the client want's to hold
       the lock.

       @exceptions On one of the following cases the lock will fail
       and an exception will be thrown:
       <ul> 
       <li>There already is an exclusive lock on the content by
       someone else and it has not timed out.
       <li>There is a lock on the content but it has not timed out.
       </ul>
    */
    public void lockMetaData(long timeout) throws CMException;

    /**
       Unlock the content.
    */

    public void unlock()
        throws CMException;

    /**
     * Forced unlock on the content.
     */
    public void forcedUnlock()
        throws CMException;

    /**
       Try to commit the content to the Content Manager. Possible errors
       are:
       <ul> 
       <li>The caller does not have exclusive permission for the content.
       </ul>
    */

    public void commit()
        throws CMException;

    /**
       Set the name if this content. It will be unique within its parent
       content. The only constraint of this name is that it may not start with
       '.'.
    */

    public void setName(String name)
        throws CMException;

    /**
       Set a component. Just automatically creates a component group
       with the given name if it does not already exist.
    */

    public void setComponent(String groupName, String componentName,
                             String value)
        throws CMException;

    /**
       Set multiple components of multiple groups. Just automatically creates any
       component group with a given name if it does not already exist.
    */
    public void setComponents(ComponentDiff components)
        throws CMException;

    /**
       Sets a content reference. It is complete akin to setComponent.

       @see Content#setComponent
    */

    public void setContentReference(String groupName, String referenceName,
                                    ContentId value)
        throws CMException;

    /**
       Sets several content references. It is complete akin to setComponents.

       @see Content#setComponents
    */

    public void setContentReferences(ContentReferenceDiff diff)
        throws CMException;

    /**
     * Create a directory in the filesystem that represents the content.
     */
    public void createDirectory(String directoryPath,
                                boolean createIntermediateDirectories)
        throws CMException, IOException;

    /**
     * Delete a directory in the content filesystem.
     */
    public void deleteDirectory(String directoryPath,
                                boolean recursive)
        throws CMException, IOException;

    /**
     * Import a file into the content filesystem.
     */
    public void importFile(String destination, InputStream stream)
        throws CMException, IOException;

    /**
     * Delete a file (if it exists) in the content filesystem.
     */
    public void deleteFile(String file)
        throws CMException, IOException;

    /**
     * Set the input template for this content. Not for use in normal
     * cases where input template headings are used.
     */
    public void setInputTemplateId(ContentId inputTemplateId)
        throws CMException;

    /**
     * Set the output template for the given output template set name.
     */
    public void setOutputTemplateId(String outputTemplateSetName, ContentId contentId)
        throws CMException;

    /**
     * Set the external id of this content.
     */
    public void setExternalId(String externalId)
        throws CMException;

    /**
     * Clear the cached content.<br/>
     * <br/>
     * Since content is cached, a lock and then getContentId() might not give you the latest 
     * version of the content. Also, if you acquire a lock of a version of a 
     * content with version 2.1, the next lock might be for version 2.3 (if it
     * has been committed while you are holding the lock.) This is fine when you are reading
     * components from the content, but if you want to force the most recent version, 
     * in 2.3, use this method. The same applies if you have released the lock and reacquire it, 
     * you should use this method if you are not sure if you have the most recent version.
     */
    public void flushCache()
        throws CMException;
}
