/*
 * Serves classpath files to servlet requests whose path info starts with the first segment of the
 * resource base. checkGet decides whether the request is a resource request, strips that prefix
 * and passes the rest to serveFile. serveFile sets the MIME type and a one-hour cache header, and
 * rejects paths with a .. segment. It then writes the bytes loaded by ClassLoaderResource, or a
 * plain-text 404 when no such resource exists.
 */
package com.dorvavia.metrics.impl.presentation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ServletClassLoaderResource 
{
    private String _resourceBase;
    private ServletContext _ctx;

    public ServletClassLoaderResource( ServletContext ctx, String resourceBasePath)
    {
        _ctx = ctx;
        _resourceBase = resourceBasePath;
    }

    /**
     * Returns true when it has handled the request. Only the part of _resourceBase before its
     * first slash is matched, so a base with no slash matches nothing. Example: base web/static
     * and path /web/app.js match /web, substring(3 + 2) gives app.js, and the file is served from
     * web/static/app.js.
     */
    public boolean checkGet( HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String path = req.getPathInfo();
        if( path == null)
            return false;

        boolean isResourceRequest = false;
        int slashIndex = _resourceBase.indexOf( "/");
        if( slashIndex >= 0)
        {
            isResourceRequest = path.startsWith( "/" + _resourceBase.substring( 0, slashIndex));               
        }
            
        if( isResourceRequest && path != null)
        {   
            // Math.min keeps the index in range when the path is no longer than the prefix, so
            // /web becomes an empty path.
            path = path.substring( Math.min( slashIndex + 2, path.length()));
            serveFile( path, resp);
            return true;
        }
        return false;
    }


    private void notFoundResponse( HttpServletResponse resp, String s)
        throws IOException
    {
        resp.setStatus( HttpServletResponse.SC_NOT_FOUND);
        resp.setContentType( "text/plain");
        resp.getWriter().println( s);        
    }

    public void serveFile(String path, HttpServletResponse resp)
        throws ServletException, IOException
    {
        serveFile( path, _resourceBase, resp);
    }

    private void serveFile(String path, String resourceBase, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // The content type and cache header are set before the lookup; the cache header is also
        // sent with a 404, which is sent as plain text.
        String mime = _ctx.getMimeType( path);        
        if( mime != null)
            resp.setContentType( mime);
        resp.setHeader("Cache-Control", "max-age=3600, s-max-age=3600, public");
       
        try
        {
            if( !staysInsideBase( path))
                throw new FileNotFoundException( path);
            ClassLoaderResource clr = new ClassLoaderResource();
            String fileName = clr.buildResourcePath( path, resourceBase);
            byte [] content = clr.getFileAsByteArray( fileName);
            OutputStream os = resp.getOutputStream();
            os.write( content, 0, content.length);
            os.close();
        }
        catch (FileNotFoundException e)
        {
            notFoundResponse( resp, e.toString());
        }
    }

    /**
     * Splits on both slash and backslash. Only an exact .. segment is rejected, so ..a passes.
     */
    private static boolean staysInsideBase( String path)
    {
        for( String segment : path.split( "[/\\\\]"))
        {
            if( segment.equals( ".."))
                return false;
        }
        return true;
    }
}
