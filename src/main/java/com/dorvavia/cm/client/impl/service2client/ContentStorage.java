package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.LRUCacheTimeout;
import com.dorvavia.common.collections.WeakBackedMap;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Storage for ContentImpls in the client.
 * 
 * Clean and dirty contents are stored differently.
 * 
 * Clean contents are stored in the WeakReferenceMap, a map consisting of
 * a weak-backed hard-capped LRU cache.
 * Dirty contents are stored in the TimeoutMap, a map consisting of a weak-backed hard-capped
 * LRU cache with a timeout.
 * 
 * When retrieving content, the maps will be searched for the stored version
 * under the content id and this version will be inspected to determine whether
 * it is the requested version. If not, return null.
 */
public class ContentStorage {

    /** hard capacity of map containing clean (ie unmodified) contents */
    public static final int CLEAN_CACHE_MAX_STRONG_SIZE = 500;
    
    /** hard capacity of map containing dirty (ie modified) contents */
    public static final int DIRTY_CACHE_MAX_STRONG_SIZE = 1000;
    
    /** time (in ms) that dirty contents are kept in cache */
    public static final int DIRTY_CACHE_TIMEOUT = 1000 * 60 * 30;    
    
    
    /** weak-backed LRU map for clean contents */
    private final WeakRefs _weakRefs = new WeakRefs();
    
    /** weak-backed LRU map with timeout for dirty contents, keyed per subject */
    private final TimeoutCache _timeoutCache = new TimeoutCache();

    public ContentStorage() {
    }

    /** put content into the proper map */
    public void put(ContentImpl content, CMSubject subject) {
        // The dirty flag at this moment decides the map. Calling this again after the flag changes
        // does not remove the entry from the other map.
        if (content.isDirty()) {
            putDirty(content, subject);
        } else {
            putClean(content);
        }
    }
    
    /** may return an older version */
    private ContentImpl putClean(ContentImpl content) {
        // Keyed by a StdContentId built from the real id. A later put under the same key replaces
        // the stored object and returns it.
        return _weakRefs.putContent(content);
    }
    
    private void removeClean(RealContentId rcid, ContentId cid) {
        ContentImpl content = _weakRefs.getContent(cid);
        // Removes only an entry whose real id matches rcid. A null rcid removes whatever is stored
        // under cid.
        if (contentMatchesRealContentId(rcid, content)) {
            _weakRefs.removeContent(cid);
        }
    }
    
    private void putDirty(ContentImpl content, CMSubject subject) {
        _timeoutCache.putContent(content, subject);
    }
    
    private void removeDirty(RealContentId rcid, ContentId cid, CMSubject subject) {
        // Dirty entries are kept per subject, so only this subject's copy is looked at.
        ContentImpl content = _timeoutCache.getContent(cid, subject);
        if (contentMatchesRealContentId(rcid, content)) {
            _timeoutCache.removeContent(cid, subject);
        }
    }    

    /** move a content object that may be in any or none of the maps into dirty mode */
    public void markAsDirty(ContentImpl content, CMSubject subject) {
        RealContentId rcid = content.getRealContentId();
        // This is the same key form the maps use when storing.
        ContentId cid = new StdContentId(rcid);

        boolean isDirty = content.isDirty();
        
        // A content that is already dirty is left as it is and not put again.
        if (!isDirty) {
            // The clean entry is removed before the flag flips and the dirty put, so the object
            // does not stay in both maps.
            removeClean(rcid, cid);
            content.markAsDirty();
            putDirty(content, subject);
        }
    }
    
    /** 
     * move a content object that may be in any or none of the maps into clean mode
     * and updates all stored, clean object if needed.
     */
    public void markAsClean(ContentImpl content, CMSubject subject) {
        ContentImpl oldCleanContent = null;

        RealContentId rcid = content.getRealContentId();
        ContentId cid = new StdContentId(rcid);

        boolean isDirty = content.isDirty();
        
        if (isDirty) {
            removeDirty(rcid, cid, subject);
            content.markAsClean();
            // putClean hands back the object previously stored under the same key, if there was
            // one.
            oldCleanContent = putClean(content);
        }
        
        // Only a previous object with exactly this real id is refreshed from this content's
        // transfer. When the content was already clean, oldCleanContent is null and nothing is
        // updated.
        if (contentMatchesRealContentId(rcid, oldCleanContent)) {
            oldCleanContent.update(content.getContentTransfer(), subject);
        }
    }

    /**
     * get the contents in the containers local storages.
     *   
     * @return an empty list if nothing found
     */
    public LinkedList<RealContentId> getStoredRealContentIds(ContentId cid, CMSubject subject) {
        RealContentId rcid = null;
        
        // A real id is split into the key used by the maps and rcid, which is used below to filter
        // by version.
        if (cid instanceof RealContentId) {
            rcid = (RealContentId) cid;
            cid = new StdContentId(rcid);
        }

        ContentImpl cleanContent = null;
        ContentImpl dirtyContent = null;

        cleanContent = _weakRefs.getContent(cid);
        dirtyContent = _timeoutCache.getContent(cid, subject);
        
        RealContentId cleanRcid = cleanContent != null ? cleanContent.getRealContentId() : null;
        RealContentId dirtyRcid = dirtyContent != null ? dirtyContent.getRealContentId() : null;
        
        // With a real id given, stored entries of any other version are dropped from the result.
        if (rcid != null) {
            // version or vesro constraint added - make sure to return null
            // if not matching any
            if (!ObjectUtil.equals(rcid, cleanRcid)) {
                cleanRcid= null;
            }
            
            if (!ObjectUtil.equals(rcid, dirtyRcid)) {
                dirtyRcid= null;
            }
        }

        LinkedList<RealContentId> result = new LinkedList<RealContentId>();
        
        if (cleanRcid != null) {
            result.add(cleanRcid);
        }
        
        // clean and dirty may differ
        if (dirtyRcid != null && !dirtyRcid.equals(cleanRcid)) {
            result.add(dirtyRcid);
        }
        
        // Relies on the natural ordering of RealContentId.
        Collections.sort(result);
        
        return result;
    }

