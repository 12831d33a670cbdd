/*
 * Wraps another Content so that every call is forwarded to it unchanged, except getName and
 * setName, which read and write an attribute of a separate model instead. The attribute is found
 * by a dotted path, which is "name" unless setNameField changes it. The name a caller sees
 * therefore depends on the model's state at call time, while components, references, files, locks
 * and commits all act on the wrapped content.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content delegate wrapper. Modifies the Node get / set name methods
 * to call a Model attribute instead.
 */
final class ModelContentWrapper implements Content {
    /**
     * Receives every call except getName and setName; component, file, lock and commit calls all
     * go here, so they never touch the model.
     */
    private final Content _content;

    /**
     * Holds the name attribute; typed as ModelWrite because setName writes into it as well as
     * reading.
     */
    private final ModelWrite _topModel;

    /**
     * Dotted path into the model; it is not final, so a later setNameField changes which attribute
     * the next getName or setName uses.
     */
    private String _nameFieldName = "name";

    /**
     * Stores both references as given without copying, so later changes to the model show through
     * getName at once.
     */
    ModelContentWrapper(Content content, ModelWrite topModel) {
        _content = content;
        _topModel = topModel;
    }

    /**
     * Get the Content name.
     */
    public String getName() throws CMException {
        // Reads the attribute at the current path from the model and casts it to String; a value
        // of any other type raises ClassCastException here, and the wrapped content's own name is
        // never consulted.
        return (String) ModelPathUtil.get(_topModel, _nameFieldName);
    }

    /**
     * Set a new Content name.
     */
    public void setName(String newName) throws CMException {
        // Writes the new name into the model at the current path; the wrapped content is not
        // called, so a later commit on the wrapper only saves the name if the model is stored some
        // other way.
        ModelPathUtil.set(_topModel, _nameFieldName, newName);
    }

    /* Delegate implementation */

    public VersionedContentId getContentId() {
        // Every method from here down forwards to the wrapped content with the same arguments and
        // returns its result or exceptions unchanged.
        return _content.getContentId();
    }

    public long getContentCreationTime() {
        return _content.getContentCreationTime();
    }

    public UserId getCreatedBy() {
        return _content.getCreatedBy();
    }

    public LockInfo getLockInfo() {
        return _content.getLockInfo();
    }

    public TagInfo[] getAllTagInfos() {
        return _content.getAllTagInfos();
    }

    public String[] getComponentGroupNames() throws CMException {
        return _content.getComponentGroupNames();
    }

    public String[] getComponentNames(String groupName) throws CMException {
        return _content.getComponentNames(groupName);
    }

    public String getComponent(String groupName, String name)
            throws CMException {
        return _content.getComponent(groupName, name);
    }

    public String[] getContentReferenceGroupNames() throws CMException {
        return _content.getContentReferenceGroupNames();
    }

    public String[] getContentReferenceNames(String groupName)
            throws CMException {
        return _content.getContentReferenceNames(groupName);
    }

    public ContentId getContentReference(String groupName, String name)
            throws CMException {
        return _content.getContentReference(groupName, name);
    }

    /**
     * File methods pass IOException through as well as CMException, so callers must handle both.
     */
    public ContentFileInfo getFileInfo(String path) throws CMException,
            IOException {
        return _content.getFileInfo(path);
    }

    public ContentFileInfo[] listFiles(String dir, boolean recursive)
            throws CMException, IOException {
        return _content.listFiles(dir, recursive);
    }

    /**
     * Writes the file's bytes into the caller's stream; the stream is neither opened nor closed
     * here.
     */
    public void exportFile(String path, OutputStream data) throws CMException,
            IOException {
        _content.exportFile(path, data);
    }

    public ContentId getInputTemplateId() throws CMException {
        return _content.getInputTemplateId();
    }

    public ContentId getOutputTemplateId(String mode) throws CMException {
        return _content.getOutputTemplateId(mode);
    }

    public ExternalContentId getExternalId() throws CMException {
        return _content.getExternalId();
    }

    public ContentId[] getReferringContentIds(int versionFlag,
            String groupName, String name) throws CMException {
        return _content.getReferringContentIds(versionFlag, groupName, name);
    }

    public void clearCache() throws CMException {
        _content.clearCache();
    }

    public ContentList getContentList() throws CMException {
        return _content.getContentList();
    }

    public ContentList getContentList(String contentListGroup)
            throws CMException {
        return _content.getContentList(contentListGroup);
    }

    public String[] getAvailableContentListNames() throws CMException {
        return _content.getAvailableContentListNames();
    }

    public VersionInfo getVersionInfo() {
        return _content.getVersionInfo();
    }

