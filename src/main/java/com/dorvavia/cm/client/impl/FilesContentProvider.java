package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.CreateException;
import com.dorvavia.pear.config.ConfigRead;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Provides FilesContent objects. This is a ContentProvider.
 * <p>
 * If given a directory root to use, it will use that root for locating instances
 * of FilesContent storage, either as directories or property files named by the Content.
 * <p>
 * If given a ClassLoader, it will instead look for resources in the location given
 * by Content.
 */
public class FilesContentProvider 
	implements ContentProvider
{
	protected static final String CLASS = 
		FilesContentProvider.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
	
	protected ClassLoader resourceStore;
	protected File filesRootDir;
	protected Map filesContent;
	
	protected int defaultMajor;
	

	/**
	 * filesRootDir stays null here, and defaultMajor -1 means getContent keeps ids as given. The
	 * public constructors set the root afterwards.
	 */
	protected FilesContentProvider(ClassLoader resourceStore) {
		//  getContent() tests for defaultMajor != -1 to decide whether to
		//  replace the content id with one using the default major.
		this.defaultMajor = -1;
		this.resourceStore = resourceStore;
		filesContent = new HashMap();
	}

	/**
	 * @param filesRootDir directory that contains files based content (directories AND properties files)
	 */
	public FilesContentProvider(File filesRootDir) {
		this(filesRootDir, null);
	}

	
	public FilesContentProvider(File filesRootDir, ClassLoader resourceStore) {
		this(resourceStore);
		this.filesRootDir = filesRootDir;
	}
	
	
	public FilesContentProvider(ContentRead config) {
		this(config, null);
	}
	
	
	/**
	 * The root directory is read from component filescontent:dirRoot. A CMException is rethrown as
	 * the unchecked CreateException.
	 */
	public FilesContentProvider(ContentRead config, ClassLoader resourceStore) {
		this(resourceStore);
		String group = "filescontent";
		String name = "dirRoot";
		try {
			filesRootDir = new File(config.getComponent(group, name));
		} catch (CMException ourError) {
			throw new CreateException("getComponent failed", ourError);
		}
	}
	
	
	public FilesContentProvider(ConfigRead config) {
		this(config.getFile("dirRoot"), null);
		// This is the only constructor that sets defaultMajor from configuration.
		defaultMajor = config.getInt("defaultMajor");
	}
	
	
	/**
	 * The cache is keyed by file name, not by the full id. Two ids that share an external id or id
	 * string get one instance, and the first caller's id is kept. Failed loads are not cached, so
	 * each call retries them.
	 */
	public ContentRead getContent(ContentId contentId) throws CMException {
		String externalId = getFileName(contentId);
		ContentRead content = (ContentRead)filesContent.get(externalId);
		if (null == content) {
			String refName = getFileName(contentId);
			File contentFile = new File(filesRootDir, refName);
			try {
				// Use the default major when the id has none
				if (contentId.getMajor() == -1 && defaultMajor != -1){
					contentId = new ExternalContentId(defaultMajor, externalId);
				}
				content = new FilesContentRead(contentFile, contentId, resourceStore);
			} catch (IOException ourError) {
				throw new ContentOperationFailedException(
									"Could not create FilesContentRead", 
									ourError);
			}
			filesContent.put(externalId, content);
		}
		return content;
	}

	
	/**
	 * A successful check also caches the content. Only ContentOperationFailedException maps to
	 * false; other CMExceptions propagate to the caller.
	 */
	public boolean contentExists(ContentId contentId) throws CMException {
		try {
			getContent(contentId);
			return true;
		} catch (ContentOperationFailedException ourError) {
			return false;
		}
	}

    public File getFilesRootDirectory() {
        return filesRootDir;
    }
	
	/**
	 * External ids map to their external id string and all other ids to their content id string.
	 * The result names both the cache key and the file.
	 */
	public static String getFileName(ContentId contentId) {
		if (contentId instanceof ExternalContentId) {
			return ((ExternalContentId)contentId).getExternalId();
		}
		return contentId.getContentIdString();
	}
	
	
	public static ContentId getContentId(String fileName) {
		return new FilesContentId(fileName);
	}

		
	private static void dumpContent(ContentRead content) throws Exception {	
		String[] groups = content.getComponentGroupNames();
		for (int i = 0; i < groups.length; ++i) {
			String[] names = content.getComponentNames(groups[i]);
			for (int j = 0; j < names.length; ++j) {
				System.out.println(groups[i] + ":" + names[j] 
						+ " = " + content.getComponent(groups[i], names[j]));
			}
		}
		System.out.println("References:");
		groups = content.getContentReferenceGroupNames();
		for (int i = 0; i < groups.length; ++i) {
			String[] names = 
				content.getContentReferenceNames(groups[i]);
			for (int j = 0; j < names.length; ++j) {
				System.out.println(groups[i] + ":" + names[j] 
						+ " = " + content.getContentReference(
													groups[i], names[j]));
			}
		}
	}
	
	
	/**
	 * Expects the root directory as the first argument and dumps "testapp" and "testapp/ojj" from
	 * it. Any failure, including a missing argument, is printed rather than thrown.
	 */
	public static void main(String[] argv) {
		try {
			String fileRoot = argv[0];
			ContentProvider cp = 
                new FilesContentProvider(new File(fileRoot));
			ContentRead content = 
				cp.getContent(new FilesContentId("testapp"));
			dumpContent(content);
			System.out.println("**** testapp/ojj");
			dumpContent(cp.getContent(new FilesContentId("testapp/ojj")));
		} catch (Exception ourError) {
			ourError.printStackTrace();
		}
	}
}
