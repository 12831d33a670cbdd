package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.io.IOException;

/**
 * Stores simple aliases in CMS. A "simple alias" is a mapping of a name to an existing content.
 */
public class AliasService
{
    /** reference to the main service */
    protected TinyContentService contentService;

    /** number of content objects the alias storage is spread over */
    protected int aliasBinCount;

    /**
     * Constructor
     */
    public AliasService(TinyContentService cs)
    {
        contentService = cs;

        // how many content to spread alias storage over
        aliasBinCount = 1000;
    }

    
    /** 
     * Add a new alias or change an existing one.
     */
    public synchronized void set(String group, String name, ContentId id)
        throws CMSServerException
    {
        try
        {
            // Several aliases share one storage content. The method is synchronized so two set
            // calls on the same bin don't lose each other's read-modify-write.
            RealContentId storeId = makeStorageId(group, name);
            
            // retrieve object where this alias is, or create if non existing
            TinyPersistentStorage fs = contentService.getPersistentStorage();
            ContentData cd = fs.readContent(storeId);
            if (cd == null)
                cd = new StdContentData(storeId);
            
            // add the reference and store back
            cd.setContentReference(group, name, id);
            fs.writeContent(cd);
        }
        catch (IOException ex)
        {
            // IO failures surface as server error 50000.
            throw new CMSServerException(50000, ex);
        }
    }

    /**
     * Retrieve the alias content for name and class, or null if it does not exist
     */
    public ContentId get(String group, String name)
        throws CMSServerException
    {
        try
        {
            RealContentId storeId = makeStorageId(group, name);
            
            // retrieve object where this alias could be
            TinyPersistentStorage fs = contentService.getPersistentStorage();
            ContentData cd = fs.readContent(storeId);
            // A bin with no stored content holds no aliases yet.
            if (cd == null)
                return null;

            return cd.getContentReference(group, name);
        }
        catch (IOException ex)
        {
            throw new CMSServerException(50000, ex);
        }
    }
    
    /**
     * Return the internal id for an alias content object
     */
    public RealContentId makeStorageId(String group, String name)
    {
        // Widening to long before multiplying keeps the int hash codes from overflowing. Group
        // hash 1 and name hash 2 give 7 + 9422 = 9429, which lands in bin 429.
        long hash = ((long)(group.hashCode()) * 7) + (long)(name.hashCode()) * 4711; 
        // The magnitude stays below about 2^44, so negating never overflows and the result is
        // never negative.
        if (hash < 0)
            hash = -hash;
        
        // spread alias files over X CM objects
        hash = hash % aliasBinCount;

        // The bin index is below aliasBinCount, so the int cast cannot truncate. Every alias in
        // one bin shares this single storage content.
        StdRealContentId rid = new StdRealContentId(-2, (int)hash, 0);
        return rid;
    }
}
