/*
 * Translates between domain URLs and content paths using two hash indexes built from the
 * provider's mapping array. Every lookup first calls initMapping, which rebuilds both indexes only
 * when the provider returns a different array object than last time. Changing the contents of the
 * same array in place therefore goes unnoticed. Path lookups can use a prefix of a longer path
 * without copying it, because PathKey compares just its first length elements.
 */
package com.dorvavia.siteengine.dispatcher.domain;

import com.dorvavia.cm.ContentId;

import java.util.HashMap;

public class DomainTranslator
{
    private DomainMappingProvider domainMappingProvider;

    private HashMap pathToDomainsMap;
    private HashMap domainsToPathMap;
    private long updates = 0;

    /**
     * Volatile so the unsynchronised identity check in initMapping sees the array last installed
     * by another thread.
     */
    private volatile DomainMapping[] currentDomainMappings;
    private Object[] mutex = new Object[0];

    public ContentId[] domainToPath(String domainUrl) {
        DomainMapping domainMapping = domainToPathMapping(domainUrl);
        if (domainMapping != null) {
            return domainMapping.getPath();
        } else {
            return null;
        }
    }

    public DomainMapping domainToPathMapping(String domainUrl) {
        initMapping();

        return (DomainMapping) domainsToPathMap.get(domainUrl);
    }

    public void setDomainMappingProvider(DomainMappingProvider domainMappingProvider)
    {
        this.domainMappingProvider = domainMappingProvider;
    }

    public String pathToDomain(ContentId[] path)
    {
        DomainMapping domainMapping = pathToDomainMapping(path);
        if (domainMapping != null) {
            return domainMapping.getDomainUrl();
        } else {
            return null;
        }
    }

    private void initMapping()
    {
    	DomainMapping[] domainMappings = domainMappingProvider.getDomainMapping();

        // Compares references, not contents. The second check inside the lock skips a rebuild
        // another thread has just completed.
        if (currentDomainMappings != domainMappings) {
            synchronized (mutex) {
                if (currentDomainMappings == domainMappings) {
                    return;
                }

                HashMap tempPathToDomainsMap = new HashMap();
                HashMap tempDomainsToPathMap = new HashMap();

                for (int i = 0; i < domainMappings.length; i++)
                {
                    // If two mappings share a path or a domain URL, the later one in the array
                    // replaces the earlier one in that index.
                    tempPathToDomainsMap.put(new PathKey(domainMappings[i].getPath()), domainMappings[i]);
                    tempDomainsToPathMap.put(domainMappings[i].getDomainUrl(), domainMappings[i]);
                }

                updates++;

                pathToDomainsMap = tempPathToDomainsMap;
                domainsToPathMap = tempDomainsToPathMap;
                // Assigned last, so a thread that reads the new array through the volatile field
                // also sees both maps built from it.
                currentDomainMappings = domainMappings;
            }
        }
    }

    DomainMapping pathToDomainMapping(ContentId[] path) {
        return pathToDomainMapping(path, path.length);
    }

    /**
     * Looks up only the first length elements of path. For example, path [a, b, c] with length 2
     * finds a mapping whose path is [a, b].
     */
    DomainMapping pathToDomainMapping(ContentId[] path, int length)
    {
        initMapping();

        PathKey pathKey = new PathKey(path, length);

        DomainMapping domainMapping = (DomainMapping) pathToDomainsMap.get(pathKey);

        return domainMapping;
    }

    /**
     * Lookup key over a path prefix. The hash and equality both cover only the first length
     * elements, so keys from arrays of different lengths can match.
     */
    private static class PathKey {
        private final ContentId[] path;
        private final int length;

        public PathKey(ContentId[] path, int length) {
            this.path = path;
            this.length = length;
        }

        public PathKey(ContentId[] path) {
            this(path, path.length);
        }

        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + hashCode(path, length);
            return result;
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final PathKey other = (PathKey) obj;
            if (length != other.length)
                return false;
            if (!arraysEquals(path, other.path, length))
                return false;
            return true;
        }

        private boolean arraysEquals(ContentId[] ownPath, ContentId[] otherPath, int compareLength) {
            for (int i = 0; i < length; i++) {
                if (!ownPath[i].equals(otherPath[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Array-hash style: a null array hashes to 0 and null elements add 0, so equal prefixes
         * give equal hashes.
         */
        private static int hashCode(Object[] array, int length)
        {
            final int prime = 31;
            if (array == null)
                return 0;
            int result = 1;
            for (int index = 0; index < length; index++) {
                result = prime * result + ((array[index] == null) ? 0 : array[index].hashCode());
            }
            return result;
        }
    }

    /**
     * Counts how many times initMapping rebuilt the indexes.
     */
    public long getNumberOfUpdates() {
        return updates;
    }
}
