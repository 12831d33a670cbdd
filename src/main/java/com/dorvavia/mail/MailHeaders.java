package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of mail headers; names are compared without regard to case.
 */
@PublicApi
public class MailHeaders implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<Header> headers = new ArrayList<Header>();

    /**
     * Adds the header after the existing ones, also when one with the same name exists.
     */
    public synchronized void addHeader(Header header)
    {
        headers.add(header);
    }

    /**
     * Replaces the headers with the same name; the first one keeps its position.
     */
    public synchronized void setHeader(Header header)
    {
        int index = -1;
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.remove(i);
                index = i;
            }
        }
        if (index == -1) {
            headers.add(header);
        } else {
            headers.add(index, header);
        }
    }

    public void setHeader(String name, String value)
        throws UnsupportedEncodingException
    {
        setHeader(new Header(name, value));
    }

    public synchronized void removeHeader(String name)
    {
        for (Iterator<Header> it = headers.iterator(); it.hasNext();) {
            if (it.next().getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /**
     * Iterates over a copy, so the headers can be changed while iterating.
     */
    public synchronized Iterator getAllHeaders()
    {
        return new ArrayList<Header>(headers).iterator();
    }

    /**
     * Writes "Name: value" lines and the empty line that ends the header section.
     */
    public void writeTo(OutputStream os)
        throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = getAllHeaders(); it.hasNext();) {
            sb.append(it.next().toString());
        }
        sb.append("\r\n");
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
    }

    /**
     * Reads header lines up to an empty line or the end of the stream and adds them. Lines starting
     * with space or tab continue the previous one. Bytes are decoded with the platform charset, the
     * one FileBackedInternetHeaders writes with.
     */
    public void readFrom(InputStream is)
        throws IOException
    {
        String current = null;
        String line;
        while ((line = readLine(is)) != null && line.length() > 0) {
            if (current != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                current += line;
            } else {
                if (current != null) {
                    addHeader(new Header(current));
                }
                current = line;
            }
        }
        if (current != null) {
            addHeader(new Header(current));
        }
    }

    /**
     * Reads one line without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = is.read();
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            line.write(b);
            b = is.read();
        }
        String result = line.toString();
        return result.endsWith("\r") ? result.substring(0, result.length() - 1) : result;
    }
}
