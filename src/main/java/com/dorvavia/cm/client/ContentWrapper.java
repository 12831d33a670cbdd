/*
 * Forwards every Content operation, unchanged, to a wrapped Content object. It adds one capability
 * of its own: creating a default Policy instance from a class fixed at construction. Arguments,
 * return values and exceptions pass straight through, with no caching, copying or checking in
 * between. Subclasses such as DepartmentImpl can reach the protected _content field and override
 * single methods, while the rest keep forwarding.
 */
package com.dorvavia.cm.client;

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
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the default content client implementation to add
 * client associated metadata.
 */
public class ContentWrapper implements Content, WrappedClientContent {

	/**
	 * Every forwarding method here goes through this field, so a null value makes each of them
	 * throw NullPointerException.
	 */
	protected final Content _content;
	/**
	 * The class that createDefaultPolicyInstance instantiates. It is stored as a raw Class, and
	 * nothing checks here that it is a Policy type.
	 */
	private final Class<?> _policyClass;

	/**
	 * Neither argument is checked. A null content fails on first use of a forwarding method, while
	 * a null policyClass fails only in createDefaultPolicyInstance.
	 */
	public ContentWrapper(Content content, Class policyClass) {
		this._content = content;
        this._policyClass = policyClass;
	}

    /**
     * Uses Class.newInstance, so the class needs an accessible no-argument constructor. Any
     * Exception inside the try comes out as a CMRuntimeException, including a ClassCastException
     * when the class is not a Policy and a NullPointerException when it is null. Each call builds
     * a new instance.
     */
    public Policy createDefaultPolicyInstance() {
        try {
            return (Policy) _policyClass.newInstance();
        } catch (Exception e) {
            throw new CMRuntimeException(e);
        }
    }

    public boolean checkPermission(String permission, boolean checkSessionKey) {
		return _content.checkPermission(permission, checkSessionKey);
	}

	public void clearCache() throws CMException {
		_content.clearCache();
	}

	/**
	 * commit, clearCache and flushCache each forward once. The wrapper holds no content state of
	 * its own, so there is nothing local to write or drop.
	 */
	public void commit() throws CMException {
		_content.commit();
	}

	public AclId createAcl() throws CMException {
		return _content.createAcl();
	}

	public void createDirectory(String directoryPath, boolean recursive)
			throws CMException, IOException {
		_content.createDirectory(directoryPath, recursive);
	}

	public void deleteDirectory(String directoryPath, boolean recursive)
			throws CMException, IOException {
		_content.deleteDirectory(directoryPath, recursive);
	}

	public void deleteFile(String filePath) throws CMException, IOException {
		_content.deleteFile(filePath);
	}

	public void exportFile(String filePath, OutputStream os)
			throws CMException, IOException {
		// The stream belongs to the caller. It is handed on as is, and this wrapper neither opens,
		// flushes nor closes it.
		_content.exportFile(filePath, os);
	}

	public void flushCache() throws CMException {
		_content.flushCache();
	}

	public void forcedUnlock() throws CMException {
		_content.forcedUnlock();
	}

	public AclId getAclId() {
		return _content.getAclId();
	}

	public TagInfo[] getAllTagInfos() {
		return _content.getAllTagInfos();
	}

	public String[] getAvailableContentListNames() throws CMException {
		return _content.getAvailableContentListNames();
	}

	public String getComponent(String groupName, String componentName)
			throws CMException {
		return _content.getComponent(groupName, componentName);
	}

	public String[] getComponentGroupNames() throws CMException {
		return _content.getComponentGroupNames();
	}

	public String[] getComponentNames(String groupName) throws CMException {
		return _content.getComponentNames(groupName);
	}

	public long getContentCreationTime() {
		return _content.getContentCreationTime();
	}

	public VersionedContentId getContentId() {
		return _content.getContentId();
	}

	/**
	 * DepartmentImpl overrides this no-argument form to return its named list instead, so on a
	 * department this delegation is not reached.
	 */
	public ContentList getContentList() throws CMException {
		return _content.getContentList();
	}

	/**
	 * The two forms of getContentList forward separately, so overriding one leaves the other
	 * unchanged.
	 */
	public ContentList getContentList(String contentListName)
			throws CMException {
		return _content.getContentList(contentListName);
	}

	public ContentId getContentReference(String groupName, String contentReferenceName)
			throws CMException {
		return _content.getContentReference(groupName, contentReferenceName);
	}

	public String[] getContentReferenceGroupNames() throws CMException {
		return _content.getContentReferenceGroupNames();
	}

	public String[] getContentReferenceNames(String groupName)
			throws CMException {
		return _content.getContentReferenceNames(groupName);
	}

