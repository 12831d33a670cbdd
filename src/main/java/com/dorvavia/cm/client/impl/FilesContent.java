/*
 * A writable content that extends the read-only file-backed content and sends each change straight
 * to the inherited fileStore. The two diff setters unpack each entry and pass it to the matching
 * single-value setter. No step stages or commits the changes, because commit throws. Locking,
 * removal, external ids and workflow calls also throw. Security, naming, template and metadata
 * setters accept their input and do nothing with it.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.ejb.rmi.RemoteInputStreamImpl;
import com.dorvavia.user.server.AclId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Content in a File or Resource. This is a Content implementation that uses properties files
 * for it's data file, so that it can be edited directly or served up from a server jar.
 * <p>
 * This implementation can be used in a client machine, reading files from the ordinary 
 * file system, or on a server, reading a properties file from ClassLoader.getResource().
 */
public class FilesContent 
	extends FilesContentRead
	implements Content 
{
	public VersionedContentId[] remove() {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public void lock() {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public void lock(long expireTimeoutMillis) {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public void lockMetaData() {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public void lockMetaData(long expireTimeoutMillis) {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public void unlock() {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}

	
	public void forcedUnlock() {
		// This delegates to unlock, so it throws the same UnsupportedOperationException rather
		// than forcing anything.
		unlock();
	}
	
	
	public void commit() {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	
	public FilesContent(File contentFile) 
		throws CMException, IOException 
	{
		// With no id given, the parent class derives one from the file name after dropping a
		// trailing ".properties", so "news.properties" becomes id "news". If neither the file nor
		// the file with that suffix added exists and can be read, an IOException is thrown.
		super(contentFile);
	}

	
	public FilesContent(File contentFile, ContentId contentId) 
		throws CMException, IOException 
	{
		super(contentFile, contentId);
	}

	
	public void setSecurityParentId(ContentId securityParentId) {
		// no security...
	}

	
	public void setName(String newName) {
		// can't change name in FilesContent (for now?)
	}

	
	/**
	 * Callers must handle a null result, because no ACL is ever created.
	 */
	public AclId createAcl() {
		// no ACLs
		return null;
	}

	
	public void removeAcl() {
		// no ACLs
	}

	
	public void setComponent(String groupName, String name, String value) {
		// The value is written to the store at once, with no lock and no commit.
		fileStore.setValue(groupName, name, value);
	}

	
	public void setComponents(ComponentDiff diff) {
		// Each entry must have a GroupNameKey key and a String value, or the casts below throw
		// ClassCastException. Each entry goes through setComponent, so overriding setComponent
		// also changes how diffs are applied.
		Iterator entries = diff.getEntries();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			GroupNameDataDiff.GroupNameKey key = 
				(GroupNameDataDiff.GroupNameKey)entry.getKey();
			String groupName = key.groupName;
			String name = key.name;
			String value = (String)entry.getValue();
			setComponent(groupName, name, value);
		}
	}

	
	public void setContentReference(String groupName, String name, 
									ContentId ref) 
	{
		fileStore.setRef(groupName, name, ref);
	}

	
	public void setContentReferences(ContentReferenceDiff diff) {
		Iterator entries = diff.getEntries();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			GroupNameDataDiff.GroupNameKey key = 
				(GroupNameDataDiff.GroupNameKey)entry.getKey();
			String groupName = key.groupName;
			String name = key.name;
			// Reference diffs carry ContentId values, so this cast differs from the String cast in
			// setComponents.
			ContentId value = (ContentId)entry.getValue();
			setContentReference(groupName, name, value);
		}
	}

	
	public void createDirectory(String path, boolean createParents) 
		throws IOException 
	{
		fileStore.createDirectory(path, createParents);
	}

	
	public void deleteDirectory(String path, boolean deleteChildren) 
		throws IOException 
	{
		fileStore.deleteDirectory(path, deleteChildren);
	}

	
	public void importFile(String path, InputStream data) 
		throws IOException 
	{
		// The caller's stream is wrapped so that the store's importFile, which takes a
		// RemoteInputStream, can read it.
		fileStore.importFile(path, new RemoteInputStreamImpl(data, false));
	}

	
	public void deleteFile(String path) throws IOException {
		fileStore.deleteFile(path);
	}

	
	public void setInputTemplateId(ContentId inputTemplateId) {
		// ignore...
	}

	
	public void setOutputTemplateId(String mode, ContentId outputTemplateId) {
		// ignore...
	}
	
	
	public VersionedContentId createDependentContent(int major)
		throws CMException
	{
		// This throws the checked CMException, unlike the other unsupported operations, which
		// throw the unchecked UnsupportedOperationException.
		throw new CMException("No dependents on FilesContent");
	}

	
	public void setExternalId(String externalId) {
		throw new UnsupportedOperationException();
	}
	
	public void setWorkflowId(ContentId workflowId) {
		throw new UnsupportedOperationException();
	}

	public void doWorkflowAction(String action) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Clear all properties of this content.
	 */
	public void clearAll() throws IOException {
		// The file name is the content id string plus ".properties", so id "news" deletes
		// "news.properties". The name comes from getContentIdString, not from the external id that
		// the provider uses to name files.
		deleteFile(contentId.getContentIdString() + SINGLEFILE_SUFFIX);
	}
	
	@Override
	public void flushCache()
	{
	}

    @Override
    public void setMetaDataComponent(String groupName, String name, String value) throws CMException
    {
        // not implemented
    }
}
