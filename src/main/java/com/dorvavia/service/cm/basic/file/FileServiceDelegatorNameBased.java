/*
 * Chooses the FileService that handles a URI from four tables that set fills: an exact
 * scheme-and-host pair, a host alone, a scheme alone, and one default. delegate tries these in
 * order of specificity, except that a host match wins over a scheme match. When nothing matches it
 * returns the default, which is null until set registers one.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.file.FileService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * This partitioner use just simles strings as keys (no wildcards nothing):
 * 
 * <code>
 *    key: uri.scheme$$$uri.host delegates on both scheme and host
 *    key: uri.scheme delegates on scheme
 *    key: uri.host delegates on host
 *    default  - if key is null
 * </code>
 */
public class FileServiceDelegatorNameBased implements FileServiceDelegator
{
    /**
     * Keys are built by makeKey, so scheme "http" with host "h" is stored under "http$$$h".
     */
    protected HashMap _fsBySchemeAndHost = new HashMap();
    protected HashMap _fsByScheme = new HashMap();
    protected HashMap _fsByHost = new HashMap();
    protected FileService _defaultFileService;

    public FileServiceDelegatorNameBased()
    {
        _fsByHost = new HashMap();
    }

    /**
     * Which table receives fs depends only on which of scheme and host are non-null. Registering
     * the same key again replaces the earlier service, and passing both as null replaces the
     * default.
     */
    public void set(String scheme, String host, FileService fs)
    {
        if(scheme != null )
        {
            if(host != null)
                _fsBySchemeAndHost.put(makeKey(scheme, host), fs);
            else
                _fsByScheme.put(scheme, fs);
        }
        else
        {
            if(host != null)
                _fsByHost.put(host, fs);
            else
                _defaultFileService = fs;
        }
    }

    protected String makeKey(String scheme, String host)
    {
        return scheme + "$$$" + host;
    }

    /**
     * Only scheme and host take part in the choice, and the path is passed as null; a URI such as
     * "file:/a" has no host, so only the scheme table or the default can match it.
     */
    public FileService delegate(String uri) throws CMSServerException
    {
        try
        {
            URI uriProper = new URI(uri);
            String scheme = uriProper.getScheme();
            String host = uriProper.getHost();
            return delegate(scheme,host,null);
        }
        catch(URISyntaxException use)
        {
            throw new CMSServerException( 50000, "invalid uri", use );
        }
    }

    public FileService delegate(String scheme, String host, String path) throws CMSServerException
    {
        FileService fs;
        if(scheme != null && host != null)
        {
            fs = (FileService)_fsBySchemeAndHost.get(makeKey(scheme,host));
            if(fs != null)
                return fs;
        }
        if(host != null)
        {
            fs = (FileService)_fsByHost.get(host);
            if(fs != null)
                return fs;
        }
        if(scheme != null)
        {
            fs = (FileService)_fsByScheme.get(scheme);
            if(fs != null)
                return fs;
        }
        // This is null when no default was ever registered.
        return _defaultFileService;
    }
}
