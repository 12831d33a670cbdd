/*
 * Exports one content item as a Java properties file, and can also save the files it references
 * into a per-item directory. The public exportContent builds a directory name first, then calls
 * the protected exportContent to build the properties, and finally writes them to content.prp
 * under _storageDir. Property names use one id string per item, built by makePropName. Content
 * references are fetched again through _cs, so that each target can be written by its own name.
 * Every path that is written is first checked with checkInside, against _storageDir or against the
 * item directory.
 */
package com.dorvavia.service.cm.util;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Generic content exporter to properties file format,
 * optionally storing the files referenced by the content item.
 */

public class PropertiesExporter
{
	
	/**
	 * Used only to get the file service when files are stored.
	 */
	protected ContentRepository _cr;
	protected ContentService _cs;
	protected File _storageDir;
	
	/**
	 * View passed to getContent when resolving referenced content ids to property names.
	 */
	protected int _viewId = -1;
	
	
	

	/** Prefix added to external ids in property names */
	protected String _externalIdPrefix;
	
	/**
	 * 
	 * @param cr ContentRepository handle
	 * @param storageDir root export file path
	 * @param viewId version to export (if versioned)
	 * @param externalIdPrefix added to external ids before export
	 */
	public PropertiesExporter(ContentRepository cr, File storageDir, int viewId, String externalIdPrefix)
	{
		_cr = cr;
		_cs = cr.getContentService();
		_storageDir = storageDir;
		_viewId = viewId;
		_externalIdPrefix = externalIdPrefix;
	}
	
