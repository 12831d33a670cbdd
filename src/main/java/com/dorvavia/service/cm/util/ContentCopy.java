package com.dorvavia.service.cm.util;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic content transfer from one content repository to another.
 */
public class ContentCopy
{
    private static final Logger LOG = LogUtil.getLog();
	
    
    /**
     * Main entry point for copying content between content repositories
     * 
     * @param from  content repository to copy from
     * @param to    content repository to copy to
     * @param ids   list of content ids to be copied
     * @param view  content view used for ids that are not real content ids
     * @param viewTime content view time used for ids that are not real content ids
     * @param keepReferences will try to relocate any references found
     * @param caller identity who does the manipulation
     * 
     * @return array of ids of created content
     */
    public static RealContentId[] copy(ContentRepository from, ContentRepository to,
    								   ContentId[] ids, 
    								   int view, long viewTime,
    								   boolean keepReferences,
    								   CMSubject caller)
    {
		// Both branches end in copySingle; the batch service only decides the route taken.
		BatchService fromBatchService = from.getBatchService();
		if (fromBatchService != null)
				return copyBatch(from, to, ids, view, viewTime, keepReferences, caller);
		else
				return copySingle(from, to, ids, view, viewTime, keepReferences, caller);
	}
    
    public static RealContentId[] copyBatch(ContentRepository from, ContentRepository to, 
    		ContentId[] ids, 
			int view, long viewTime,
			boolean keepReferences,
			CMSubject caller) {
		
		// Batch loading is not implemented; content is copied one by one
		return copySingle(from, to, ids, view, viewTime, keepReferences, caller);
	}