	public UserId getCreatedBy() {
		return _content.getCreatedBy();
	}

	public ExternalContentId getExternalId() throws CMException {
		return _content.getExternalId();
	}

	public ContentFileInfo getFileInfo(String path) throws CMException,
			IOException {
		return _content.getFileInfo(path);
	}

	public ContentId getInputTemplateId() throws CMException {
		return _content.getInputTemplateId();
	}

	public int getLatestCommittedVersion() {
		return _content.getLatestCommittedVersion();
	}

	public LockInfo getLockInfo() {
		return _content.getLockInfo();
	}

	public String getMetaDataComponent(String groupName, String name)
			throws CMException {
		return _content.getMetaDataComponent(groupName, name);
	}

	public String[] getMetaDataComponentGroupNames() throws CMException {
		return _content.getMetaDataComponentGroupNames();
	}

	public String[] getMetaDataComponentNames(String groupName) throws CMException {
		return _content.getMetaDataComponentNames(groupName);
	}

	public String getName() throws CMException {
		return _content.getName();
	}

	public ContentId getOutputTemplateId(String mode) throws CMException {
		return _content.getOutputTemplateId(mode);
	}

	public ContentId[] getReferringContentIds(int versionFlag, String groupName, String name)
			throws CMException {
		return _content.getReferringContentIds(versionFlag, groupName, name);
	}

	public ContentId getSecurityParentId() {
		return _content.getSecurityParentId();
	}

	public VersionInfo getVersionInfo() {
		return _content.getVersionInfo();
	}

	public WorkflowInfo getWorkflowInfo() {
		return _content.getWorkflowInfo();
	}

	public void importFile(String filePath, InputStream data)
			throws CMException, IOException {
		// As with exportFile, the input stream passes through untouched, and closing it stays with
		// the caller.
		_content.importFile(filePath, data);
	}

	public boolean isUnversionedContent() {
		return _content.isUnversionedContent();
	}

	public ContentFileInfo[] listFiles(String path, boolean recurse)
			throws CMException, IOException {
		return _content.listFiles(path, recurse);
	}

	public void lock() throws CMException {
		_content.lock();
	}

	/**
	 * The timeout is forwarded without any range check here. The no-argument lock() forwards with
	 * no timeout at all.
	 */
	public void lock(long expireTimeoutMillis) throws CMException {
		_content.lock(expireTimeoutMillis);
	}

	public void lockMetaData() throws CMException {
		_content.lockMetaData();
	}

	/**
	 * Forwarded the same way as lock(long). The metadata lock and the content lock are separate
	 * calls on the wrapped content.
	 */
	public void lockMetaData(long expireTimeoutMillis) throws CMException {
		_content.lockMetaData(expireTimeoutMillis);
	}

	/**
	 * The returned array is the wrapped content's own result, returned without copying.
	 */
	public VersionedContentId[] remove() throws CMException {
		return _content.remove();
	}

	public void removeAcl() throws CMException {
		_content.removeAcl();
	}

	public void setComponent(String groupName, String componentName,
			String data) throws CMException {
		_content.setComponent(groupName, componentName, data);
	}

	/**
	 * Takes a whole ComponentDiff in one call, unlike setComponent, which forwards a single group,
	 * name and value. Neither call is combined with or split into the other here.
	 */
	public void setComponents(ComponentDiff diff) throws CMException {
		_content.setComponents(diff);
	}

	public void setContentReference(String groupName, String contentReferenceName,
			ContentId contentId) throws CMException {
		_content.setContentReference(groupName, contentReferenceName, contentId);
	}

	public void setContentReferences(ContentReferenceDiff diff) throws CMException {
		_content.setContentReferences(diff);
	}

	public void setExternalId(String externalId) throws CMException {
		_content.setExternalId(externalId);
	}

	public void setInputTemplateId(ContentId inputTemplateToUse)
			throws CMException {
		_content.setInputTemplateId(inputTemplateToUse);
	}

	public void setMetaDataComponent(String groupName, String componentName,
			String part) throws CMException {
		_content.setMetaDataComponent(groupName, componentName, part);
	}

	public void setName(String name) throws CMException {
		_content.setName(name);
	}

	public void setOutputTemplateId(String mode, ContentId outputTemplateToUse)
			throws CMException {
		_content.setOutputTemplateId(mode, outputTemplateToUse);
	}

	public void setSecurityParentId(ContentId contentId) throws CMException {
		_content.setSecurityParentId(contentId);
	}

	/**
	 * unlock and forcedUnlock each forward once; this wrapper keeps no lock state to update.
	 */
	public void unlock() throws CMException {
		_content.unlock();
	}
}
