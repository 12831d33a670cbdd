/*
 * Transfers render output described by a RenderResponseData onto a RenderResponse, and merges one
 * RenderResponseData into another. The instance methods bind the response given at construction
 * and delegate to the static forms, so callers without an instance can pass a response directly.
 * Header writing sets content type, status, headers, date headers and cookies, then ends with
 * flushHeaders. Text is printed separately through the response writer.
 */
package com.dorvavia.render;

import java.io.IOException;

public class RenderResponseOutImpl
{
    /**
     * Target of both instance write methods; set once by the constructor.
     */
    protected RenderResponse _response;
        
    public RenderResponseOutImpl(RenderResponse response) 
    {
        _response = response;
    }        
        
    public void writeResponseText (RenderResponseData r) throws IOException
    {
        writeResponseText (_response, r);
    }
    
    public void writeResponseHeaders (RenderResponseData r) throws IOException
    {
        writeResponseHeaders(_response, r);
    }
    
    public static void writeResponseText (RenderResponse response, RenderResponseData r) throws IOException
    {
        String text = r.getResponseText ();
        // A null text skips getWriter entirely, so nothing is printed.
        if (text != null)
        {
            response.getWriter().print (text);
        }
    }

    public static void writeResponseHeaders (RenderResponse response, RenderResponseData r) throws IOException
    {
        String cType = r.getContentType ();
        // Content type and status are applied only when present: a null type or a status of 0 or
        // below leaves the response's own values in place.
        if(cType != null) 
        {
			response.setContentType(cType);
        }

        int st = r.getStatus ();
        if (st > 0)
        {
            response.setStatus(st);
        }
        String headerNames[] = r.getHeaderNames();
        // The null check in the loop condition lets a data object with no headers return a null
        // array instead of an empty one.
        for (int i=0; headerNames!=null && i < headerNames.length; i++)
        {
            String name = headerNames[i];
            String value = r.getHeader(name);
            response.setHeader (name, value);
        }

        String dateHeaderNames[] = r.getDateHeaderNames();
        for (int i=0; dateHeaderNames!=null && i < dateHeaderNames.length; i++)
        {
            String name = dateHeaderNames[i];
            long value = r.getDateHeader(name);
            response.setDateHeader (name, value);
        }
        
        String cookieNames[] = r.getCookieNames ();
        for (int i=0; cookieNames != null && i < cookieNames.length; i++)
        {
        	String name = cookieNames[i];
        	String value = r.getCookieValue (name);
        	boolean isPersistent = r.isCookiePersistent (name);
            response.setCookie (name, value, isPersistent);
        }

        // The flush comes only after status, content type, headers, date headers and cookies have
        // all been set.
        response.flushHeaders();
    }
    
    public static void copy (RenderResponseData src, RenderResponseData target, boolean copyHeaders, boolean addText)
    {
        if (copyHeaders)
        {
            // Unlike writeResponseHeaders, content type and status are copied even when null or
            // zero, overwriting the target's values.
            target.setContentType(src.getContentType());
            target.setStatus (src.getStatus());

            String headerNames[] = src.getHeaderNames ();
            for (int i=0; headerNames!=null && i < headerNames.length; i++)
            {
                String name = headerNames[i];
                String value = src.getHeader (name);
                target.setHeader (name, value);
            }            
            
            String dateHeaderNames[] = src.getDateHeaderNames ();
            for (int i=0; dateHeaderNames != null && i < dateHeaderNames.length; i++)
            {
                String name = dateHeaderNames[i];
                long value = src.getDateHeader (name);
                target.setDateHeader (name, value);
            }         
            
            String cookieNames[] = src.getCookieNames ();
            for (int i=0; cookieNames != null && i < cookieNames.length; i++)
            {
            	String name = cookieNames[i];
            	String value = src.getCookieValue (name);
            	boolean isPersistent = src.isCookiePersistent (name);
                target.setCookie (name, value, isPersistent);
            }            
        }

        if (addText)
        {
            // Source text is appended after the target's existing text, so target "ab" and source
            // "cd" give "abcd". A null source leaves the target unchanged, and a null target text
            // takes the source text as is.
            String curText = target.getResponseText ();
            String srcText = src.getResponseText ();
	    	if (srcText != null)
	    	{
		        if (curText != null)
		        {
		            curText += srcText;
		        }
		        else
		        {
		            curText = srcText;
		        }
		        target.setResponseText(curText);
	    	}
        }        
    }
    
    public static void append (RenderResponseData src, 
            RenderResponseData headerTarget, 
            StringBuffer text,
            boolean copyHeaders, boolean addText)
    {
        if (copyHeaders)
        {
            // Headers, status, content type and cookies go to headerTarget through copy with text
            // disabled, so headerTarget's text is never touched here.
            copy (src, headerTarget, true, false);
        }

        if (addText)
        {
            String srcText = src.getResponseText ();
	    	// text must be non-null whenever addText is set and the source has text; a null source
	    	// text appends nothing.
	    	if (srcText != null)
	    	{
		    	text.append (srcText);
	    	}
        }
    }    
}
