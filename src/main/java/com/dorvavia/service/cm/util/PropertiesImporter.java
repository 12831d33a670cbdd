/*
 * Imports content into a content repository from flat property keys of the form
 * /CONTENT/EXTERNALID/<id>/<COMPONENT|CONTENTREFERENCE|FILE>/<group>/<name>. importContent groups
 * a key table by content id with propsPerContent and passes each group to importOneContent.
 * importOneContent parses keys with getIdPart and getDataPart and builds content data on top of an
 * update-or-create command. It resolves references and uploads changed files, then commits unless
 * equals finds the result matches the stored content. convertToPropertiesContent turns one
 * delimited text line into such keys, so its output can feed importContent.
 */
package com.dorvavia.service.cm.util;

import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PropertiesImporter
{
	/**
	 * Source of the file service used for FILE keys; the content service in _cs is fetched from it
	 * once in the constructor and reused for every lookup and commit.
	 */
	protected ContentRepository _cr;
	protected ContentService _cs;

	/**
	 * When true, a reference to an external id with no stored content makes the importer commit
	 * content under that id and point the reference at it.
	 */
	protected boolean _createReferredContent;
	protected boolean _keepUnresolvedReferences;
	/**
	 * View used when getContent looks up existing content and added to every command built by
	 * update; the constructor always overwrites the -1 default.
	 */
	protected int _viewId = -1;
    
    public PropertiesImporter( ContentRepository cr, boolean createReferredContent, boolean keepUnresolvedReferences, int viewId)
    {
        _cr = cr;
        _cs = cr.getContentService();
        _createReferredContent = createReferredContent;
        _keepUnresolvedReferences = keepUnresolvedReferences;
        _viewId = viewId;
    }

    /**
     * Returns one result per content group in the iteration order of the HashMap values from
     * propsPerContent, so the order is not tied to the order of keys in props. An exception from
     * any group stops the loop, and the results of earlier groups are not returned.
     */
    public ContentTransfer[] importContent( Hashtable props, URL propDir, int majorForCreate, CMSubject caller) throws Exception
    {
    	HashMap[] propsPerContent = propsPerContent( props);
    	Vector results = new Vector();
    	for( int i=0; i<propsPerContent.length; i++)
        {
    		ContentTransfer ct = importOneContent( propsPerContent[i], propDir, majorForCreate, caller);
    		results.add( ct);
		}
    	return (ContentTransfer[])results.toArray( new ContentTransfer[0]);
    }
    
    /**
     * @return for an external id: {"EXTERNALID", externalid, rest-of-import-path},
     *         for a content id: {"CONTENTID", first part, second part}, otherwise null
     */
    public String[] getIdPart( String contentPath)
    {
    	// The marker may appear anywhere in the path, and everything before /CONTENT/ is ignored.
    	// Example: /CONTENT/EXTERNALID/a1/COMPONENT/g/n gives idType EXTERNALID and rest
    	// a1/COMPONENT/g/n.
    	int c = contentPath.indexOf( "/CONTENT/");
    	if(c<0)
        {
			return null;
		}
    	int idStart = c + ("/CONTENT/").length();
    	int idEnd = contentPath.indexOf( "/", idStart);
    	if(idEnd<0)
        {
			return null;
		}
    	String idType = contentPath.substring( idStart, idEnd);
    	String rest = contentPath.substring( idEnd+1);
    	if("EXTERNALID".equals(idType))
        {
    		int extIdEnd = rest.indexOf( "/");
    		if(extIdEnd<0)
            {
				extIdEnd = rest.length();
			}
    		String extId = rest.substring( 0, extIdEnd);
    		// The third element keeps its leading slash, e.g. /COMPONENT/g/n, which is the form
    		// getDataPart expects; for a key ending right after the id it is empty.
    		return new String[]{"EXTERNALID", extId, rest.substring(extIdEnd)};
    	}
    	else if("CONTENTID".equals(idType))
        {
    		// For content ids the third element is the second path segment, not the remaining
    		// path, e.g. rest 5/7/x gives {CONTENTID, 5, 7}.
    		String[] parts = rest.split( "/");
    		if(parts.length>=2)
            {
				return new String[]{"CONTENTID", parts[0], parts[1]};
			}
    		else
            {
                return null;
            }
    	}
    	return null;
    }
    
    /**
     * Splits the data path after the id into its kind and up to two following segments, e.g.
     * /FILE/img/main gives {FILE, img, main}; unknown prefixes give null and segments beyond the
     * second are ignored.
     */
    public String[] getDataPart( String dPath)
    {
    	Vector res = new Vector();
        int parts = 2;
    	if( dPath.startsWith( "/COMPONENT/"))
        {
    		res.add( "COMPONENT");
    		dPath = dPath.substring( "/COMPONENT/".length());
    	}
    	else if( dPath.startsWith( "/CONTENTREFERENCE/"))
        {
    		res.add( "CONTENTREFERENCE");
    		dPath = dPath.substring( "/CONTENTREFERENCE/".length());
    	}
    	else if( dPath.startsWith( "/FILE/"))
         {
     		res.add( "FILE");
     		dPath = dPath.substring( "/FILE/".length());
     	}
    	else
        {
			return null;
		}

    	int start = 0;
    	// start moves past each slash, and the loop stops after two segments or at the end of the
    	// string, so /COMPONENT/g/ yields only {COMPONENT, g}.
    	for( int i=0; i < parts  &&  start < dPath.length(); ++i)
        {
    		int a = dPath.indexOf( "/", start);
    		if(a<0)
            {
				a = dPath.length();
			}

    		res.add(dPath.substring( start, a));
    		start = a + 1;
    	}

    	return (String[])res.toArray( new String[0]);
    }

    /**
     * @return null if no exiting content found
     * @throws Exception 
     */
    protected ContentTransfer getContent( String externalId, ContentService cs, CMSubject caller) throws Exception
    {
        ContentId cid = cs.translateExternalId( externalId, caller);
        if(cid!=null)
        {
            ContentTransfer ct = cs.getContent( cid, _viewId, -1L, null, caller);
            // Only a status of exactly 20000 counts as found; any other status or an
            // untranslatable external id gives null, which callers treat as no stored content.
            if(ct!=null && ct.getStatusCode()==20000)
            {
            	return ct;
            }
        }
        return null;
    }

    /**
     * If externalId exists, returns an update command for that existing content.
     * If externalId does not exist, returns a command creating new content with that externalId.
     * @throws Exception 
     */
    protected ContentTransferCommand update( String externalId, ContentService cs, int major, CMSubject caller) throws Exception
    {
    	ContentTransferCommand ctc = null;

        ContentId cid = cs.translateExternalId( externalId, caller);
        if(cid!=null)
        {
            // Passes -1 for the view where getContent passes _viewId, so an update command is
            // built whenever the id translates and a content comes back.
            ContentTransfer ct = cs.getContent( cid, -1, -1L, null, caller);
            if(ct!=null)
            {
            	ctc = cs.createContentTransferUpdateCommand( ct.getRealContentId(), ct.getContentData(), true, caller);
            }
        }
        // Creation happens both when the external id is unknown and when the lookup returns null;
        // the new content gets the external id so later lookups find it.
        if(ctc==null)
        {
            ctc = cs.createNewContent( major, true, 0, caller);
            ctc.setExternalId( externalId);
        }
        // Every returned command, new or update, is added to the configured view.
        ctc.addToView( _viewId);
        return ctc;
    }

    /**
     * Loads a properties file and resolves relative FILE values against its parent directory; the
     * URL ends in a slash so new URL(propDir, v) appends v inside that directory instead of
     * replacing its last segment. All keys in the file go into one content, since propsPerContent
     * is not applied here.
     */
    public ContentTransfer importOneContent( File prpFile, int majorForCreate, CMSubject caller) throws Exception
	{
		Properties p = new Properties();
		InputStream is = new FileInputStream(prpFile);
		p.load(is);
		is.close();
		URL propDir = new URL(
				"file:///" + prpFile.getParentFile().getAbsolutePath() + "/");
	
		ContentTransfer ct = importOneContent(p, propDir, majorForCreate, caller);
		return ct;
	}    
    
    /**
     * @param propDir: used if value of FILE style value is relative
     * @throws Exception if cannot understand properties' keys
     */
    public ContentTransfer importOneContent( Map props, URL propDir, int majorForCreate, CMSubject caller) throws Exception
    {
        // 1. first element tells if identifier for this content
        String aKey = (String)props.keySet().iterator().next();
        // The content to import is decided by whichever key the map yields first. A first key
        // without a readable /CONTENT/ id aborts with code 40900.
        String[] id = getIdPart(aKey);
        if(id==null)
        {
            System.out.flush();
            throw new CMSApplicationException(40900, "parse error: "+aKey);
        }

        ContentTransferCommand ctc = null;
        ContentData cd = null;
        String externalId = null;
        if("EXTERNALID".equals(id[0]))
        {
            externalId = id[1];
            ctc = update(externalId, _cs, majorForCreate, caller);
            // cd is built from the command's data and edited by the loop below; it is written back
            // to ctc only just before the commit.
            cd = new StdContentData( ctc.getContentData());
        }
        else if("CONTENTID".equals(id[0]))
        {
            throw new Exception("NYI");
        }

        // The loop does not compare each key's id with the first key's, so every key in props is
        // applied to this one content; importContent keeps ids apart by splitting with
        // propsPerContent first. Keys that fail either parse step are skipped silently.
        Iterator i = props.keySet().iterator();
        while(i.hasNext())
        {
            String k = (String)i.next();
            String v = (String)props.get(k);
            
            String[] rest = getIdPart(k);
            if(rest==null)
            {
                continue;
            }
            
            String[] setting = getDataPart(rest[2]);
            if(setting==null)
            {
            	continue;
            }
            if("COMPONENT".equals(setting[0]))
            {
                cd.setComponent( setting[1], setting[2], v);
            }
            else if("CONTENTREFERENCE".equals(setting[0]))
            {
            	// The value must itself be a content path such as /CONTENT/EXTERNALID/b2; other
            	// forms leave the reference unset.
            	String[] idArr = getIdPart( v);
                if(idArr!=null && "EXTERNALID".equals(idArr[0]))
                {
                	ContentTransfer ct = getContent(idArr[1], _cs, caller);
                	if(ct!=null && StatusCode.isOk(ct.getStatusCode()))
                    {
                		cd.setContentReference( setting[1], setting[2], new StdContentId(ct.getRealContentId()));
                	}
                	else
                    {
                    	// content with externalId does not exist.
                    	boolean success = false;
                    	if(_createReferredContent)
                        {
                    		// When the id is unknown, update builds a creation command with
                    		// majorForCreate and the id, and committing it at once yields a real
                    		// id for the reference. If the id translates but getContent rejected
                    		// the status, an update of that content is committed instead.
                    		ContentTransferCommand ctcNew = update( idArr[1], _cs, majorForCreate, caller);
                    		ContentTransfer newCt =_cs.commit(ctcNew, null, caller);
                    		if(newCt!=null && StatusCode.isOk(newCt.getStatusCode()))
                            {
                    			cd.setContentReference( setting[1], setting[2], new StdContentId(newCt.getRealContentId()));
                    			success = true;
                    		}
                    	}
                    	if(!success && _keepUnresolvedReferences)
                        {
                    	}
                	}
                }
            }
            else if("FILE".equals(setting[0]))
            {
            	try {
            		FileService fs = _cr.getFileService();
            		URL url;
            		// diff starts true, so a missing stored file, or a failure before the streams
            		// are compared, leads to an upload.
            		boolean diff = true;

	            	String extra = null;
	            	// Only plain relative paths and file: URLs get query handling: a query
	            	// containing fsurl= replaces the value with everything after fsurl=, otherwise
	            	// the query is dropped. Example: pic.png?fsurl=x/pic.png becomes x/pic.png and
	            	// a.png?v=2 becomes a.png.
	            	if(v.indexOf(":")<0  ||  v.indexOf("file:")==0)
					{
	    	            int a = v.indexOf("?");
	    	            if(a>=0)
						{
	    	            	extra = v.substring( a+1);
	    	            	int b = extra.indexOf("fsurl=");
	    	            	if(b>=0)
							{
	    	            		v = extra.substring( b + "fsurl=".length());
	    	            	}
	    	            	else
	    	            	{
	    	            		v = v.substring( 0, a);
	    	            	}
					}
					}
            		if(v.indexOf(":")<0  &&  propDir!=null)
					{
            			url =  new URL( propDir, v);
					}
            		else
            		{
            			url = new URL( v);
					}
            		
            		try
	                {
	            		String p = cd.getFile(setting[1], setting[2]);
	            		if(p!=null)
	                    {
		            		URLConnection conn = url.openConnection();
		                    conn.connect();
		            		InputStream fileIs = conn.getInputStream();
		            		InputStream oldIs = fs.getFile( p, null);
		            		// Reads both streams a byte at a time and continues only while the
		            		// bytes match, so reaching end of stream on the new file means both
		            		// ended together. A shorter stored file yields -1 against a real byte
		            		// and sets diff.
		            		diff = false;
		            		int b0;
		                    do
	                        {
		                        b0 = fileIs.read();
		            			int b1 = oldIs.read();
		                    	if(b0 != b1)
		                        {
		                    		diff = true;
		                    		break;
		            			}
		            		} while(b0!=-1);
		                    fileIs.close();
		            		oldIs.close();
	            		}
	            	}
	            	catch(Exception e0)
	            	{
	            		e0.printStackTrace();
	            	}
	            	if(diff)
	            	{
	            		URLConnection conn = url.openConnection();
	                    conn.connect();
	                    InputStream is = conn.getInputStream();

	                    String scheme=null, host=null, path=null;
	                    
	                    // scheme, host and path are all passed as null to uploadFile; the URI of
	                    // the returned FileInfo is what cd stores and what a later import hands to
	                    // fs.getFile for comparison.
	                    FileInfo fi = fs.uploadFile( scheme, host, path, is, null, caller);
	                    cd.setFile( setting[1], setting[2], fi.getURI());
	            	}
				}
	            catch(Exception e)
	            {
	                e.printStackTrace();
				}
            }
        }

        // The stored content is read again after the loop so it can be compared with the edited
        // data; when equals finds no difference the stored transfer is returned and ctc is never
        // committed.
        ContentTransfer oldCt = null;
        if("EXTERNALID".equals(id[0]))
        {
        	oldCt = getContent( externalId, _cs, caller);
        }
        if(oldCt!=null)
        {
        	ContentDataRead oldCd = oldCt.getContentData();
        	if(equals( oldCd, cd))
            {
        		// same content (and thus no update anyhow)
        		return oldCt;
        	}
        }

        ctc.setContentData( cd);
        return _cs.commit( ctc, null, caller);
	}

    /**
     * Compares components, then content references, then files. For each kind the group counts
     * must match; for each group of first the name counts must match, and each value in first must
     * equal the value under the same group and name in second. Groups and names are looked up by
     * name, so their order does not matter.
     */
    public static boolean equals( ContentDataRead first, ContentDataRead second)
    {
    	String[] groupsA = first.getComponentGroupNames();
    	String[] groupsB = second.getComponentGroupNames();
    	if(groupsA.length != groupsB.length)
        {
    		return false;
    	}
    	for( int i=0; i<groupsA.length; i++)
        {
        	String namesA[] = first.getComponentNames( groupsA[i]);
        	String namesB[] = second.getComponentNames( groupsA[i]);
        	if(namesA.length!=namesB.length)
            {
        		return false;
        	}
        	for( int j=0; j<namesA.length; j++)
            {
        		String valueA = first.getComponent( groupsA[i], namesA[j]);
        		String valueB = second.getComponent( groupsA[i], namesA[j]);
        		if(!valueA.equals( valueB))
                {
    	    		return false;
        		}
        	}
    	}

    	groupsA = first.getContentReferenceGroupNames();
    	groupsB = second.getContentReferenceGroupNames();
    	if(groupsA.length != groupsB.length)
        {
    		return false;
    	}
    	for( int i=0; i<groupsA.length; i++)
        {
        	String namesA[] = first.getContentReferenceNames( groupsA[i]);
        	String namesB[] = second.getContentReferenceNames( groupsA[i]);
        	if(namesA.length!=namesB.length)
            {
        		return false;
        	}
        	for( int j=0; j<namesA.length; j++)
            {
        		ContentId valueA = first.getContentReference( groupsA[i], namesA[j]);
        		ContentId valueB = second.getContentReference( groupsA[i], namesA[j]);
        		if(!valueA.equals( valueB))
                {
    	    		return false;
        		}
        	}
    	}

    	groupsA = first.getFileGroupNames();
    	groupsB = second.getFileGroupNames();
    	if(groupsA.length != groupsB.length)
        {
    		return false;
    	}
    	for( int i=0; i<groupsA.length; i++)
        {
        	String namesA[] = first.getFileNames( groupsA[i]);
        	String namesB[] = second.getFileNames( groupsA[i]);
        	if(namesA.length!=namesB.length)
            {
        		return false;
        	}
        	for( int j=0; j<namesA.length; j++)
            {
        		String valueA = first.getFile( groupsA[i], namesA[j]);
        		String valueB = second.getFile( groupsA[i], namesA[j]);
        		if(!valueA.equals( valueB))
                {
    	    		return false;
        		}
        	}
    	}
    	
    	return true;
    }
    
    /**
     * Split one properties into separate prop-lists, one per content (externalid).
     * 
     * @return array of props, one prop per content
     */
    public HashMap[] propsPerContent( Hashtable props)
    {
    	HashMap contents = new HashMap();
        Iterator i = props.keySet().iterator();
        while(i.hasNext())
        {
            String k = (String)i.next();
            
            // Keys without a readable id are dropped; the rest are grouped by the second element
            // from getIdPart, so /CONTENT/EXTERNALID/a1/COMPONENT/g/n and
            // /CONTENT/EXTERNALID/a1/FILE/f/x share the group a1.
            String[] idArr = getIdPart(k);
            if(idArr==null)
            {
                continue;
            }
            
            String id = idArr[1];
            
            HashMap v = (HashMap)contents.get(id);
            if(v==null)
            {
            	v = new HashMap();
            	contents.put( id, v);
            }
            v.put( k, props.get( k));
        }
        // The array follows HashMap value order, which is unspecified.
        return (HashMap[])contents.values().toArray(new HashMap[0]);
    }
    
    /**
	 * @param partName: names for each part of dataStr; one of them must be "EXTERNALID".
	 * @param defaultValue: default values for each part of dataStr 
	 */
	public static void convertToPropertiesContent( 
	        Hashtable store, String dataStr, String splitRegEx, String[] partName, String[] defaultValue)
	{
		// Only the first EXTERNALID entry in partName marks the id column; without one nothing is
		// stored.
		int externalIdCol = -1;
		for(int i=0; i<partName.length; i++)
		{
			if(partName[i].equals("EXTERNALID"))
			{
				externalIdCol = i;
				break;
			}
		}
		if(externalIdCol==-1)
		{
			System.out.println("Nothing to import since no externalId column"+dataStr);
			return;
		}
		// parts[i] pairs with partName[i] by position; String.split drops trailing empty strings,
		// so missing trailing columns fall back to defaultValue.
		String[] parts = dataStr.split( splitRegEx);
		for(int i=0; i<partName.length; i++)
		{
			if(i!=externalIdCol)
            { // EXTERNALID is non-content field but used in prop name
				String defValue = null;
				if(i<defaultValue.length)
				{
					defValue = defaultValue[i];
				}
				String compName;
				if(i<partName.length)
				{
					compName = partName[i];
				}
				else
				{
					compName = "/COMPONENTS/default/" + i;
				}
				String propValue;
				// An empty or missing column takes defaultValue[i], which is null when
				// defaultValue is shorter than partName; a null value is not stored, so that key
				// is left out.
				if(i<parts.length  && parts[i]!=null && parts[i].length()>0)
				{
					propValue = parts[i];
				}
				else
				{
					propValue = defValue;
				}
				String idStr = null;
				// When the line has too few columns to reach the id column, the first non-id part
				// hits the check below before any put, so nothing from this line is stored.
				if(externalIdCol<parts.length)
				{    // is given
					idStr = "/EXTERNALID/" + parts[externalIdCol];
                }
				if(idStr==null || idStr.length()==0)
				{     // no externalId -> skip line
					System.out.println("Missing externalId " + dataStr + " (column " + externalIdCol + ")");
					return;
				}
				
                // partName entries are appended verbatim after the id; for id a1 and
                // /COMPONENT/g/n the key is /CONTENT/EXTERNALID/a1/COMPONENT/g/n, the form
                // getIdPart and getDataPart parse.
                String propName = "/CONTENT" +idStr + compName;
                
    			if(propValue!=null)
    			{
    				store.put(propName, propValue);
    			}
			}
		}
	}
}
