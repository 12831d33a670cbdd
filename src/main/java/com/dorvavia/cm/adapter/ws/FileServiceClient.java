/*
 * Reads files of a content version from a file service, building each request from native id,
 * version and path as FileServicePathConfig lays them out. Both head and get go through access,
 * which puts id and version into the path or into query parameters. head turns the response
 * headers into AdaptedFileInfo, and get streams the body.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.cm.adapter.AdaptedFileInfo;
import com.dorvavia.common.activation.MimeUtil;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.InputStream;

import javax.ws.rs.core.Response;

public class FileServiceClient 
{
    private final WebResource service;
    private final FileServicePathConfig config;

    public FileServiceClient(WebResource service, FileServicePathConfig config)
    {
        this.service = service;
        this.config = config;
    }
    
    public InputStream get(String nativeId, int version, String path)
    {
        return access(nativeId, version, path).get(InputStream.class);
    }
    
    public AdaptedFileInfo head(String nativeId, int version, String path)
    {
        WebResource wr = access(nativeId, version, path);
        ClientResponse response = wr.head();
        // A 404 means no such file and yields null; any status other than 200 or 404 throws.
        if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
        {
            return null;
        }
        if (response.getStatus() == Response.Status.OK.getStatusCode())
        {
            // A Content-Type header wins over the type MimeUtil guesses from the path.
            String mimeType = MimeUtil.getMimeType(path);
            
            if (response.getType() != null)
            {
                mimeType = response.getType().toString();
            }
            long length = response.getLength();
            // Without a Last-Modified header all three times stay 0.
            long modifiedTime = 0;
            
            if (response.getLastModified() != null)
            {
                modifiedTime = response.getLastModified().getTime();
            }
            
            // Only the modification time is known, use it for creation and access as well
            long creationTime = modifiedTime;
            long lastAccessedTime = modifiedTime;
            
            return new AdaptedFileInfo(mimeType, length, creationTime, modifiedTime, lastAccessedTime);
        } 
        else 
        {
            throw new RuntimeException("Invalid server response, got code " + response.getStatus() + ", message " + response.getClientResponseStatus().getReasonPhrase());
        }        
    }

    /**
     * With the defaults, native id abc, version 3 and path img/a.png give abc.3!img/a.png under
     * the service URL. Version PREPEND only takes effect when the content id is prepended too;
     * otherwise the version is added only when its position is QUERY.
     */
    private WebResource access(String nativeId, int version, String path)
    {
        WebResource ws = service;
        
        switch (config.contentIdPosition())
        {
        case PREPEND: 
            if (config.versionPosition() == FileServicePathConfig.Position.PREPEND)
            {
                path = nativeId + config.getVersionSeparator() + version + config.getPathSeparator() + path;
            }
            else 
            {
                // Version in QUERY or EXCLUDE position: only the id is prepended, e.g.
                // abc!img/a.png.
                path = nativeId + config.getPathSeparator() + path;
            }
            break;

        case QUERY:
            // The id travels as the contentId query parameter and the path stays unchanged.
            ws = ws.queryParam("contentId", nativeId);
            break;
            
        case EXCLUDE:
            // Nothing..
            break;
        }
        
        if (config.versionPosition() == FileServicePathConfig.Position.QUERY)
        {
            ws = ws.queryParam("version", String.valueOf(version));
        }

        ws = ws.path(path);
        return ws;
    }
}