    public int getLatestCommittedVersion() {
        return _content.getLatestCommittedVersion();
    }

    public boolean isUnversionedContent() {
        return _content.isUnversionedContent();
    }

    public String getMetaDataComponent(String groupName, String name)
            throws CMException {
        return _content.getMetaDataComponent(groupName, name);
    }

    public String[] getMetaDataComponentGroupNames() throws CMException {
        return _content.getMetaDataComponentGroupNames();
    }

    public String[] getMetaDataComponentNames(String groupName)
            throws CMException {
        return _content.getMetaDataComponentNames(groupName);
    }

    public WorkflowInfo getWorkflowInfo() {
        return _content.getWorkflowInfo();
    }

    public boolean checkPermission(String permission, boolean majorOnly) {
        return _content.checkPermission(permission, majorOnly);
    }

    public ContentId getSecurityParentId() {
        return _content.getSecurityParentId();
    }

    public AclId getAclId() {
        return _content.getAclId();
    }

    public void setSecurityParentId(ContentId securityParentId)
            throws CMException {
        _content.setSecurityParentId(securityParentId);
    }

    public AclId createAcl() throws CMException {
        return _content.createAcl();
    }

    public void removeAcl() throws CMException {
        _content.removeAcl();
    }

    public void setMetaDataComponent(String groupName, String name,
            String value) throws CMException {
        _content.setMetaDataComponent(groupName, name, value);
    }

    /**
     * Returns the ids the wrapped content reports as removed; the model holding the name is not
     * affected.
     */
    public VersionedContentId[] remove() throws CMException {
        return _content.remove();
    }

    public void lock() throws CMException {
        _content.lock();
    }

    /**
     * The timeout overload is forwarded as is, so expiry rules are those of the wrapped content.
     */
    public void lock(long expireTimeoutMillis) throws CMException {
        _content.lock(expireTimeoutMillis);
    }

    public void lockMetaData() throws CMException {
        _content.lockMetaData();
    }

    public void lockMetaData(long expireTimeoutMillis) throws CMException {
        _content.lockMetaData(expireTimeoutMillis);
    }

    public void unlock() throws CMException {
        _content.unlock();
    }

    public void forcedUnlock() throws CMException {
        _content.forcedUnlock();
    }

    /**
     * Commits only the wrapped content; a name changed through setName lives in the model and is
     * not part of this commit.
     */
    public void commit() throws CMException {
        _content.commit();
    }

    /**
     * Components written here go to the wrapped content, so a component called "name" stays
     * separate from what getName returns.
     */
    public void setComponent(String groupName, String name, String value)
            throws CMException {
        _content.setComponent(groupName, name, value);
    }

    public void setComponents(ComponentDiff diff) throws CMException {
        _content.setComponents(diff);
    }

    public void setContentReference(String groupName, String name,
            ContentId ref) throws CMException {
        _content.setContentReference(groupName, name, ref);
    }

    public void setContentReferences(ContentReferenceDiff diff)
            throws CMException {
        _content.setContentReferences(diff);
    }

    public void createDirectory(String path, boolean createParents)
            throws CMException, IOException {
        _content.createDirectory(path, createParents);
    }

    public void deleteDirectory(String path, boolean deleteChildren)
            throws CMException, IOException {
        _content.deleteDirectory(path, deleteChildren);
    }

    public void importFile(String path, InputStream data) throws CMException,
            IOException {
        _content.importFile(path, data);
    }

    public void deleteFile(String path) throws CMException, IOException {
        _content.deleteFile(path);
    }

    public void setInputTemplateId(ContentId inputTemplateId)
            throws CMException {
        _content.setInputTemplateId(inputTemplateId);
    }

    public void setOutputTemplateId(String mode, ContentId outputTemplateId)
            throws CMException {
        _content.setOutputTemplateId(mode, outputTemplateId);
    }

    public void setExternalId(String externalId) throws CMException {
        _content.setExternalId(externalId);
    }

    public void flushCache() throws CMException {
        _content.flushCache();
    }

    /**
     * Sets the attribute name which will be used for Content.getName() and
     * Content.setName().
     *
     * Default value is 'name'.
     *
     * @param nameFieldName
     *            dotted path to a property that can be read and written to
     *            using {@link ModelPathUtil#get(com.dorvavia.model.ModelRead, String)}
     *            and {@link ModelPathUtil#set(com.dorvavia.model.ModelWrite, String, Object)}
     */
    public void setNameField(String nameFieldName) {
        // No check is made on the path; a path the model cannot resolve only shows up when getName
        // or setName is next called. For example, after setNameField("meta.title") both methods
        // use the model's meta.title.
        _nameFieldName = nameFieldName;
    }
}