    /** get clean version */
    public ContentImpl getClean(RealContentId rcid) {
        ContentImpl content = null;
        ContentId cid = new StdContentId(rcid);
        
        content = _weakRefs.getContent(cid);
        
        if (contentMatchesRealContentId(rcid, content)) {
            return content;
        } else {
            return null;
        }
    }

    /** get dirty version */
    public ContentImpl getDirty(RealContentId rcid, CMSubject subject) {
        ContentImpl content = null;
        ContentId cid = new StdContentId(rcid);
        
        content = _timeoutCache.getContent(cid, subject);
        
        if (contentMatchesRealContentId(rcid, content)) {
            return content;
        } else {
            return null;
        }
    }

    /** get content from either map, with no regards to clean or dirty */
    public ContentImpl get(RealContentId rcid, CMSubject subject) {
        ContentId cid = new StdContentId(rcid);
        // The dirty map is checked first, so this subject's modified copy wins over the clean one.
        ContentImpl content = _timeoutCache.getContent(cid, subject);

        if (contentMatchesRealContentId(rcid, content)) {
            return content;
        }
        
        content = _weakRefs.getContent(cid);
        
        if (contentMatchesRealContentId(rcid, content)) {
            return content;
        } else {
            return null;
        }    
    }    

    /** 
     * remove content from both maps.
     * In each map: 
     * If rcid is given, the content is removed only if the 
     * rcid matches the rcid of the content found in the map.
     * 
     * If rcid is null, contents of any version found under the
     * given cid will be removed.
     */ 
    public void remove(ContentId cid, CMSubject subject) {
        RealContentId rcid = null;
        
        if (cid instanceof RealContentId) {
            rcid = (RealContentId) cid;
            cid = new StdContentId(rcid);
        }
        
        // With a plain ContentId, rcid stays null and any stored version is removed from both
        // maps.
        removeClean(rcid, cid);
        removeDirty(rcid, cid, subject);
    }
    
    

    /** check that the given content matches the parent version and vesro */
    private boolean contentMatchesRealContentId(RealContentId rcid,
            ContentImpl content) {
        // A null content never matches. A null rcid matches any stored content.
        return content != null && (rcid == null ||
                ObjectUtil.equals(rcid, content.getRealContentId()));
    }
    
    class WeakRefs extends WeakBackedMap<ContentId, ContentImpl>{
        public WeakRefs() {
            super(new LRUCache<ContentId, ContentImpl>(CLEAN_CACHE_MAX_STRONG_SIZE));
        }
        
        /** stores the content and returns an old content, if existing */
        public ContentImpl putContent(ContentImpl content) {
            ContentId cid = new StdContentId(content.getRealContentId());
            return put(cid, content);
        }
        
        public ContentImpl getContent(ContentId cid) {
            return get(cid);
        }
        
        public void removeContent(ContentId cid) {
            remove(cid);
        }
    }
    
    class TimeoutCache extends WeakBackedMap<TimeoutCacheKey, ContentImpl>{
        public TimeoutCache() {
            super(new LRUCacheTimeout<TimeoutCacheKey, ContentImpl>(DIRTY_CACHE_MAX_STRONG_SIZE, DIRTY_CACHE_TIMEOUT));
        }
        
        public void putContent(ContentImpl content, CMSubject subject) {
            ContentId cid = new StdContentId(content.getRealContentId());
            // One entry per content id and subject, so two subjects editing the same content hold
            // two separate entries.
            put(new TimeoutCacheKey(cid, subject), content);
        }
        
        public ContentImpl getContent(ContentId cid, CMSubject subject) {
            // skip the lookup when the cache is empty
        	if(safeSize() == 0) {
        		return null;
        	}
        	return get(new TimeoutCacheKey(cid, subject));
        }

        public void removeContent(ContentId cid, CMSubject subject) {
            remove(new TimeoutCacheKey(cid, subject));
        }
        
    }
    
    /** 
     * key for dirty contents, stored per content id and subject.
     */    
    static class TimeoutCacheKey {
        final ContentId cid; 
        final CMSubject subject;
        
        public TimeoutCacheKey(ContentId cid, CMSubject subject) {
            this.cid = cid;
            this.subject = subject;
        }
        
        @Override
        public int hashCode() {
            // Only cid is hashed. Keys for different subjects land together, and equals then tells
            // them apart. This is still consistent, since equal keys always have equal cids.
            return ObjectUtil.hash(cid);
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof TimeoutCacheKey) {
                TimeoutCacheKey other = (TimeoutCacheKey) o;
                
                return ObjectUtil.equals(cid, other.cid) && 
                    ObjectUtil.equals(subject, other.subject);
            } else {
                return false;
            }
        }
        
        @Override
        public String toString() {
            // A null subject prints as principal "null".
            String principal = subject != null ? subject.getPrincipal() : null;
            return "[" + cid + ", " + principal + "]";
        }
    }    
    
    public WeakBackedMap.Statistics getCleanMapStatistics() {
        return _weakRefs.getWeakBackedStatistics();
    }

    public WeakBackedMap.Statistics getDirtyMapStatistics() {
        return _timeoutCache.getWeakBackedStatistics();
    }    

}