	/**
	 * Throws unless the canonical path of f lies under the canonical base plus a separator. For
	 * example, base /exp and f /exp/../etc resolve to /etc, which fails. A path equal to base
	 * itself also fails. A null base means the current working directory.
	 */
	private static void checkInside(File base, File f) throws IOException
	{
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!f.getCanonicalPath().startsWith(basePath))
			throw new IOException("Export path outside storage directory: " + f);
	}
	
	
	protected String makeDirName(ContentTransfer ct, 
			boolean useExternalIdAsName, boolean useCommitIdInName)
	{
		String externalId = null;
		
		ContentInfo ci = ct.getContentInfo();
		if (ci != null)
			externalId = ci.getExternalId();
		
		RealContentId rid = ct.getRealContentId();
		String idStr;
		
		if (useExternalIdAsName && externalId != null)
			idStr = externalId;
		else
		{
			// Example: major 7, minor 12 and commit id 3 give "7/12_3", which becomes two
			// directory levels under _storageDir.
			idStr = rid.getMajor() + "/" + rid.getMinor();
			if (useCommitIdInName)
				idStr += "_" + rid.getCommitId();
		}
		return idStr;
	}
	
	protected String makePropName(ContentId cid, boolean useExternalIdAsName, CMSubject caller)
		throws Exception
	{
		// Uses the view time -1 and a null transfer filter. It returns null if the content can't
		// be read or its status is not 20000, and the caller then leaves that reference out.
		ContentTransfer ct = _cs.getContent(cid, _viewId, -1L, null, caller);
		if (ct != null && ct.getStatusCode() == 20000)
		{
			return makePropName(ct, useExternalIdAsName);
		}
		return null;
	}
	
	protected String makePropName(ContentTransfer ct, boolean useExternalIdAsName)
	{
		String idStr;
		String externalId = null;
		
		ContentInfo ci = ct.getContentInfo();
		if (ci != null)
			externalId = ci.getExternalId();
		
		RealContentId rid = ct.getRealContentId();
		
		// Example: prefix "ex_" and external id "home" give "/EXTERNALID/ex_home". Without an
		// external id, major 7 and minor 12 give "/CONTENTID/ex_7/12". A null prefix adds nothing.
		if (useExternalIdAsName && externalId != null)
			idStr = "/EXTERNALID/" + (_externalIdPrefix != null ? _externalIdPrefix : "") + externalId;
		else
			idStr = "/CONTENTID/" + (_externalIdPrefix != null ? _externalIdPrefix : "") + rid.getMajor() + "/" + rid.getMinor();

		return idStr;
	}
	
	protected Properties exportContent(ContentTransfer ct, 
			String dirName,
			boolean useExternalIdAsName, 
			boolean storeFiles, 
			CMSubject caller)
		throws Exception
	{
		Properties p = new Properties();
		String idStr = makePropName(ct, useExternalIdAsName);
		
		ContentDataRead cdr = ct.getContentData();
		
		// Write components
		String groups[] = cdr.getComponentGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = cdr.getComponentNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				String value = cdr.getComponent(groups[i], names[j]);
				// Key form is /CONTENT + id string + /COMPONENT/group/name, for example
				// "/CONTENT/CONTENTID/7/12/COMPONENT/g/n".
				p.setProperty("/CONTENT" + idStr + "/COMPONENT/" + groups[i] + "/" + names[j], value);
			}
		}
		
		// Write content references
		groups = cdr.getContentReferenceGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = cdr.getContentReferenceNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				ContentId value = cdr.getContentReference(groups[i], names[j]);
				// Each reference costs one more content read, so that the value names the target
				// the same way keys name this item.
				String target = makePropName(value, useExternalIdAsName, caller);
				if (target != null)
					p.setProperty("/CONTENT" + idStr + "/CONTENTREFERENCE/" + groups[i] + "/" + names[j], target);
			}
		}
		
		// Write file references and optionally store the files
		groups = cdr.getFileGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = cdr.getFileNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				String value = cdr.getFile(groups[i], names[j]);
				// The suffix is the text after the last dot of the whole uri, for example "jpg"
				// for "a/b.jpg". With no dot, or a dot only at index 0, it falls back to "bin".
				int dotIndex = value.lastIndexOf(".");

				String suffix = "bin";
				if (dotIndex > 0)
					suffix = value.substring(dotIndex+1);
				
				// Local file name relative to the content export directory
				
				String localName = "files/" + groups[i] + "/" + names[j] + "." + suffix;
				String propValue = value;
				// When files are stored, the value points to the local copy as well, for example
				// "a/b.jpg?fsurl=files/g/n.jpg".
				if (storeFiles)
					propValue += "?fsurl=" + localName;
				p.setProperty("/CONTENT" + idStr + "/FILE/" + groups[i] + "/" + names[j], propValue);
				
				
				if (storeFiles)
				{
					InputStream is = null;
					FileOutputStream fos = null;
					BufferedInputStream bis = null;
					
					try
					{
						FileService fs = _cr.getFileService();
						is = fs.getFile(value, caller);
						if (is != null)
						{
							File contentDir = new File(_storageDir + "/" + dirName);
							File storeFile = new File(_storageDir + "/" + dirName + "/" + localName);
							// Both checks run before any directory is made. The first keeps the
							// item directory under _storageDir, and the second keeps the file
							// under the item directory.
							checkInside(_storageDir, contentDir);
							checkInside(contentDir, storeFile);
							File storeDir = storeFile.getParentFile();
							if (!storeDir.exists())
								storeDir.mkdirs();
							fos = new FileOutputStream(storeFile);
							bis = new BufferedInputStream(is);
							// Copies through a 1 MiB buffer until read returns a negative count.
							byte[] buf = new byte[1024 * 1024];
							while (true)
							{
								int n = bis.read(buf);
								if (n < 0)
									break;
								fos.write(buf, 0, n);
							}
						}
					}
					finally
					{
						if (fos != null)
							fos.close();
						if (bis != null)
							is.close();
					}
				}
			}
		}
		return p;
	}
	
	public String exportContent(ContentTransfer ct,
								boolean useExternalIdAsName,
								boolean useCommitIdInName,
								boolean storeFiles,
								CMSubject caller)
		throws Exception
	{
		
		// The same dirName goes to the inner export, so the saved files and content.prp land in
		// one directory.
		String dirName = makeDirName(ct, useExternalIdAsName, useCommitIdInName);
		
		Properties p = exportContent(ct, dirName, useExternalIdAsName, storeFiles, caller);

		String externalId = null;
		
		ContentInfo ci = ct.getContentInfo();
		if (ci != null)
			externalId = ci.getExternalId();
		
		RealContentId rid = ct.getRealContentId();
		if (dirName == null)
		{
			dirName = rid.getMajor() + "_" + rid.getMinor();
			if (useCommitIdInName)
				dirName += "_" + rid.getCommitId();
		}
		
		// The header is written as the comment line of the properties file, for example the real
		// id followed by the external id when there is one.
		String header = rid.toString() + (externalId != null ? " " + externalId : "") +
				" ISO-8859-1";
		
		File storeDir = new File(_storageDir, dirName);
		checkInside(_storageDir, storeDir);
	    storeDir.mkdirs();
		File storeFile = new File(storeDir, "content.prp");
		
		FileOutputStream fos = new FileOutputStream(storeFile);
		
		// Properties.store writes the text as ISO 8859-1, escaping other characters, which is why
		// the header names that charset.
		p.store(fos, header);
		
		fos.close();
		
		return storeFile.getAbsolutePath();
	}	
}