	public static RealContentId[] copySingle(ContentRepository from, ContentRepository to, 
    		ContentId[] ids, 
			int view, long viewTime,
			boolean keepReferences,
			CMSubject caller) {
		
		Vector result = new Vector();
		// Keys are the ids exactly as passed in, real or not, so a reference is remapped only when
		// it equals one of those ids. A duplicate id is copied twice, and the later copy replaces
		// the earlier mapping.
		HashMap oldToNew = new HashMap();
		ContentService fromCS = from.getContentService();
		ContentService toCS = to.getContentService();
		IdFactory toIdFactory = to.getIdFactory();
		
		ContentTransferFilter fromTransferFilter = 
			 fromCS.createContentTransferFilter(true, false, true);
	    
	    ContentTransferFilter toTransferFilter = 
		toCS.createContentTransferFilter(true, false, true);
	    
		// An id adds nothing to result if it fails to load, returns a status other than 20000, or
		// fails to commit. The returned array can therefore be shorter than ids, and its positions
		// need not match.
		for (int i = 0; i < ids.length; i++) 
		{
			try 
			{
				ContentTransfer ct;
				if (ids[i] instanceof RealContentId)
					ct = fromCS.getContent((RealContentId)ids[i], fromTransferFilter, caller);
				else
					ct = fromCS.getContent(ids[i], view, viewTime, fromTransferFilter, caller);
				
				if (ct.getStatusCode() == 20000)
				{
					ContentInfo ci = ct.getContentInfo();
					// The copy takes the source major and the versioning flag of the source
					// content.
					ContentTransferCommand ctc = 
						toCS.createNewContent(ct.getRealContentId().getMajor(), 
											  ci.isVersionedContent(), 
											  0, 
							                  caller);
					
					// Copying into a fresh StdContentData lets file uris and references be
					// rewritten without touching the data held by the source transfer.
					StdContentData contentData = new StdContentData();
					copyContentData(ct.getContentData(), contentData);
					// File copying must come before setContentData so that the committed data
					// already holds the file uris returned by the target file service.
					copyFiles(from, to, contentData, caller);
					
					ctc.setContentData(contentData);
					// These ids are copied unchanged here. If they name copied content, the second
					// pass relocates them.
					ctc.setExternalId(ci.getExternalId());
					ctc.setSecurityId(ci.getSecurityId());
					ctc.setAclId(ci.getAclId());
					
					ContentTransfer ctTo = toCS.commit(ctc, toTransferFilter, caller);
					if (ctTo.getStatusCode() == 20000)
					{
						result.add(ctTo.getRealContentId());
						oldToNew.put(ids[i], ctTo.getRealContentId());
					}
				}
			} 
			catch (Exception e) 
			{
				LOG.log(Level.WARNING, "Copy of " + ids[i] + " failed", e);
			}
		}
		
		// A second pass is needed because a copy may reference content that comes later in ids.
		// Only after every id has been committed is oldToNew complete enough to rewrite references
		// in all copies.
		if (keepReferences)
		{
			// All old (transfer origin) and new (transferred copies) ids are mapped,
			// so update any references in the copies that point to copied content.
			for (int i = 0; i < result.size(); i++) 
			{
				// Only successfully copied items are revisited, by their new ids in the target.
				RealContentId rid = (RealContentId)result.elementAt(i);
				try 
				{
					ContentTransfer ct = toCS.getContent(rid, toTransferFilter, caller);
					if (ct.getStatusCode() == 20000)
					{
						ContentInfo ci = ct.getContentInfo();
						
						// Update the copied content in place
						ContentTransferCommand ctc = 
							toCS.createContentTransferUpdateCommand(rid, ct.getContentData(), true, caller);
						
						StdContentData contentData = new StdContentData();
						copyContentData(ct.getContentData(), contentData);
						mapReferences(contentData, oldToNew, toIdFactory);
						ctc.setContentData(contentData);
						
						// Relocate SecurityId if mapped
						ContentId securityId = ci.getSecurityId();
						// Security and ACL ids are replaced only when they were among the copied
						// ids. Otherwise the copy keeps the source value.
						if (oldToNew.get(securityId) != null)
							ctc.setSecurityId((ContentId) oldToNew.get(securityId));
						
						// Relocate AclId if mapped
						ContentId aclId = ci.getAclId();

						if (oldToNew.get(aclId) != null)
							ctc.setAclId((ContentId) oldToNew.get(aclId));
							
						ContentTransfer ctTo = toCS.commit(ctc, toTransferFilter, caller);

						// The status code is not reported back
						if (ctTo.getStatusCode() == 20000)
						{
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return (RealContentId[])result.toArray(new RealContentId[0]);
	}

	/**
     * Copy content data. Note that no file repository is accessed here.
     * 
	 * @param from	source content
	 * @param to	target content
	 * 
	 */
	public static void copyContentData(ContentDataRead from, ContentData to)
	{
		// Copy all components, content references and file uris
		String groups[] = from.getComponentGroupNames();
		// Components, references and file uris are copied verbatim. References still name source
		// content, and file uris still name source files, until mapReferences and copyFiles run.
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = from.getComponentNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				String value = from.getComponent(groups[i], names[j]);
				to.setComponent(groups[i], names[j], value);
			}
		}
		groups = from.getContentReferenceGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = from.getContentReferenceNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				ContentId cid = from.getContentReference(groups[i], names[j]);
				to.setContentReference(groups[i], names[j], cid);
			}
		}
		groups = from.getFileGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = from.getFileNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				String f = from.getFile(groups[i], names[j]);
				to.setFile(groups[i], names[j], f);
			}
		}
	}
    
	
	/**
	 * Copy files in content data from old to new file uris.
	 * Does nothing if either repository has no file service.
	 * 
	 * @param from	connected source repository
	 * @param to	connected target repository
	 * @param data	content data whose file uris are copied and updated
	 * @param caller	identity who does the manipulation
	 * 
	 * @throws CMSServerException
	 * @throws CMSSecurityException
	 * @throws CMSConflictException
	 * @throws IOException
	 */
	public static void copyFiles(ContentRepository from, ContentRepository to,
			ContentData data,
			CMSubject caller)
			throws CMSServerException,
			CMSSecurityException, CMSConflictException, IOException 
	{
		FileService fromFS = from.getFileService();
		FileService toFS = to.getFileService();
		// If either side has no file service, file uris are left pointing into the source
		// repository.
		if (fromFS == null || toFS == null)
			return;
		
		String groups[] = data.getFileGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = data.getFileNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				String f = data.getFile(groups[i], names[j]);
				FileInfo fi = copyFile(fromFS, toFS, f, caller);
				// set the file uri only if really needed
				if (!fi.getURI().equals(f))
					data.setFile(groups[i], names[j], fi.getURI());
			}
		}
	}

	
	public static FileInfo copyFile(FileService fromFS, FileService toFS, String uri, CMSubject caller) 
		throws CMSServerException, CMSSecurityException, CMSConflictException,
                   IOException
	{
		InputStream is = fromFS.getFile(uri, caller);
		
		FileInfo fileInfo = fromFS.getFileInfo(uri, caller);
		// Without file info, the upload gets a null mime type.
		String mimeType = fileInfo != null ? fileInfo.getMimeType() : null;
		
		URI uriProper;
		
		try {
			uriProper = new URI(uri);
		} catch (URISyntaxException e) {
			throw new CMSServerException(50000, "invalid uri", e);
		}
		
		FileInfo fi = toFS.uploadFile(uriProper.getScheme(), uriProper.getHost(), uriProper.getPath(), is, mimeType, caller);
		return fi;
	}

	
	
	
	/**
	 * Map referenced content id in a ContentData object to a new 
	 * value depending on HashMap existence of possible mappings. 
	 * If mapping exists, referenced content will be mapped to a new one, 
	 * if mapping does not exist referenced content remains same.
	 * 
	 * @param data content data whose references are mapped
	 * @param oldToNew mapping from old content ids to new real content ids
	 * @param idFactory used to create non-real ids for mapped references
	 */
	public static void mapReferences(ContentData data, HashMap oldToNew, IdFactory idFactory)
	{
		String groups[] = data.getContentReferenceGroupNames();
		for (int i = 0; i < groups.length; i++) 
		{
			String names[] = data.getContentReferenceNames(groups[i]);
			for (int j = 0; j < names.length; j++) 
			{
				ContentId cid = data.getContentReference(groups[i], names[j]);
				// The new value is always a real id. For a non-real reference, idFactory derives a
				// non-real id from it so the reference keeps its class.
				if (oldToNew.get(cid) != null)
				{
					// preserve original reference class
					if (cid instanceof RealContentId)
						data.setContentReference(groups[i], names[j], (ContentId)oldToNew.get(cid));
					else
						data.setContentReference(groups[i], names[j], idFactory.getContentId((ContentId)oldToNew.get(cid)));
				}
			}
		}
	}
	
	
    /**
     * copyFromFileList passes this value straight to copy, which calls getBatchService on it, so
     * an override must return a repository.
     */
    protected ContentRepository getFromRepository()
    {
    	return null;
    }

    /**
     * copyFromFileList passes this value straight to copy as the target repository.
     */
    protected ContentRepository getToRepository()
    {    
    	return null;
    }

    
    /**
     * Copy all contents specified in the provided list.
     * Either file or stdin is assumed to be a list of contentid's.
     * 
     * @param argv program arguments
     */
    public void copyFromFileList(String[] argv) throws Exception
    {
		// Fixed at 10, so the banner and any parse failure count are always printed.
		int verbose = 10;
		
    	if (verbose >= 10)
            System.out.println("ContentCopy realContentIdListFile");
        
        InputStream is;
        // The first argument, if any, names a file of ids. Otherwise ids are read from standard
        // input.
        if (argv.length > 0)
        {
        	is = new FileInputStream(argv[0]);
        }
        else
        {
            is = System.in;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        Vector rids = new Vector();
        String line;
        IdFactory idf = new StdIdFactory();
        
        int fails = 0;
		
        // Each line holds one id. A line that throws is counted as a failure, while a line that
        // parses to null is dropped without being counted.
        while ((line = br.readLine()) != null)
        {
            try
            {
                ContentId cid = idf.createContentId(line);
                if (cid != null)
                {
                    rids.add(cid);
                }
            }
            catch (Exception e)
            {
                fails++;
            }
        }
        br.close();
        
        if (fails > 0 && verbose > 0)
        {
        	System.err.println(fails + " contentId parse failures, " + rids.size() + " ok");
        }
        
        // These view settings apply only to ids that are not real content ids.
        int view = -1;
        long viewTime = Long.MAX_VALUE;
        
        ContentRepository from = getFromRepository();
        ContentRepository to = getToRepository();

        ContentId[] ids = (ContentId[])rids.toArray(new ContentId[0]);
        
        boolean keepReferences = true;
        // A null caller is passed to every service call of the copy.
        CMSubject caller = null;
        
        // The ids of the created content are not used further.
        copy(from, to, ids, view, viewTime, keepReferences, caller);
    }
    
    
    public static void main(String[] argv)
    {
		try
		{
			ContentCopy cc = new ContentCopy();
			cc.copyFromFileList(argv);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
}
