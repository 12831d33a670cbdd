package com.dorvavia.html;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@PublicApi
public class MultipartFormData {
    Hashtable parts;

    /**
     * Create a parsed representation of an HTML POST form data stream.
     *
     * The parsing leaves the InputStream after the end boundary, so that
     * other content after that boundary remain unread.
     * 
     * @param is the servlet (or CGI) InputStream produced from a POST form
     *           submit from an HTML form with ENCTYPE specification
     *           "multipart/form-data".
     * @param contentType a String containing the HTTP multipart content
     *                    type specification, including the boundary
     *                    parameter.
     */
    public MultipartFormData(InputStream is, String contentType)
        throws IOException
    {
        parts = new Hashtable();

        String boundaryParam =
            RFC822Head.extractParamValue(contentType, "boundary");

        if (contentType.indexOf("multipart/form-data") == -1 ||
            boundaryParam == null)
        {
            throw new IOException("MultipartFormData: invalid content type: " +
                                  contentType);
        }

        String boundary = "--" + boundaryParam;

        skipBoundary(is, boundary);
        
        while (!lastPart(is)) {
            MultipartContentPart part =
                new MultipartContentPart(is, boundary);

            String name = part.getName();
            Object previousValue = parts.get(name);
                
            if (previousValue == null) {
                // This is the most common case.
                parts.put(name, part);
            } else if (previousValue instanceof MultipartContentPart) {
                // Two fields with the same name: both must go to a vector.
                    
                Vector allParts = new Vector();
                    
                allParts.add(previousValue);
                allParts.add(part);
                
                parts.put(name, allParts);
            } else if (previousValue instanceof Vector) {
                ((Vector)previousValue).add(part);
            }
        }

        // Read the CR LF following the last boundary.

        is.read();
        is.read();
    }

    //
    // Get one particular part of the MIME multipart stream.
    // 
    // If there was previously only one part with a given
    // name, null will be returned on a call with any
    // name not present in the form data.
    //
    // If there were several parts with the same name, this method
    // will return the first one, which is probably not useful.
    //
    // To get all parts or several parts with the same name, use
    // getPartAsObject(String).
     
    public MultipartContentPart getPart(String name) {
        Object thePart = parts.get(name);

        if (thePart == null)
            return null;
        else if (thePart instanceof MultipartContentPart)
            return (MultipartContentPart)thePart;
        else if (thePart instanceof Vector) {
            if (((Vector)thePart).size() < 1) {
                return null;
            }

            Object firstPart = ((Vector)thePart).get(0);

            if (firstPart instanceof MultipartContentPart) {
                return (MultipartContentPart)firstPart;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Object getPartAsObject(String name) {
        return parts.get(name);
    }

    /**
     * Returns the names of all the parts.
     * @return an Enumeration of String objects. 
     */

    public Enumeration getPartNames() {
        return parts.keys();
    }

    //
    // Skip the leading boundary.
    //
    
    private void skipBoundary(InputStream is, String boundary)
        throws IOException
    {
        boolean boundaryReached = false;
        int c;
        int matchIdx = 0;
        
        while (!boundaryReached) {
            if ((c = is.read()) == -1) {
                    throw new IOException("MultipartFormData: premature end of file");
            }
            
            if (boundary.charAt(matchIdx) == c)
                ++matchIdx;
            else
                matchIdx = 0;
            
            if (matchIdx == boundary.length())
                boundaryReached = true;
        }
    }

    //
    // See if the last boundary in a Content-Disposition-stream
    // has been reached. 
    //

    private boolean lastPart(InputStream is)
        throws IOException
    {
        // The boundary is followed by CR LF, except for the last
        // parameter, which is followed by two more '-'.

        int c1 = is.read();

        // A bare newline after the boundary means another part follows.

        if (c1 == '\n')
            return false;
        
        int c2 = is.read();

        if (c1 == '-' && c2 == '-')
            return true;
        else if (c1 == '\r' && c2 == '\n')
            return false;
        else
            throw new IOException("MultipartFormData: corrupt input after boundary: " +
                                  c1 + " " + c2);
    }
}
