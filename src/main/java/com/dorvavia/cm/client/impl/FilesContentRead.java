package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.FilesContentBase;
import com.dorvavia.ejb.cm.FilesContentMulti;
import com.dorvavia.ejb.cm.FilesContentSingle;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.cm.file.FilesBase;
import com.dorvavia.ejb.cm.file.FilesResource;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStreamImpl;
import com.dorvavia.ejb.rmi.RemoteOutputStreamWrap;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

/**
 * Content in a File or Resource. This is a Content implmentation that uses properties files
 * for its data file, so that it can be edited directly or served up from a server jar.
 * <p>
 * This implementation can be used in a client machine, reading files from the ordinary 
 * file system, or on a server, reading a properties file from ClassLoader.getResource().
 */
public class FilesContentRead
		implements ContentRead {
	/**
	 * This suffix is stripped when an id is derived from a file name. checkFile appends it when
	 * the name as given does not exist.
	 */
	public static final String SINGLEFILE_SUFFIX = ".properties";

	protected ContentId contentId;
	protected FilesContentBase fileStore;
	protected String name;

	/**
	 * Implement Files using an in-memory Properties object.
	 * 
	 * Normally, Files accesses data kept on a disk or in a JAR file. This is an
	 * implementation of Files that just uses an in-memory Properties object to
	 * satisfy calls. This can be useful a) for testing, where the GUI just
	 * modifies data in a Properties object, b) for editor tools, where data is
	 * fetched from a Properties object and then written somewhere else.
	 */
	public static class PropertiesFilesImpl 
			implements Files {
		/**
		 * This store holds exactly one file, named name. Directory, import and delete calls are
		 * no-ops, so those changes are lost; only exportFile of that exact name produces data.
		 */
		private Properties props;
		private String name;

		public PropertiesFilesImpl(Properties props, String name) {
			this.props = props;
			this.name = name;
		}

		public void load() {
			// props are already loaded for us
		}

		public void store() {
			// no need to store, we're all in-memory
		}

		public void close() {
			// no need to close, we're all in-memory
		}

		public ContentFileInfo getFileInfo(String path) {
			// The same info is returned for any path: root "/", zero sizes, and no directory flag.
			return new ContentFileInfo("/", name, null, false, 0, 0);
		}

		public ContentFileInfo[] listFiles(String relDir, boolean recursive) {
			return new ContentFileInfo[] { new ContentFileInfo("/", name, null,
					false, 0, 0) };
		}

		public void createDirectory(String relPath, boolean createParents) {
		}

		public void deleteDirectory(String relPath, boolean deleteChildren) {
		}

		public void importFile(String relPath, RemoteInputStream data) {
		}
		
		public void importFile(String relPath, byte[] data) {
		}

		public void exportFile(String relPath, RemoteOutputStream data) throws IOException {
			// we only have one file, act like the user wants it
			if (relPath.equals(name)) {
				// Any other relPath fails, even one that differs from name only in its suffix.
				props.store(new RemoteOutputStreamWrap(data),
						"PropertiesFilesImpl: " + name);
			} else {
				throw new IOException("No match: relPath=" + relPath + ", name="
						+ name);
			}
		}

		public byte[] exportFile(String relPath) throws IOException {
			// we only have one file, act like the user wants it
			if (relPath.equals(name)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				props.store(baos, "PropertiesFilesImpl: " + name);
				return baos.toByteArray();
			}
			else {
				throw new IOException("No match: relPath=" + relPath + ", name="
						+ name);
			}
		}

		public void deleteFile(String relPath) {
		}
	}

	/**
	 * Make this a content accessing only in-memory properties,
	 * and generate an ID based on the Properties given by the caller.
	 */
	public FilesContentRead(Properties inMemoryProps) throws CMException {
		// Properties hash by content, so two equal property sets get the same id. The id is fixed
		// at construction even if the properties change later.
		this(inMemoryProps, new FilesContentId("props_" + inMemoryProps.hashCode()));
	}
	
	/**
	 * Make this a Content accessing the Properties given by the
	 * caller.
	 */
	public FilesContentRead(Properties inMemoryProps, ContentId contentId) throws CMException {
		name = FilesContentProvider.getFileName(contentId);

		this.contentId = contentId;

		Files filesImpl = new PropertiesFilesImpl(inMemoryProps, name);
		// The file name handed to the store is the same name that PropertiesFilesImpl.exportFile
		// matches against.
		fileStore = new FilesContentSingle(filesImpl, name);
	}

	/**
	 * Make a FilesContentRead object based on the given File path, calling
	 * FilesContentProvider.getContentId() to get an ID based on the filename or
	 * directory name (The File must exist in the file system).
	 */
	public FilesContentRead(File contentFile) throws CMException, IOException {
		this(contentFile, null);
	}

	/**
	 * Make a FilesContentRead object based on the given File path used for
	 * access, and the given ID for identifying the content itself. The file
	 * must exist in the file system.
	 */
	public FilesContentRead(File contentFile, ContentId contentId) throws CMException,
			IOException {
		this(contentFile, contentId, null);
	}

	/**
	 * Make a FilesContentRead object based on the given File path used for
	 * access, and the given ID for identifying the content itself, with an
	 * optional ClassLoader for use when accessing resources. The file must exist in the file
	 * system, except when using a resource store.
	 */
	public FilesContentRead(File contentFile, ContentId contentId, ClassLoader resourceStore)
		throws CMException, IOException {

		// The id comes from the path as given, before checkFile, with any suffix removed. Both
		// "news" and "news.properties" yield id "news".
		if (contentId == null) {
			String fileName = contentFile.getName();
			if (fileName.endsWith(SINGLEFILE_SUFFIX)) {
				fileName = fileName.substring(0, fileName.length() 
						- SINGLEFILE_SUFFIX.length());
			}
			contentId = FilesContentProvider.getContentId(fileName);
		}
		name = FilesContentProvider.getFileName(contentId);
		
		this.contentId = contentId;
		
		// checkFile may return the ".properties" sibling. Everything below must use the returned
		// file, not the original.
		contentFile = checkFile(contentFile, resourceStore);

		// A directory is only used without a resource store. With a resource store the content is
		// always read as a single file.
		if (resourceStore == null && contentFile.isDirectory()) {
			fileStore = new FilesContentMulti(new FilesBase(contentFile,
					contentId));
		} else if (resourceStore != null || contentFile.isFile()) {
			File filesRoot = contentFile.getParentFile();

			// Resource lookup needs a parent path. On the file system, a bare name falls back to
			// the current directory.
			if (filesRoot == null) {
				if (resourceStore != null) {
					throw new ContentOperationFailedException(
							"Must give absolute path when using resource store for content");
				}
				
				filesRoot = new File (".");
			}
			
			Files filesImpl;
			
			if (resourceStore != null) {
				filesImpl = new FilesResource(filesRoot, contentId, resourceStore);
			} else {
				filesImpl = new FilesBase(filesRoot, contentId);
			}

			// The store is keyed by the actual file name, including the suffix when checkFile
			// added it.
			fileStore = new FilesContentSingle(filesImpl, contentFile.getName());
		} else {
			throw new ContentOperationFailedException(
						"Can't create FilesContentRead for: " + contentFile);
		}
	}

	/**
	 * Tries the path as given, then the same path with ".properties" appended unless it already
	 * ends with it. Readability is checked only on the file system.
	 */
	protected File checkFile(File contentFile, ClassLoader resourceStore) throws IOException {
		boolean fileExists = fileExists(contentFile, resourceStore);
		
		if (!fileExists) {
			String name = contentFile.getName();
			
			if (name != null && !name.endsWith(SINGLEFILE_SUFFIX)) {
				contentFile = 
					new File(contentFile.getParentFile(), 
							 contentFile.getName() + SINGLEFILE_SUFFIX);
	
				fileExists = fileExists(contentFile, resourceStore);
			}
		}
		
		if (fileExists && (resourceStore != null || contentFile.canRead())) {
			return contentFile;
		}
		
		// The message uses the canonical path for files and the raw path for resources.
		throw new IOException("Error accessing content in " +
						(resourceStore == null ? 
						 "file " + contentFile.getCanonicalPath() :
						 "resource " + contentFile.getPath()));
	}

	protected boolean fileExists(File contentFile, ClassLoader resourceStore) {
		if (resourceStore != null) {
			String path = contentFile.getPath();
			
			if (File.separatorChar != '/') {
				// ClassLoader resource names use '/', so platform separators are converted.
				path = path.replace(File.separatorChar, '/');
			}

			return resourceStore.getResourceAsStream(path) != null;
		} else {
			return contentFile.exists();
		}
	}

	public VersionedContentId getContentId() {
		// Ids without a version are wrapped with a fixed version of -8, which getVersionInfo then
		// reports.
		if (contentId instanceof VersionedContentId) {
			return (VersionedContentId) contentId;
		} else {
			return new VersionedContentId(contentId, -8);
		}
	}

	public WorkflowInfo getWorkflowInfo() {
		return null;
	}
	
	public long getContentCreationTime() {
		return 0;
	}

	public UserId getCreatedBy() {
		return null;
	}

	public LockInfo getLockInfo() {
		return null;
	}

	public TagInfo[] getAllTagInfos() {
		return new TagInfo[0];
	}

	
	/**
	 * Always true, because no permission checks are made here.
	 */
	public boolean checkPermission(String permissionName, 
								   boolean acceptSessionKey) 
	{
		// always allow all permissions in FilesContent since there's no
		// security in that case.
		return true;
	}
	

	public ContentId getSecurityParentId() {
		return null;
	}
	
	
	public AclId getAclId() {
		return null;
	}
	
	
	public String getName() {
		return name;
	}

	
	public String[] getComponentGroupNames() {
		// The return values are unused. Keep these calls ahead of getGroupNames, because the name
		// set is read only after them.
		fileStore.getGroup("meta");
		fileStore.getGroup("config");
		fileStore.getGroup("dorvavia.config");
		fileStore.getGroup("help");
		fileStore.getGroup("optional");

		Set groupNames = fileStore.getGroupNames();
		return (String[]) groupNames.toArray(new String[0]);
	}

	
	public String[] getComponentNames(String groupName) {
		Set componentNames = fileStore.getComponentNames(groupName);
		return (String[]) componentNames.toArray(new String[0]);
	}

	
	public String getComponent(String groupName, String name) {
		return fileStore.getValue(groupName, name);
	}

	
	public String[] getContentReferenceGroupNames() {
		// Same as getComponentGroupNames, for reference groups.
		fileStore.getRefGroup("meta");
		fileStore.getRefGroup("dorvavia.config");

		Set groupNames = fileStore.getRefGroupNames();
		return (String[]) groupNames.toArray(new String[0]);
	}

	
	public String[] getContentReferenceNames(String groupName) {
		Set referenceNames = fileStore.getContentRefNames(groupName);
		return (String[]) referenceNames.toArray(new String[0]);
	}
	
	
	public ContentId getContentReference(String groupName, String name) {
		return fileStore.getRef(groupName, name);
	}
	
	
	public ContentFileInfo getFileInfo(String path) throws IOException {
		return fileStore.getFileInfo(path);
	}
	
	
	public ContentFileInfo[] listFiles(String dir, boolean recursive) 
		throws IOException 
	{
		return fileStore.listFiles(dir, recursive);
	}
	
	
	public void exportFile(String path, 
		    			   OutputStream data) 
		throws IOException 
	{
		// The caller's stream is wrapped because fileStore writes to the remote stream type.
		fileStore.exportFile(path, new RemoteOutputStreamImpl(data, false));
	}
	
	
	public ContentId getInputTemplateId() {
		return null;
	}
	
	
	public ContentId getOutputTemplateId(String compoundName) {
		return null;
	}
	
	public com.dorvavia.cm.ExternalContentId getExternalId() {
		return null;
	}
	
	public ContentId getWorkflowId() {
		return null;
	}
	
	public WorkflowState getWorkflowState()
	{
		return null;
	}
	
	public WorkflowAction[] getWorkflowActions()
	{
		return new WorkflowAction[0];
	}
	
	public ContentId[] getReferringContentIds(int targetMask,
			String shortComponentName, String componentName) {
		throw new UnsupportedOperationException("Not implemented (yet)");
	}
	
	@Override
	public void clearCache()
	{
	}

    @Override
    public ContentList getContentList() throws CMException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ContentList getContentList(String listName) throws CMException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String[] getAvailableContentListNames() throws CMException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

	@Override
    public VersionInfo getVersionInfo()
    {
        int version = getContentId().getVersion();
        return new VersionInfoImpl(version, -1, -99, -1L, null, null);
    }

	@Override
	public int getLatestCommittedVersion()
	{
		return contentId.getVersion();
	}

    @Override
    public boolean isUnversionedContent()
    {
        return false;
    }

    @Override
    public String getMetaDataComponent(String groupName, String name) throws CMException {
        return null;
    }

    @Override
    public String[] getMetaDataComponentGroupNames() throws CMException {
        return new String[0];
    }

    @Override
    public String[] getMetaDataComponentNames(String groupName) throws CMException {
        return new String[0];
    }



}
