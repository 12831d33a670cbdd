package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A two-level cache for speeding up permission evaluation.
 *
 * The backing maps are two TreeMaps with keys that are set according to
 * one of {@link #makeKey(Caller, String) } or 
 * {@link #makeKey(ContentId, String, Caller) }.
 * The mappings are from key object to a permission information string.
 *
 * This class assumes that access is serialized at the monitor level,
 * thus no locking is done.
 */
public class ContentPermissionCache {

    private static final String CLASS =
        ContentPermissionCache.class.getName();

    private static final Logger logger =
        Logger.getLogger(CLASS);

    /** Empty key component. */
    static final String EMPTY_STRING = "";
    
	/* Fields  ------------------------------------------------------------ */

    protected
        SortedMap currMap    = new TreeMap(),
                  oldMap     = new TreeMap();
    /**
     * Half of maxCacheTime, using integer division. For example, 60000 gives 30000, while 1 gives
     * 0, which makes every cleanUp call rotate the maps.
     */
    protected final
        long halfCacheTime;
    /**
     * Starts at 0, so the first cleanUp rotates and then restarts the period from the current
     * time.
     */
    protected
        long swapTime;

    protected boolean cleanUpIsEnabled;

	protected final Statistics statistics;

	/* Constructors ------------------------------------------------------- */

    /**
     * Creates a new instance.
     * @param maxCacheTime	cacheable time for each entry. The cache may keep
     * 						cached items up to 2 times maxCacheTime.
     */
    public ContentPermissionCache( long maxCacheTime ) {
        halfCacheTime = maxCacheTime/2;
        swapTime = 0;

        cleanUpIsEnabled = true;

        statistics  =  new Statistics();
    }

    /* Methods ------------------------------------------------------------ */

    /**
     * Gets the permission information string for a key.
     * This function is like SortedMap.get, except that it has disposed
     * old entries at the end of the call. That is, fresh values are obtained
     * from the backing map.
     */
    public String get( Object key ) {

        logger.entering( CLASS, "get", key );
        String retVal = null;
        try {
            cleanUp();

            // oldMap is read first. This is sound because put removes the key from oldMap, so a
            // value there is never older than one in currMap.
            retVal = (String) oldMap.get(key);

            if (retVal == null) {
                retVal = (String) currMap.get(key);
            }

            if (retVal != null) {
                statistics._hits++;
            } else {
                statistics._misses++; // cache miss stats!
            }

            return retVal;
        } finally {
            logger.exiting( CLASS, "get", retVal );
        }
    }

    /**
     * Adds a permission information string for a key.
     * @param key           the key object (should be the result of a
     *                      {@link #makeKey(Caller, String)} invocation.
     * @param permissionInfo    is any string identifying which
     *                      permissions a caller has for some specific
     *                      content.
     */
    public void put( Object key, String permissionInfo ) {
        // Guarded so the argument array is only built when FINER is enabled.
        if (logger.isLoggable(Level.FINER))
            logger.entering( CLASS, "put", new Object[] { key, permissionInfo } );

        try {
            cleanUp();

            // Keeps each key in at most one map, so get cannot return the replaced value.
            oldMap.remove(key);
            currMap.put(key, permissionInfo);
            statistics._addedEntries++;
        } finally {
            logger.exiting( CLASS, "put" );
        }
    }

    /**
     * The number of entries in the cache.
     * This is at most double the number of entries that has not
     * timed out. But it is also higher than the number of entries
     * that is actually held internally, since old entries are not
     * disposed until some operation is conducted on the cache.
     */
    public int size() {
        return oldMap.size() + currMap.size();
    }

    /**
     * Clears the cache.
     * @param contentId if null the whole cache is cleared, otherwise
     *                  only the cache for the specified major & minor is cleared.
     */
    public void clear(ContentId contentId) {
        final String methodName = "clear";

        logger.entering( CLASS, methodName, contentId );
        try {
            if (contentId == null) {
                oldMap.clear();
                currMap.clear();
                // Restarts the rotation period so the emptied maps get a full half period.
                swapTime = System.currentTimeMillis() + halfCacheTime;
            } else {
                // The empty string sorts before every other string, so the range from major/minor
                // to major/minor+1 covers every permission and principal for this content id.
                // Content-unspecific keys use -1/-1 and are only removed if that id is passed.
                Key fromKey = new Key(
                        contentId.getMajor(), contentId.getMinor(),
                        EMPTY_STRING, EMPTY_STRING );
                Key toKey   = new Key(
                        contentId.getMajor(), contentId.getMinor()+1,
                        EMPTY_STRING, EMPTY_STRING );

                // subMap is a live view, so clearing it removes the entries from the backing map.
                oldMap.subMap(fromKey, toKey).clear();
                currMap.subMap(fromKey, toKey).clear();
            }
        } finally {
            logger.exiting( CLASS, methodName );
        }
    }

    /**
     * Cleans up entries that have timed out or is about to timeout.
     * The currMap TreeMap becomes the oldMap TreeMap when
     * each entry time is halfway through.
     */
    protected void cleanUp() {

        // When disabled, entries never expire, and the maps only shrink through clear.
        if (cleanUpIsEnabled) {

            long now = System.currentTimeMillis();

            // Rotation: the current generation becomes old, and the emptied old map is reused for
            // new entries. An entry is visible for at most two half periods, for example 30000 ms
            // in currMap and then 30000 ms in oldMap.
            if (now >= swapTime) {
                SortedMap tmpMap = oldMap;
                tmpMap.clear();
                oldMap = currMap;
                currMap = tmpMap;

                // Advances from the scheduled time rather than from now, which keeps a steady
                // schedule under regular calls.
                swapTime += halfCacheTime;
            }

            // More than a full period has passed since the last rotation, so even the former
            // currMap is stale. Drop it and restart from now.
            if (swapTime < now) {   // Neither map should contain old entries.
                oldMap.clear();
                swapTime = now + halfCacheTime;
            }
        }

    }

    /**
     * Enable/disable cleanup. Useful when running tests etc. Don't use in
     * production.
     */
    public void setCleanUpEnabled(boolean cleanUpIsEnabled) {
        this.cleanUpIsEnabled = cleanUpIsEnabled;
    }

    public boolean isCleanUpEnabled() {
        return cleanUpIsEnabled;
    }

    /**
     * Creates a content-unspecific key for the cache map.
     *
     * @param caller    the caller object. The key is based on the caller's
     *                  userId or NULL. If null, an empty key is generated.
     * @param wantedPermission is the ID of a permission that is checked
     *                  for a particular caller and content.
     */
    public static Object makeKey( Caller caller, String wantedPermission ) {
        // The empty string is used instead of null because Key.compareTo and hashCode call methods
        // on both strings. For the same reason, wantedPermission must not be null.
        String principalId = EMPTY_STRING;
        if (caller != null) {
            UserId userId = caller.getUserId();
            if (userId != null) {
                principalId = userId.getPrincipalIdString();
            }
        }

        // This key has major and minor set to -1, so it never equals a content key for a
        // non-negative id.
        return new Key( wantedPermission, principalId );
    }

    /**
     * Creates a key for the cache map.
     *
     * @param contentId the content id
     * @param caller    the caller object. The key is based on the caller's
     *                  userId or NULL.
     * @param wantedPermission is the ID of a permission that is checked
     *                  for a particular caller and content.
     */
    public static Object makeKey( ContentId contentId,
                                  String wantedPermission,
                                  Caller caller ) {

        String principalId = EMPTY_STRING;
        if (caller != null) {
            UserId userId = caller.getUserId();
            if (userId != null)
                principalId = userId.getPrincipalIdString();
        }

        // contentId must not be null. The same non-null rule applies to wantedPermission.
        return new Key( contentId.getMajor(), contentId.getMinor(),
                        wantedPermission, principalId );
    }

    /**
     * Utility inner class for creating a key for the cache map.
     *
     * A key is comparable to the content id and the UserId, so the permission
     * info should be unique within those restrictions. This is achieved by
     * creating a key object from a content id, a permission ID, and a userId.
     */
    static class Key implements Comparable {

        final int major, minor;
        final String permission, principalId;

        /** Content-unspecific key. */
        public Key( String permission, String principalId ) {
            this.major = -1;
            this.minor = -1;
            this.permission = permission;
            this.principalId = principalId;
        }

        public Key( int major, int minor,
                    String permission, String principalId ) {
            this.major = major;
            this.minor = minor;
            this.permission = permission;
            this.principalId = principalId;
        }

        public int compareTo(Object o) {
            Key other = (Key) o;

            // Ordering is major, minor, permission, principal. clear relies on major and minor
            // being the most significant parts.
            int result = this.major - other.major;
            if (result == 0)
                result = this.minor - other.minor;
            if (result == 0)
                result = this.permission.compareTo( other.permission );
            if (result == 0)
                result = this.principalId.compareTo( other.principalId );

            return result;
        }

        public boolean equals( Object o ) {
            if (o instanceof Key)  return compareTo(o) == 0;
            else                   return false;
        }

        /*
         * The Key class has hashCode compatible with the equals method.
         * The actual hash code is not crucial since TreeMap does not use it.
         */
        public int hashCode() {
            return (((major) << 16) | (minor)) ^
                   (permission.hashCode() + principalId.hashCode());
        }
    }

    /*
     * Extracts statistics from the main object.
     * The caller should NOT try to modify the state of this object,
     * since it is careless thread programming. There is nothing stopping
     * the object creator to prevent this, other than the caller obeying
     * this rule.
     */
    public class Statistics {
        /**
         * Plain fields updated without locking, relying on the serialized access the enclosing
         * cache assumes.
         */
        private long  _addedEntries,
                      _hits,
                      _misses;

        public long getAddedEntries()   { return _addedEntries; }
        public long getHits()           { return _hits; }
        public long getMisses()         { return _misses; }
        public int  getHitPercentage()  {
            // With no lookups yet, this is 100.0/0 = Infinity, times 0 = NaN, which the int cast
            // turns into 0. With 3 hits and 1 miss it gives 75.
            return (int) ((100.0 / (_hits + _misses)) * _hits);
        }
        /**
         * A non-static inner class, so this reads the live size of the owning cache.
         */
        public int  getSize()           { return ContentPermissionCache.this.size(); }

        public boolean isCleanUpEnabled() {
            return ContentPermissionCache.this.isCleanUpEnabled();
        }
    }

    /**
     * Always the same instance, so counters read through it keep changing.
     */
    public Statistics getStatistics() {
        return statistics;
    }

}
