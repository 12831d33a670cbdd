package com.dorvavia.render.cache;

import com.dorvavia.servlet.HttpResponseCacheBlock;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/** 
 * A CachePartList represents a list of cache parts.
 */
public class CachePartList
{

    /**
     * Parts are kept in the order addPart was called, and the iterator returns them in that order.
     */
    protected ArrayList _parts;   
    protected Object _key;    
    /**
     * Wall-clock milliseconds taken once, at construction; nothing updates it afterwards.
     */
    protected long _createTime;    
    
    public CachePartList(Object key)
    {
        _key = key;
        _parts = new ArrayList();
        _createTime = System.currentTimeMillis();
    }
            
    public Object getCacheKey()
    {
        return _key;
    }
    
    public void addPart(CachePart part)
    {
        _parts.add(part);
    }
    
    public long getCreateTime()
    {
        return _createTime;
    }

    /**
     * Live iterator over the internal list; calling addPart while iterating makes the iterator
     * throw ConcurrentModificationException.
     */
    public Iterator getPartIterator()
    {
        return _parts.iterator();
    }
    
    public void writeResponse(Writer writer) throws IOException
    {
        
        CachePart part;
        for(Iterator i = getPartIterator(); i.hasNext(); )
        {
            // Every element must be a response cache block, whose text is written, or a cast throws ClassCastException.
            part = (CachePart)i.next();
            ((HttpResponseCacheBlock)part).writeResponse(writer);
        }
    }
}
