package com.dorvavia.html;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Represents an HTML file upload, as defined by RFC 1867
 * (Form-based File Upload in HTML) and related RFCs and W3C
 * recommendations.
 *
 * An MultipartContentPart object contains one Content-Disposition
 * section in an RFC 1867 form-file-upload POST stream. A
 * sequence of such objects represents the entire stream.
 *
 * @see MultipartFormData
 */
@PublicApi
public class MultipartContentPart {
    RFC822Head dispositionHeader;
    String contentType;
    String partName;
    String fileName;
    String boundary;
    int matchIdx;

    // This is internal so (dataBuf.size() - boundary.size())
    // characters have to be deleted from it when all the
    // data has been read.
    InternalByteArrayOutputStream dataBuf;

    class InternalByteArrayOutputStream extends ByteArrayOutputStream {
        void truncate(int size) {
            count = size;
        }
        
        private int byteAt(int i) {
            return buf[i];
        }

        ByteArrayInputStream toInputStream() {
            return new ByteArrayInputStream(buf, 0, count);
        }

        public String toString() {
            return new String(buf, 0, count);
        }
    }
    
    /**
     * Read one Content-Disposition form tag, possibly including
     * a file, from an InputStream.
     *
     * @param is an InputStream as produced by a (Servlet)HttpServletRequest
     * @param boundary a String containing the multipart form boundary
     */
    public MultipartContentPart(InputStream is, String boundary)
        throws IOException
    {
        dispositionHeader = new RFC822Head(is);
        this.boundary = boundary;
        matchIdx = 0;
        
        dataBuf = new InternalByteArrayOutputStream();
        
        contentType = dispositionHeader.getHeaderField("content-type");

        String contentDisposition =
            dispositionHeader.getHeaderField("content-disposition");

        partName = RFC822Head.extractParamValue(contentDisposition, "name");

        if (partName == null ||
            RFC822Head.extractParamValue(contentDisposition, "form-data") == null)
        {
            throw new IOException("MultipartContentPart: corrupt multipart content");
        }

        fileName = RFC822Head.extractParamValue(contentDisposition, "filename");

        if (fileName != null) {
            // IE likes to send whole concatenated path names, if there's
            // Win-type or UNIX-style path separators
            // in them, only store the filename.
            //
            // We think it is better to assume that nobody uses
            // *both* up and down slashes in their Unix filenames.

            int separatorIndex = 0;
            
            if ((separatorIndex = fileName.lastIndexOf('/')) != -1 ||
                (separatorIndex = fileName.lastIndexOf('\\')) != -1)
                fileName = fileName.substring(separatorIndex + 1);
        }
        
        readData(is);
    }
    
    public boolean isFile() {
        return (fileName != null);
    }

    public String getName() {
        return partName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Note: may be null.
     */
    public String getContentType() {
        return contentType;
    }

    public RFC822Head getHeader() {
        return dispositionHeader;
    }
    
    public InputStream getDataAsStream() {
        return dataBuf.toInputStream();
    }

    public String getDataAsString() {
        return dataBuf.toString();
    }
    
    public String getDataAsString(String encoding)
        throws UnsupportedEncodingException
    {
        return dataBuf.toString(encoding);
    }
    
    public int getDataLength() {
        return dataBuf.size();
    }

    //
    // Read bytes from is until we've encountered the boundary
    // string.
    
    private void readData(InputStream is)
        throws IOException
    {
        boolean endOfData = false;
        int c;
        
        while (!endOfData) {
            if ((c = is.read()) == -1) {
                throw new IOException("MultipartContentPart: premature end of file");
            }
            
            dataBuf.write(c);
            
            if (boundaryReached((char)c)) {
                // The virtual boundary stream starts with (CR)LF
                // before the string specified in "boundary".
                // Since HTML can't suss its own new-line convention,
                // it is possible that one or two characters of the
                // four possible got sent in the data stream.
                // This code deletes whatever it can of them.

                int size = dataBuf.size();
                int cut = boundary.length();
                if (cut < size && dataBuf.byteAt(size - cut - 1) == '\n') {
                    ++cut;
                    if (cut < size && dataBuf.byteAt(size - cut - 1) == '\r')
                        ++cut;
                }
                dataBuf.truncate(size - cut);
                break;
            }
        }
    }
    
    // Test for end-of-data counting on already-read chars, too
    
    private boolean boundaryReached(char c) {
        // If the first chars in the data do not match the boundary
        // in some position, the next match attempt will start from
        // scratch (i.e. at the first matching character).
        
        if (boundary.charAt(matchIdx) == c)
            ++matchIdx;
        else
            matchIdx = 0;
        
        if (matchIdx == boundary.length())
            return true;
        else
            return false;
    }    
}
