/*
 * Stores each file under a generated numeric path instead of its URI, keeping the URI-to-path
 * mapping in pathStore. The single-argument constructor builds that store from an in-memory LRU
 * cache and a persistent "index" map in the storage directory. registerFilePath assigns a path the
 * first time a URI is written, using the persistent store's size as the next number. fileSaved
 * then writes a sidecar ".info" properties file holding the URI and syncs the persistent store.
 * Every lookup and registration holds the pathStore monitor.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.MapChainer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class FileServiceLocalDiskNumbered extends FileServiceLocalDisk
{
    Map<URI, String> pathStore;
    private HashMapPersistent<URI, String> persistentStore;
    
    public FileServiceLocalDiskNumbered(File storageDirectory,
            Map<URI, String> pathStore,
            HashMapPersistent<URI, String> persistentStore)
    {
        super(storageDirectory, FilenameEncoding.NONE);
        this.persistentStore = persistentStore;
        this.pathStore = Collections.synchronizedMap(pathStore);
    }
    
    public FileServiceLocalDiskNumbered(File storageDirectory) throws IOException 
    {
        super(storageDirectory, FilenameEncoding.NONE);
        persistentStore = new HashMapPersistent<URI, String>(storageDirectory, "index");

        Map<URI,String> memory = new LRUCache<URI, String>(16 * 1024);
        pathStore = new MapChainer<URI, String>(memory, persistentStore);
    }

    @Override
    protected String getFilePath(URI uri) throws IOException
    {
        synchronized (pathStore) {
            // Lookups use the normalized URI, and a URI that was never registered returns null.
            return pathStore.get(normalizeURI(uri));
        }
    }

    @Override
    public OutputStream writeFile(URI uri) throws IOException
    {
        registerFilePath(uri);

        return super.writeFile(uri);
    }

    String registerFilePath(URI uri) throws IOException
    {
        URI normalizedURI = normalizeURI(uri);
        
        synchronized (pathStore) {
            String path = getFilePath(normalizedURI);
            if (path == null)
            {
                // The persistent store's size is formatted as 16 hex digits: size 26 gives
                // "000000000000001a", which is split into "00/00/00/00/00/00/00/1a".
                String paddedNumber = String.format("%016x", persistentStore.size());
                StringBuilder buf = splitOnEveryTwoDigits(paddedNumber);
                path = buf.toString();
                pathStore.put(normalizedURI, path);
            }
            return path;
        }
    }

    private URI normalizeURI(URI uri)
    {
        try {
            URI n = uri.normalize();
            // Rebuilding through the multi-argument constructor re-quotes the decoded components,
            // so URIs that differ only in dot segments or in the escaping of ordinary characters
            // share one key.
            return new URI(n.getScheme(), n.getUserInfo(), n.getHost(), n.getPort(), n.getPath(), n.getQuery(), n.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException("Couldn't create normalized URI: " + uri);
        }
    }

    private StringBuilder splitOnEveryTwoDigits(String paddedNumber)
    {
        StringBuilder buf = new StringBuilder();
        int length = paddedNumber.length();
        for (int i = 0; i < length; i += 2)
        {
            buf.append(paddedNumber.substring(i, i + 2));
            // A separator goes between pairs but not after the last pair.
            if (i < length - 2)
            {
                buf.append("/");
            }
        }
        
        return buf;
    }

    @Override
    protected void fileSaved(URI uri, String mimeType) throws IOException
    {
        super.fileSaved(uri, mimeType);
        String basePath = getFilePath(uri);
        // writeFile(String) skips registration, so the sidecar sits next to the numbered file, for
        // example ".../1a.info".
        OutputStream outputStream = writeFile(basePath + ".info");
        try
        {
            Properties info = new Properties();
            info.put("uri", uri.toASCIIString());    
            info.store(outputStream, "URI encoding uses UTF-8");

            synchronized (pathStore) {
                // Syncs the persistent store after each saved file, under the pathStore monitor so
                // no registration changes the store meanwhile.
                persistentStore.sync();
            }
        } finally {
            outputStream.close();
        }
    }
    
    public void close() throws IOException 
    {
        persistentStore.close();
    }

    @Override
    protected URI createNewURI(String scheme, String host) throws IOException, URISyntaxException
    {
        synchronized (pathStore) {
            // The URI path is the store's current size in decimal, for example "/26", and it is
            // registered before the monitor is released.
            URI uri = new URI(scheme, host, String.format("/%d", persistentStore.size()), null);
            registerFilePath(uri);
            return uri;
        }
    }
}
